/*
 * Lets a MediaController widget drive AudioPlaybackService. Each control call goes straight to the
 * service, and the buffer percentage is cached from the buffering updates the service forwards.
 */
package org.telvatra.app.media;

import android.media.MediaPlayer;
import android.widget.MediaController;

public class MediaControllerAdapter implements MediaController.MediaPlayerControl {

  private final AudioPlaybackService service;
  /**
   * Stays 0 until the first buffering update arrives.
   */
  private int bufferPercentage = 0;

  private final MediaPlayer.OnBufferingUpdateListener bufferingListener
      = new MediaPlayer.OnBufferingUpdateListener() {
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
      bufferPercentage = percent;
    }
  };

  /**
   * Registering here replaces any buffering listener already set on the service, so only the
   * latest adapter receives updates.
   */
  public MediaControllerAdapter(AudioPlaybackService service) {
    this.service = service;
    service.setBufferingListener(bufferingListener);
  }

  @Override
  public boolean canPause() {
    return true;
  }

  @Override
  public boolean canSeekBackward() {
    return true;
  }

  @Override
  public boolean canSeekForward() {
    return true;
  }

  @Override
  public int getAudioSessionId() {
    return 4569;
  }

  @Override
  public int getBufferPercentage() {
    return bufferPercentage;
  }

  @Override
  public int getCurrentPosition() {
    return service.getCurrentPosition();
  }

  @Override
  public int getDuration() {
    return service.getDuration();
  }

  @Override
  public boolean isPlaying() {
    return service.isPlaying();
  }

  @Override
  public void pause() {
    service.pause();
  }

  @Override
  public void seekTo(int pos) {
    service.seekTo(pos);
  }

  @Override
  public void start() {
    service.startPlayer();
  }

}
