/*
 * Tests the multimedia section and its two player screens. The list test checks paging, row
 * binding, and that tapping a VIDEO or AUDIO row starts VideoInfoActivity or MediaInfoActivity
 * with the media and page URLs in its extras. The video test drives VideoInfoActivity through
 * playback, pause and restore, landscape fullscreen, sharing, errors and teardown. The audio tests
 * pair MediaInfoActivity with an AudioPlaybackService set up by hand, whose MediaPlayer the
 * Robolectric shadow advances on the main looper's clock, and check the foreground notification,
 * the tracked milestones and error handling.
 */
package org.telvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.telvatra.app.media.AudioPlaybackService;
import org.telvatra.app.model.MultimediaPost;

public class MultimediaTest extends StandInTest {

    /**
     * These must match the URLs in the feed rows, since the intent extras are compared with them
     * and the shadow player's media info is registered under them.
     */
    private static final String VIDEO = "https://media.publisher.example/vod/inside-the-port-authority.m3u8";
    private static final String AUDIO = "https://media.publisher.example/vod/podcast:-energy-prices-this-winter.mp3";

    /**
     * Set by openMultimedia, which every test calls first.
     */
    private MultimediaFragment multimedia;

    private void openMultimedia() throws Exception {
        multimedia = start(R.id.action_multimedia);
        Settle.until(() -> multimedia.getListAdapter().getCount() == 4);
    }

    private Intent tap(String mediaType) {
        // Taps the first row whose media type matches and returns the activity that MainActivity
        // started. The child view at index i stands for position i only while the list sits at its
        // top.
        AbsListView list = multimedia.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (((MultimediaPost) list.getItemAtPosition(i)).getMediaType().equals(mediaType)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return shadowOf(main).getNextStartedActivity();
            }
        }
        // Fails the test when the feed has no row of that type.
        throw new AssertionError("no " + mediaType + " row");
    }

    /** The host's part: the device plays the audio, and binding reaches the service. */
    private static AudioPlaybackService startAudioService(ShadowMediaPlayer.MediaInfo media) {
        // Registers the duration and any scheduled errors for the audio URL, so the shadow player
        // can prepare it; this has to happen before MediaInfoActivity starts playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), media);
        AudioPlaybackService service = Robolectric.setupService(AudioPlaybackService.class);
        // The activity's bindService is answered with this same service's binder, so the test and
        // the activity share one service instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioPlaybackService.class), service.onBind(null));
        return service;
    }

    @Test
    public void theListPagesLikeTheBlogAndOpensEachMediaTypeOnItsScreen() throws Exception {
        openMultimedia();
        // As with the blog, the newest page leads straight to the page below it, here
        // multimedia.0.
        assertTrue(requested("/api/phone/1.0/multimedia.newest.json"));
        assertTrue(requested("/api/phone/1.0/multimedia.0.json"));

        View row = multimedia.getListView().getChildAt(0);
        MultimediaPost first = (MultimediaPost) multimedia.getListAdapter().getItem(0);
        assertEquals("Podcast: Energy Prices This Winter", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("AUDIO", ((TextView) row.findViewById(R.id.mediaType)).getText().toString());
        assertEquals(first.getDate(), ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        assertEquals(first.getDescription(), ((TextView) row.findViewById(R.id.description)).getText().toString());
        // The media type label uses an asset font; the shadow typeface reports the asset path as
        // its family name.
        assertEquals("fonts/Futura-Medium.otf", shadowOf(((TextView) row.findViewById(R.id.mediaType)).getTypeface())
                .getFontDescription().getFamilyName());

        Intent video = tap("VIDEO");
        assertEquals(VideoInfoActivity.class.getName(), video.getComponent().getClassName());
        // videoURI is stored as a Uri, so it is compared with Uri.parse(VIDEO), not with the
        // string.
        assertEquals(Uri.parse(VIDEO), video.getExtras().get("videoURI"));
        assertEquals("https://phone-app.publisher.example/multimedia/inside-the-port-authority.html",
                video.getStringExtra("infoPageURLString"));

        Intent audio = tap("AUDIO");
        assertEquals(MediaInfoActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals(AUDIO, audio.getStringExtra("mediaURL"));
        assertEquals("Podcast: Energy Prices This Winter", audio.getStringExtra("mediaTitle"));
        // Only the endings of the image and info URLs are fixed by this test.
        assertTrue(audio.getStringExtra("mediaImageURL").endsWith("-preview.jpg"));
        assertTrue(audio.getStringExtra("mediaInfoURL").endsWith("energy-prices-this-winter.html"));
        assertTrue(tracked("rand.Multimedia.Play"));

        // Topics, then Back and a scroll to the end: the rows are kept and nothing is asked for again.
        shadowOf(main).clickMenuItem(R.id.action_filters);
        // Idling runs the queued fragment switch to the filter screen, and later the switch back.
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 3 is the last of four. If the list had been reloaded when its fragment came back,
        // the newest feed's path would appear twice in server.requests.
        multimedia.getListView().setSelection(3);
        Settle.quiet(server);
        assertEquals(4, multimedia.getListAdapter().getCount());
        assertEquals(1, server.requests.stream().filter("/api/phone/1.0/multimedia.newest.json"::equals).count());
    }

    @Test
    public void theVideoScreenPlaysKeepsItsPlaceGoesFullscreenAndShares() throws Exception {
        openMultimedia();
        // setup() runs the activity through create, start and resume, so playback has begun by the
        // next check.
        ActivityController<VideoInfoActivity> controller = Robolectric.buildActivity(VideoInfoActivity.class, tap("VIDEO")).setup();
        VideoInfoActivity activity = controller.get();
        VideoView videoView = (VideoView) activity.findViewById(R.id.video_view);
        assertEquals(VIDEO, shadowOf(videoView).getVideoURIString());
        assertEquals("https://phone-app.publisher.example/multimedia/inside-the-port-authority.html",
                shadowOf((android.webkit.WebView) activity.findViewById(R.id.web_browser)).getLastLoadedUrl());

        assertTrue(videoView.isPlaying());
        // Where the player was is kept across a pause, even when the player is reset meanwhile.
        videoView.seekTo(5000);
        controller.pause();
        videoView.seekTo(0);
        controller.resume();
        assertEquals(5000, videoView.getCurrentPosition());
        // And across a new instance.
        android.os.Bundle state = new android.os.Bundle();
        // The saved bundle carries the 5000 ms position into a new activity built with
        // setup(state).
        controller.saveInstanceState(state);
        VideoInfoActivity restored = Robolectric.buildActivity(VideoInfoActivity.class, tap("VIDEO")).setup(state).get();
        assertEquals(5000, ((VideoView) restored.findViewById(R.id.video_view)).getCurrentPosition());

        // +land switches Robolectric's qualifiers to landscape and configurationChange delivers
        // the change to the running activity. It must then hide the action bar and the info
        // WebView and go fullscreen; +port reverses all three.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.web_browser).getVisibility());
        assertTrue(activity.isFullscreen());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        // The looper is idled before the portrait checks, so any UI work that was posted has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_browser).getVisibility());
        assertFalse(activity.isFullscreen());

        // Share starts a chooser whose EXTRA_TEXT is the page's public address, on a different
        // host from the app's info page. The share event is checked after the chooser returns
        // RESULT_OK.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.publisher.example/multimedia/inside-the-port-authority.html",
                send.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, null);
        assertTrue(tracked("rand.Share"));

        // Two playback errors in a row must show one dialog, not two, with the video error text.
        shadowOf(videoView).getOnErrorListener().onError(null, 1, 0);
        shadowOf(videoView).getOnErrorListener().onError(null, 1, 0);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(activity.getString(R.string.error_video_playback),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Left half-way while it plays: the progress is reported and the player released.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(VIDEO);
        player.prepare();
        player.seekTo(30000);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        // Tearing the activity down mid-play must report the 50% milestone, 30000 of 60000 ms, and
        // leave the video view stopped.
        controller.pause().stop().destroy();
        assertTrue(tracked("rand.Multimedia.50%"));
        assertEquals(ShadowVideoView.STOP, shadowOf(videoView).getCurrentVideoState());
    }

    @Test
    public void theAudioScreenPlaysThroughTheServiceInTheForeground() throws Exception {
        openMultimedia();
        // A 60-second file with no errors; the service must be set up before the activity binds to
        // it.
        AudioPlaybackService service = startAudioService(new ShadowMediaPlayer.MediaInfo(60000, 0));

        ActivityController<MediaInfoActivity> controller = Robolectric.buildActivity(MediaInfoActivity.class, tap("AUDIO")).setup();
        MediaInfoActivity activity = controller.get();
        // Waits until the bound service has started its player.
        Settle.until(service::isPlaying);
        assertEquals("Podcast: Energy Prices This Winter", ((TextView) activity.findViewById(R.id.media_title)).getText().toString());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The notification's channel must not be blocked, that is, its importance must be above
        // IMPORTANCE_NONE.
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(notifications.getNotificationChannel(notification.getChannelId()).getImportance()
                > NotificationManager.IMPORTANCE_NONE);
        assertEquals("Podcast: Energy Prices This Winter", shadowOf(notification).getContentText().toString());
        // The notification's tap intent leads back to MediaInfoActivity for the same audio URL.
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MediaInfoActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(AUDIO, back.getStringExtra("mediaURL"));

        // Up leaves the screen as Back does, and the service plays on.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        // Tearing the activity down completely must not stop the service's player.
        controller.pause().stop().destroy();
        assertTrue(service.isPlaying());

        // Played to the end, every milestone is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(service.isPlaying());
        assertTrue(tracked("rand.Multimedia.100%"));
        assertTrue(tracked("rand.Multimedia.75%"));
    }

    @Test
    public void anAudioErrorShowsTheErrorDialog() throws Exception {
        openMultimedia();
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // Schedules a player error, what 1 and extra -1004, for 1000 ms into playback.
        media.scheduleErrorAtOffset(1000, 1, -1004);
        AudioPlaybackService service = startAudioService(media);

        MediaInfoActivity activity = Robolectric.buildActivity(MediaInfoActivity.class, tap("AUDIO")).setup().get();
        Settle.until(service::isPlaying);
        // Idling 2 s passes the 1 s error point. The activity must then show the audio error
        // dialog, and the service must have left the foreground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(activity.getString(R.string.error_audio_playback),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
