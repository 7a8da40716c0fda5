/*
 * Checks the playback rules of MediaPlayerWrapper and AudioPlaybackService on Robolectric's
 * ShadowMediaPlayer, the media progress events of AnalyticsTracker, and how MultimediaPostPage
 * reads a page. Both registered sources last 60 seconds and prepare with no delay, so preparation
 * completes when the main looper is idled. idle(n) moves the looper clock n seconds, which also
 * moves the position of a started player. Saved positions are read from the default shared
 * preferences under PLAYBACK_ plus the URL.
 */
package org.telvatra.app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.adobe.mobile.Config;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.telvatra.app.Settle;
import org.telvatra.app.comm.AnalyticsTracker;
import org.telvatra.app.model.MultimediaPostPage;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    private static final String ONE = "https://media.publisher.example/vod/one.mp3";
    private static final String TWO = "https://media.publisher.example/vod/two.mp3";

    private MediaItem one = new MediaItem(ONE, "One", "i", "p");
    private MediaItem two = new MediaItem(TWO, "Two", "i", "p");
    private SharedPreferences prefs;

    @Before
    public void registerMedia() {
        // MediaInfo takes the duration and then the preparation delay, both in milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(60000, 0));
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void aPositionIsSavedOnlyWhenStartedOrPausedAndResumedOnTheNextPlay() {
        // Stopping before preparation, or after preparation without a start, saves nothing. Only
        // the pause after ten seconds of play stores 10000 ms, which the next play of ONE resumes
        // from; TWO, never saved, starts at 0.
        MediaPlayerWrapper player = new MediaPlayerWrapper(RuntimeEnvironment.getApplication());
        player.play(one);
        player.stop();
        assertFalse(prefs.contains("PLAYBACK_" + ONE));
        player.play(one);
        idle(0);
        assertEquals(MediaPlayerWrapper.PlayerState.PREPARED, player.state);
        player.stop();
        assertFalse(prefs.contains("PLAYBACK_" + ONE));

        player.play(one);
        idle(0);
        player.start();
        idle(10);
        player.pause();
        assertEquals(10000, prefs.getInt("PLAYBACK_" + ONE, -1));
        player.play(two);
        idle(0);
        assertEquals(0, player.getCurrentPosition());
        player.play(one);
        idle(0);
        assertEquals(10000, player.getCurrentPosition());
    }

    @Test
    public void focusLossPausesForAWhileAndReleasesForGood() {
        MediaPlayerWrapper player = new MediaPlayerWrapper(RuntimeEnvironment.getApplication());
        player.play(one);
        idle(0);
        player.start();
        // A passing loss of focus pauses, and regaining focus does not restart play. A lasting
        // loss is expected to release the player, leaving it UNCREATED until play prepares a new
        // one.
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(MediaPlayerWrapper.PlayerState.PAUSED, player.state);
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(MediaPlayerWrapper.PlayerState.PAUSED, player.state);
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(MediaPlayerWrapper.PlayerState.UNCREATED, player.state);
        player.play(one);
        idle(0);
        assertEquals(MediaPlayerWrapper.PlayerState.PREPARED, player.state);
    }

    @Test
    public void aSourceThatDoesNotOpenIsReportedAndNotPrepared() {
        String gone = "https://media.publisher.example/vod/gone.mp3";
        // setDataSource on this source throws the IOException, so preparation never happens and
        // the state is expected to stay IDLE.
        ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("not found"));
        MediaPlayerWrapper player = new MediaPlayerWrapper(RuntimeEnvironment.getApplication());
        int[] errors = {0};
        // The listener counts each report and returns true; exactly one report is expected.
        player.setErrorListener((mp, what, extra) -> ++errors[0] > 0);
        player.play(new MediaItem(gone, "Gone", "i", "p"));
        idle(0);
        assertEquals(MediaPlayerWrapper.PlayerState.IDLE, player.state);
        assertEquals(1, errors[0]);
    }

    @Test
    public void playingTheSameUrlAgainKeepsPlaying() {
        AudioPlaybackService service = Robolectric.setupService(AudioPlaybackService.class);
        int[] ready = {0};
        // Starts the player as soon as it is ready and counts each ready signal.
        service.setPlaybackListener(new PlaybackCallback() {
            @Override
            public void onPlaybackReady() {
                ready[0]++;
                service.startPlayer();
            }

            @Override
            public void onPlaybackError() {
            }
        });
        service.play(one);
        idle(5);
        // Same URL with another title and other fields: no new preparation is expected, and the
        // position stays at the 5000 ms from five seconds of play, so the item is matched by URL.
        service.play(new MediaItem(ONE, "Same URL", "x", "y"));
        idle(0);
        assertEquals(1, ready[0]);
        assertEquals(5000, service.getCurrentPosition());
        service.play(two);
        idle(0);
        assertEquals(2, ready[0]);
        // Once paused, playing the same URL is expected to prepare it again, raising the count to
        // 3.
        service.pause();
        service.play(two);
        idle(0);
        assertEquals(3, ready[0]);
    }

    private static List<String> milestonesAt(int position) throws InterruptedException {
        ShadowLog.clear();
        Config.setDebugLogging(true);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(ONE);
            player.prepare();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(player).setCurrentPosition(position);
        new AnalyticsTracker(RuntimeEnvironment.getApplication()).trackMediaProgress(ONE, player);
        return Settle.quietHits().stream().map(Settle::event).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Test
    public void progressReportsEveryMilestonePassed() throws Exception {
        // Against the 60000 ms length, 10000 is about 17% and gives just the below-25% event.
        // 30000 is exactly 50% and gives both the 25% and 50% marks. 59500 is about 99%, yet all
        // four marks through 100% are expected.
        assertEquals(List.of("rand.Multimedia.< 25%"), milestonesAt(10000));
        assertEquals(List.of("rand.Multimedia.25%", "rand.Multimedia.50%"), milestonesAt(30000));
        assertEquals(List.of("rand.Multimedia.25%", "rand.Multimedia.50%", "rand.Multimedia.75%",
                "rand.Multimedia.100%"), milestonesAt(59500));
    }

    @Test
    public void multimediaPagesAreReversedAndKeepWhatParsedBeforeABrokenItem() throws Exception {
        String item = "{\"title\":\"%s\",\"date\":\"d\",\"image\":\"i\",\"infoPage\":\"p\",\"mediaType\":\"AUDIO\","
                + "\"urlHi\":\"h\",\"urlLo\":\"l\",\"previewImage\":\"v\",\"description\":\"x\",\"imageHiRes\":\"\"}";
        MultimediaPostPage page = new MultimediaPostPage(new JSONObject(
                "{\"3\":[" + String.format(item, "a") + "," + String.format(item, "b") + "]}"));
        assertEquals(3, page.getPageNumber());
        assertEquals("b", page.getPosts().get(0).getTitle());
        assertEquals("l", page.getPosts().get(0).getUrlLo());

        // With a, a broken item and c, only c is kept; the expected result fits items being read
        // from the last one back, with the broken item ending the read and dropping a.
        page = new MultimediaPostPage(new JSONObject(
                "{\"0\":[" + String.format(item, "a") + ",{\"title\":\"no urls\"}," + String.format(item, "c") + "]}"));
        assertEquals(1, page.getPosts().size());
        assertEquals("c", page.getPosts().get(0).getTitle());
    }
}
