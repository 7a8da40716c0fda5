/*
 * Shows an audio item's title, preview image and info page, and plays the item through
 * AudioPlaybackService. onCreate starts and binds the service. Once it connects, the activity
 * registers itself as the playback listener and hands over the item. onPlaybackReady starts the
 * player and attaches a MediaController that wraps the service, and errors go to a
 * PlaybackErrorDialog. onDestroy hides the controls and unbinds.
 */
package org.telvatra.app;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.telvatra.app.media.AudioPlaybackService;
import org.telvatra.app.media.MediaControllerAdapter;
import org.telvatra.app.media.MediaItem;
import org.telvatra.app.media.PlaybackCallback;
import org.telvatra.app.media.PlaybackErrorDialog;

/**
 * Plays an audio item through the bound AudioPlaybackService and shows its title, preview image
 * and info page. Once the service has prepared the item, it starts, and a MediaController drives
 * it.
 */
public class MediaInfoActivity extends BaseActivity implements PlaybackCallback {

    /**
     * Read from the intent in onCreate before binding, so it is set when onServiceConnected passes
     * it to play.
     */
    private MediaItem mediaItem;
    private AudioPlaybackService service;
    private MediaController mediaController;
    private PlaybackErrorDialog errorDialog;
    /**
     * Tracks the live connection so onDestroy unbinds only while bound. Unbinding a connection
     * that is not bound throws IllegalArgumentException.
     */
    private boolean bound = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to the service's LocalBinder, which holds only for a service in
            // this process.
            service = ((AudioPlaybackService.LocalBinder) binder).getService();
            bound = true;
            // The listener is registered before play so the ready or error callback for this item
            // reaches this activity.
            service.setPlaybackListener(MediaInfoActivity.this);
            service.play(mediaItem);
            // The same item still playing is not prepared again, so it is ready at once.
            if (service.isPlaying()) {
                onPlaybackReady();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            bound = false;
        }
    };

    /**
     * The lint warning is suppressed because JavaScript is enabled on the info WebView below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_info);
        setupActionBar();

        errorDialog = new PlaybackErrorDialog(this, R.string.error_audio_playback);
        mediaItem = MediaItem.fromIntent(getIntent());
        ((TextView) findViewById(R.id.media_title)).setText(mediaItem.getTitle());
        ImageView image = (ImageView) findViewById(R.id.media_image);
        Picasso.get().load(mediaItem.getImageUrl()).placeholder(R.drawable.empty).into(image);

        WebView infoWebView = (WebView) findViewById(R.id.web_browser);
        infoWebView.getSettings().setUserAgentString("Publisher/1.5 (A)");
        infoWebView.getSettings().setJavaScriptEnabled(true);
        infoWebView.setWebViewClient(new LinkWebViewClient(this));
        infoWebView.loadUrl(mediaItem.getInfoUrl());

        // startService keeps the service running apart from this binding, and BIND_AUTO_CREATE
        // creates it if needed. The connection arrives later and asynchronously through the
        // connection object.
        Intent serviceIntent = new Intent(this, AudioPlaybackService.class);
        startService(serviceIntent);
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPlaybackReady() {
        // Reached through the listener registered in onServiceConnected, so service is set by
        // then.
        service.startPlayer();
        // The controller is built only on the first ready call. Later calls just show it again.
        if (mediaController == null) {
            mediaController = new MediaController(this);
            // The adapter lets the controller's play, pause and seek buttons act on the service.
            mediaController.setMediaPlayer(new MediaControllerAdapter(service));
            mediaController.setAnchorView(findViewById(R.id.media_image));
        }
        mediaController.show();
    }

    @Override
    public void onPlaybackError() {
        // No player or error codes are available here, so null and zeros are passed.
        errorDialog.onError(null, 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch brings the controls back once they exist. Before playback is ready there is
        // nothing to show.
        if (mediaController != null) {
            mediaController.show();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        if (mediaController != null) {
            mediaController.hide();
        }
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
