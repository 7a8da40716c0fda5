/*
 * Plays a video passed in the launching intent above a web page of its details, and shares a link
 * to that page. Launch stops the separate audio service, loads the info page, restores the saved
 * position and starts playback. A layout controller is set up once the video view has been laid
 * out and handles orientation changes. Position is kept across pause, resume and recreation, and
 * media progress is reported on completion or on destroy when the video was playing at stop. The
 * share link comes from the page's canonical URL through the script bridge callback, with the page
 * URL as fallback.
 */
package org.telvatra.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.VideoView;

import org.telvatra.app.media.AudioPlaybackService;
import org.telvatra.app.media.FullscreenController;
import org.telvatra.app.media.PlaybackErrorDialog;
import org.telvatra.app.media.VideoSizeHelper;
import org.telvatra.app.util.Logger;
import org.telvatra.app.web.LinkBridge;
import org.telvatra.app.web.StringCallback;

/**
 * Display information regarding a particular video.
 */
public class VideoInfoActivity extends BaseActivity implements StringCallback,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    private FullscreenController layoutController;
    private WebView infoWebView;
    private VideoView videoView;
    /**
     * Milliseconds; captured in onPause and from saved state, and applied through seekTo in
     * onCreate and onResume.
     */
    private int playbackPosition;
    /**
     * Whether the video was playing when onStop paused it.
     */
    private boolean playingAtStop;
    /**
     * String form of the video URI, used as the key for progress tracking.
     */
    private String videoUri;
    /**
     * Holds the constructor's "NONE" marker until onResult delivers the page's canonical link.
     */
    private String canonicalUrl;
    private MediaController mediaController;
    private String shareUrl;
    /**
     * Null until onPrepared runs; stopVideo passes it to progress tracking.
     */
    private MediaPlayer mediaPlayer;

    public VideoInfoActivity() {
        canonicalUrl = "NONE";
        shareUrl = "";
        playbackPosition = 0;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupSystemUiListener(View contentView) {
        contentView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            // True only when no system UI flag is set, that is when the bars are fully shown.
            public boolean isUiVisible(int mode) {
                if (mode == View.SYSTEM_UI_FLAG_VISIBLE) {
                    return true;
                }
                return false;
            }

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Showing the controls when the system bars reappear in fullscreen keeps the
                // controls reachable without leaving fullscreen.
                if (isUiVisible(visibility) && isFullscreen()) {
                    mediaController.show();
                }
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupInfoWebView() {
        // The bridge is exposed to page script as "CanonicalLinkResolver"; script must be enabled
        // for it to be called, and it reports back through onResult.
        LinkBridge bridge = new LinkBridge(VideoInfoActivity.this);
        infoWebView.getSettings().setUserAgentString("Publisher/1.5 (A)");
        infoWebView.getSettings().setJavaScriptEnabled(true);
        infoWebView.addJavascriptInterface(bridge, "CanonicalLinkResolver");
        infoWebView.setWebViewClient(new LinkWebViewClient(VideoInfoActivity.this));
    }

    private void pauseVideo() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    private void stopAudioService() {
        Intent stopAudio = new Intent(this, AudioPlaybackService.class);
        stopService(stopAudio);
    }

    private void stopVideo() {
        if (videoView != null) {
            // onStop has paused the video by now, so whether it played then decides. Progress is
            // recorded before stopPlayback, which releases the player.
            if (playingAtStop) {
                tracker.trackMediaProgress(videoUri, mediaPlayer);
            }
            videoView.stopPlayback();
        }
    }

    public String getShareUrl(WebView webView) {
        // While the marker is still in place no canonical link has arrived, so the link is built
        // from the page instead.
        if (canonicalUrl != "NONE") {
            return canonicalUrl;
        }

        // Fall back to the current page URL on the public host
        String currentUrl = webView.getUrl();
        if (currentUrl != null) {
            // Swaps the app host for the public host, so a shared link opens the public site; null
            // when the page has no URL yet, which cancels the share.
            return currentUrl.replace("phone-app.publisher.example", "www.publisher.example");
        } else {
            return null;
        }
    }

    @Override
    public void onResult(String result) {
        // Stored for later shares; runs whenever the script bridge reports a link.
        canonicalUrl = result;
    }

    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public boolean isFullscreen() {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // All bits of FLAG_FULLSCREEN must be set in the window flags.
        return (attributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the request code the share chooser is started with, so only a completed share
        // is tracked.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            tracker.trackShare(shareUrl);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Reports final progress when playback reaches the end.
        tracker.trackMediaProgress(videoUri, mediaPlayer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // layoutController is assigned only in the posted runnable in onCreate, so this relies on
        // that having run.
        layoutController.applyOrientation(newConfig.orientation);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the position saved in onSaveInstanceState replaces the default 0.
        if (savedInstanceState != null) {
            playbackPosition = savedInstanceState.getInt("position");
        }

        setContentView(R.layout.activity_video_info);
        setupActionBar();

        // Stops the audio service so its sound does not play over the video.
        stopAudioService();

        Intent intent = getIntent();
        String infoURLString = intent.getStringExtra("infoPageURLString");
        infoWebView = (WebView) findViewById(R.id.web_browser);
        setupInfoWebView();
        infoWebView.loadUrl(infoURLString);

        // The intent must carry a "videoURI" Uri extra; there is no check for it.
        Uri videoURI = (Uri) intent.getExtras().get("videoURI");
        videoUri = videoURI.toString();
        videoView = (VideoView) findViewById(R.id.video_view);

        VideoSizeHelper sizeHelper = new VideoSizeHelper();
        sizeHelper.setAspectRatioLayout(videoView, getWindowManager());

        mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(videoURI);
        // Seeking before start resumes a recreated activity where it left off, for example at
        // 42000 ms.
        videoView.seekTo(playbackPosition);

        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);

        PlaybackErrorDialog videoErrorListener = new PlaybackErrorDialog(this, R.string
                .error_video_playback);
        videoView.setOnErrorListener(videoErrorListener);

        // Posted so it runs after layout, when getHeight returns the measured height the
        // controller needs; landscape is applied at once if the activity starts that way.
        videoView.post(new Runnable() {
            @Override
            public void run() {
                layoutController = new FullscreenController(VideoInfoActivity.this, getSupportActionBar(),
                        videoView, infoWebView, videoView.getHeight());
                if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    layoutController.applyOrientation(Configuration.ORIENTATION_LANDSCAPE);
                }
            }
        });
        setupSystemUiListener(videoView);

        // Starts playback right away.
        videoView.start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflator = new MenuInflater(this);
        inflator.inflate(R.menu.activity_multimedia, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        stopVideo();

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_share:
                shareUrl = getShareUrl(infoWebView);

                // No page URL to share, so no chooser opens, and the item still counts as handled.
                if (shareUrl == null) {
                    break;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                // Request code 1 is matched in onActivityResult.
                startActivityForResult(Intent.createChooser(shareIntent, "Share via"), 1);

                break;
            default:
                Logger.debug("uiEvent",
                        "No matching menu item for selection event");
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saved here so onResume can seek back to the same spot after the activity returns.
        playbackPosition = videoView.getCurrentPosition();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Restores the position captured in onPause.
        videoView.seekTo(playbackPosition);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read by onCreate when the activity is recreated.
        outState.putInt("position", videoView.getCurrentPosition());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Must be read before pauseVideo, which would make isPlaying false.
        playingAtStop = videoView.isPlaying();
        pauseVideo();
    }
}
