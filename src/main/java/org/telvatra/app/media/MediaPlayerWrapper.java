/*
 * Wraps one android.media.MediaPlayer with its own PlayerState record, audio focus handling and
 * resume positions. play creates the player if needed, stops and resets any previous media, opens
 * the URL, and requests audio focus before preparing asynchronously. onPrepared then seeks to the
 * position saved for that URL and notifies the prepared listener, and starting is left to an
 * explicit start call. Pausing or stopping a started or paused player saves its position in the
 * default shared preferences, keyed by URL. Losing audio focus can pause, stop or release the
 * player.
 */
package org.telvatra.app.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import org.telvatra.app.comm.AnalyticsTracker;
import org.telvatra.app.util.Logger;
import org.telvatra.app.util.PrefsHelper;

public class MediaPlayerWrapper
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnBufferingUpdateListener {

  /**
   * Mirrors the MediaPlayer lifecycle. UNCREATED means no MediaPlayer instance exists.
   */
  public static enum PlayerState {

    IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED,
    PLAYBACK_COMPLETED, END, ERROR, UNCREATED
  }

  /**
   * Updated through setState after each lifecycle call or callback. pause, stop and isPlaying
   * consult it before touching the player.
   */
  public PlayerState state = PlayerState.UNCREATED;
  private static final String TAG = MediaPlayerWrapper.class.getName();
  private final Context context;
  private MediaPlayer mediaPlayer;
  private MediaItem currentMedia;
  private MediaPlayer.OnPreparedListener preparedListener;
  private MediaPlayer.OnErrorListener errorListener;
  private MediaPlayer.OnBufferingUpdateListener bufferingListener;
  private AnalyticsTracker tracker;

  public MediaPlayerWrapper(Context context) {
    this.context = context;
    tracker = new AnalyticsTracker(context);
  }

  /**
   * Returns -1 when no position was saved for the URL; onPrepared only seeks for values above 0.
   */
  private int getSavedPosition(String url) {
    PrefsHelper prefs = new PrefsHelper();
    return prefs.getInt(this.getPreferences(), positionKey(url), -1);
  }

  /**
   * Only a started or paused player has a position to record. In other states, including PREPARED
   * and PLAYBACK_COMPLETED reached through stop, the call logs and returns without writing.
   */
  private void savePosition(MediaPlayer player, String url) {

    if (state != PlayerState.STARTED
        && state != PlayerState.PAUSED) {
      Logger.verbose(TAG, "Can't record current position, player not in appropriate state");
      return;
    }
    int currentPosition = player.getCurrentPosition();
    PrefsHelper prefs = new PrefsHelper();
    prefs.putInt(getPreferences(), positionKey(url), currentPosition);
  }

  private void setState(PlayerState state) {
    this.state = state;
  }

  /**
   * For example, a URL of a.mp3 is stored under PLAYBACK_a.mp3.
   */
  private String positionKey(String url) {
    return "PLAYBACK_".concat(url);
  }

  private void prepareMedia(MediaItem mediaInfo) {
    this.currentMedia = mediaInfo;
    openSource(mediaInfo.getUrl());
  }

  private void openSource(String url) {
    try {
      // A failed setDataSource is logged and reported to the error listener, and leaves the
      // state IDLE.
      mediaPlayer.setDataSource(url);
      setState(PlayerState.INITIALIZED);
    } catch (Exception e) {
      setState(PlayerState.IDLE);
      String message = String.format("Error playing media at URL: %s", url);
      Logger.warn(TAG, message, e);
      if (errorListener != null) {
        errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
      }
    }
  }

  /**
   * Throws if an instance still exists, so release must null mediaPlayer before a new one is
   * created. The new player reports every callback to this wrapper and starts in IDLE.
   */
  private MediaPlayer createMediaPlayer() {
    if (mediaPlayer != null) {
      throw new IllegalStateException("Old MediaPlayer not cleaned up before new one was created");
    }
    MediaPlayer instance = new MediaPlayer();
    // AudioAttributes replace the stream type from Lollipop on, and older versions get the music
    // stream.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      instance.setAudioAttributes(new AudioAttributes.Builder()
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build());
    } else {
      instance.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }
    instance.setOnPreparedListener(this);
    instance.setOnCompletionListener(this);
    instance.setOnErrorListener(this);
    instance.setOnBufferingUpdateListener(this);
    setState(PlayerState.IDLE);
    return instance;
  }

  private SharedPreferences getPreferences() {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  private boolean isStarted() {
    return this.state == PlayerState.STARTED;
  }

  private boolean isActiveState() {
    return this.state == PlayerState.STARTED || this.state == PlayerState.PAUSED
        || this.state == PlayerState.PREPARED || this.state == PlayerState.PLAYBACK_COMPLETED;
  }

  /**
   * A freshly created or reset player is already IDLE and needs nothing. Any other state is
   * stopped, which saves the position, and then reset to IDLE so a new data source can be set.
   */
  private void releaseForNewMedia() {
    Logger.info(TAG, String.format("State is %s", state));
    if (state == PlayerState.IDLE) {
      return;
    }
    stop();
    reset();
  }

  public int getCurrentPosition() {
    return mediaPlayer.getCurrentPosition();
  }

  public void seekTo(int position) {
    mediaPlayer.seekTo(position);
  }

  public void setBufferingListener(MediaPlayer.OnBufferingUpdateListener listener) {
    this.bufferingListener = listener;
  }

  public void setErrorListener(MediaPlayer.OnErrorListener listener) {
    this.errorListener = listener;
  }

  public void setPreparedListener(MediaPlayer.OnPreparedListener listener) {
    this.preparedListener = listener;
  }


  /**
   * For example, playing a second item while the first is STARTED saves the first item's position,
   * stops and resets the player, then opens and prepares the second.
   */
  public void play(MediaItem mediaInfo) {
    Logger.info(TAG, "Ensuring media is prepared to play if not already playing");
    if (mediaPlayer == null) {
      mediaPlayer = createMediaPlayer();
    }
    releaseForNewMedia();
    prepareMedia(mediaInfo);
    // A source that failed to open leaves no source to prepare.
    if (state == PlayerState.INITIALIZED) {
      prepare();
    }
  }

  public int getDuration() {
    return mediaPlayer.getDuration();
  }

  public MediaItem getMedia() {
    return currentMedia;
  }


  public boolean isPlaying() {
    // The state checks come first, so an UNCREATED wrapper, whose mediaPlayer is null, answers
    // false without touching it.
    return state != PlayerState.UNCREATED && state != PlayerState.IDLE && mediaPlayer.isPlaying();
  }

  public void pause() {
    // Only STARTED can be paused. Requests in other states, including PREPARING, are logged and
    // ignored.
    if (!isStarted()) {
      Logger.verbose(TAG, "Player received request to pause while in an unpausable state");
      return;
    }
    this.savePosition(this.mediaPlayer, currentMedia.getUrl());
    this.mediaPlayer.pause();
    this.setState(PlayerState.PAUSED);
  }

  public void prepare() {
    // Without audio focus the player stays INITIALIZED and a toast is shown. No error callback
    // fires, so a client waiting for onPrepared receives nothing.
    int audioFocus = requestAudioFocus();
    if (audioFocus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      Toast.makeText(context, "An Error occurred with Audio Playback", Toast.LENGTH_SHORT).show();
      return;
    }
    setState(PlayerState.PREPARING);
    mediaPlayer.prepareAsync();
  }

  public int requestAudioFocus() {
    Logger.info(TAG, "Requesting Audio Focus");
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    int result;
    // From Android O the request goes through an AudioFocusRequest, and earlier versions use the
    // listener-based call. Both report focus changes to onAudioFocusChange.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      result = audioManager.requestAudioFocus(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(new AudioAttributes.Builder()
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build())
          .setOnAudioFocusChangeListener(this)
          .build());
    } else {
      result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
    return result;
  }

  /**
   * Afterwards the wrapper is UNCREATED and the next play creates a fresh MediaPlayer. Position,
   * seek and duration calls made before then would reach a null player.
   */
  public void release() {
    mediaPlayer.release();
    mediaPlayer = null;
    setState(PlayerState.UNCREATED);
  }

  public void reset() {
    mediaPlayer.reset();
    setState(PlayerState.IDLE);
  }

  public void start() {
    mediaPlayer.start();
    setState(PlayerState.STARTED);
  }

  /**
   * Saves the position and stops the player only in an active state. Focus is abandoned and the
   * state set to STOPPED in every case.
   */
  public void stop() {
    if (isActiveState()) {
      this.savePosition(mediaPlayer, currentMedia.getUrl());
      mediaPlayer.stop();
    }
    abandonAudioFocus();
    setState(PlayerState.STOPPED);
  }

  public void abandonAudioFocus() {
    AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    manager.abandonAudioFocus(this);
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    Logger.info(TAG, "AudioFocus Change: " + focusChange);

    // Transient loss pauses and keeps the player. Permanent loss stops and releases it. A duckable
    // loss lowers the volume to a tenth while playing, and regaining focus restores full volume if
    // a player still exists.
    switch (focusChange) {
      case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT): {
        Logger.info(TAG, "AudioFocus LOSS - TRANSIENT!");
        pause();
        break;
      }
      case (AudioManager.AUDIOFOCUS_LOSS): {
        Logger.info(TAG, "AudioFocus LOSS!");
        stop();
        release();
        break;
      }

      case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK): {
        Logger.info(TAG, "AudioFocus LOSS-TRANSIENT-CAN-DUCK!");
        if (isPlaying()) {
          mediaPlayer.setVolume(0.1F, 0.1F);
        }
        break;
      }

      case (AudioManager.AUDIOFOCUS_GAIN): {
        Logger.info(TAG, "AudioFocus GAIN!");
        if (mediaPlayer != null) {
          mediaPlayer.setVolume(1.0F, 1.0F);
        }
        break;
      }
      default:
        break;
    }
  }

  @Override
  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    if (bufferingListener != null) {
      bufferingListener.onBufferingUpdate(mp, percent);
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    setState(PlayerState.PLAYBACK_COMPLETED);
    abandonAudioFocus();
    tracker.trackMediaProgress(currentMedia.getUrl(), mp);
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    setState(PlayerState.ERROR);
    abandonAudioFocus();
    if (errorListener != null) {
      return errorListener.onError(mp, what, extra);
    }
    return false;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    setState(PlayerState.PREPARED);
    int startFrom = getSavedPosition(currentMedia.getUrl());
    if (startFrom > 0) {
      mediaPlayer.seekTo(startFrom);
    }
    if (preparedListener != null) {
      preparedListener.onPrepared(mp);
    }
  }
}
