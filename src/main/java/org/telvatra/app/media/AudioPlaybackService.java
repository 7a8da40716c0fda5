/*
 * Runs audio playback as a bound service: clients get the instance through LocalBinder, call play
 * with a MediaItem, and learn of readiness or failure through a PlaybackCallback. The service
 * lazily creates a MediaPlayerWrapper and registers itself as that wrapper's prepared, error and
 * buffering listener. It forwards those events to whichever callbacks the client set. Starting
 * playback puts the service in the foreground with a notification for the current item; pause,
 * stop, errors and each new play take it out of the foreground again.
 */
package org.telvatra.app.media;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import org.telvatra.app.R;
import org.telvatra.app.util.Logger;

public class AudioPlaybackService extends Service
    implements MediaPlayer.OnPreparedListener,  MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener {

  private static final String TAG = AudioPlaybackService.class.getName();
  private MediaPlayerWrapper player;
  private PlaybackCallback playbackListener;
  private MediaPlayer.OnBufferingUpdateListener bufferingListener;

  private final Binder binder = new LocalBinder();

  public class LocalBinder extends Binder {
    public AudioPlaybackService getService() {
      return AudioPlaybackService.this;
    }
  }

  /**
   * Items count as the same only when their URLs are equal; with nothing loaded yet, every item
   * counts as different.
   */
  private boolean isDifferentItem(MediaItem mediaInfo) {
    MediaItem currentMedia = player.getMedia();
    if (currentMedia == null) {
      return true;
    }
    if (currentMedia.getUrl().equals(mediaInfo.getUrl())) {
      return false;
    }
    return true;
  }

  private MediaPlayerWrapper createPlayer() {
    MediaPlayerWrapper player = new MediaPlayerWrapper(getApplicationContext());
    player.setErrorListener(this);
    player.setPreparedListener(this);
    player.setBufferingListener(this);
    return player;
  }

  public int getCurrentPosition() {
    return player.getCurrentPosition();
  }

  public void seekTo(int position) {
    player.seekTo(position);
  }

  public void setBufferingListener(MediaPlayer.OnBufferingUpdateListener listener) {
    this.bufferingListener = listener;
  }

  public void setPlaybackListener(PlaybackCallback handler) {
    this.playbackListener = handler;
  }

  /**
   * The player is created on first use. Most other public methods use player without a null check,
   * so they need play to have run first and release not to have run since.
   */
  public void play(MediaItem mediaInfo) {
    if (player == null) {
      player = createPlayer();
    }
    // Asking again for the item that is already playing is ignored, so the stream is not stopped
    // and prepared again.
    if (!isDifferentItem(mediaInfo) && isPlaying()) {
      return;
    }
    removeNotification();
    player.play(mediaInfo);
  }

  public int getDuration() {
    return player.getDuration();
  }


  public boolean isPlaying() {
    return player.isPlaying();
  }

  public void pause() {
    player.pause();
    removeNotification();
  }

  public void release() {
    player.release();
    player = null;
  }

  public void startPlayer() {
    Logger.info(TAG, "startMediaPlayer");
    player.start();
    startServiceNotification();
  }

  public void startServiceNotification() {
    Logger.info(TAG, "startServiceNotification");
    // A fixed id, so a repeated call replaces the same foreground notification rather than adding
    // another.
    int NOTIFICATION_ID = R.string.audio_service_started;
    NotificationFactory notificationFactory = new NotificationFactory();
    Notification notification = notificationFactory.create(getApplicationContext(), player.getMedia());
    startForeground(NOTIFICATION_ID, notification);
  }


  public void stop() {
    player.stop();
    removeNotification();
  }

  public void removeNotification() {
    stopForeground(true);
  }

  @Override
  public IBinder onBind(Intent arg0) {
    return binder;
  }

  @Override
  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    if (bufferingListener != null) {
      bufferingListener.onBufferingUpdate(mp, percent);
    }
  }

  @Override
  public void onDestroy() {
    if (player != null) {
      stop();
      release();
    }
    super.onDestroy();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    removeNotification();
    playbackListener.onPlaybackError();
    return true;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    Logger.info(TAG, "onPrepared");
    playbackListener.onPlaybackReady();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Logger.info(TAG, "onStartCommand");
    return START_STICKY;
  }
}
