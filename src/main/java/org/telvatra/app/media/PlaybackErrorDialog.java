/*
 * Handles MediaPlayer errors by stopping a player that is still playing and showing an alert with
 * a fixed message, with at most one alert open at a time.
 */
package org.telvatra.app.media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;

import org.telvatra.app.R;

public class PlaybackErrorDialog implements MediaPlayer.OnErrorListener {
  private final Context context;
  private final int messageResId;
  /**
   * Set while the dialog is open. Further errors during that time stop the player but show
   * nothing. Pressing OK or cancelling clears it.
   */
  private boolean errorShown = false;

  public PlaybackErrorDialog(Context context, int messageResId) {
    this.context = context;
    this.messageResId = messageResId;
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    if(mp != null && mp.isPlaying()) {
      mp.stop();
    }
    if (!errorShown) {
      errorShown = true;
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setMessage(messageResId);
      builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
          errorShown = false;
        }
      });
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface arg0) {
          errorShown = false;
        }
      });
      builder.show();
    }
    // Always returns true, which marks the error handled so MediaPlayer does not go on to call its
    // completion listener.
    return true;
  }
}
