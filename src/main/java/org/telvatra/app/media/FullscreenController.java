/*
 * Switches a video screen between a portrait layout and a fullscreen landscape layout. The
 * constructor stores the views, the action bar and the activity window, and applies the landscape
 * layout at once if the device is already landscape. After that, applyOrientation is expected to
 * be called with each new orientation. Each orientation sets the action bar, the controls view,
 * the window fullscreen flags, the video view size and its system UI flags together. release drops
 * every reference, and no other method may be called after it.
 */
package org.telvatra.app.media;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class FullscreenController {

  public Context context;
  public ActionBar actionBar;
  public View videoView;
  public int portraitHeight;
  public Window window;
  public View controlsView;

  /**
   * context must be an Activity, because its window is taken by a cast. portraitHeight is the
   * video height in pixels that is restored on returning to portrait.
   */
  public FullscreenController(Context context, ActionBar actionBar,
                              View videoView, View controlsView, int portraitHeight)
  {
    this.context = context;
    this.window = ((Activity)context).getWindow();
    this.actionBar = actionBar;
    this.videoView = videoView;
    this.controlsView = controlsView;
    this.portraitHeight = portraitHeight;

    int orientation = getOrientation();
    if (orientation == Configuration.ORIENTATION_LANDSCAPE)
      applyOrientation(orientation);
  }

  /**
   * Uses LinearLayout params, so the view is expected to be a child of a LinearLayout.
   * setViewHeight has the same requirement.
   */
  @SuppressWarnings("deprecation")
  public void setFullSize(View view) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    view.setLayoutParams(params);
  }

  public void setViewHeight(View view, int height) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
    view.setLayoutParams(params);
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public void setSystemUiVisible(View view, boolean visible) {
    int uiOptions = visible ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE;
    view.setSystemUiVisibility(uiOptions);
  }

  /**
   * Clearing the opposite flag first leaves only one of the two fullscreen flags set on the
   * window; setNormalWindow does the reverse.
   */
  public void setFullscreenWindow(Window window) {
    window.clearFlags(
        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  public void setNormalWindow(Window window) {
    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
  }

  public void release() {
    this.context = null;
    this.window = null;
    this.actionBar = null;
    this.videoView = null;
    this.controlsView = null;
  }

  public int getOrientation() {
    return context.getResources().getConfiguration().orientation;
  }

  /**
   * Orientations other than landscape and portrait leave the layout unchanged.
   */
  public void applyOrientation(int orientation) {
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      actionBar.hide();
      controlsView.setVisibility(View.GONE);
      setFullscreenWindow(window);
      setFullSize(videoView);
      enableImmersive();
    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      actionBar.show();
      controlsView.setVisibility(View.VISIBLE);
      setNormalWindow(window);
      setViewHeight(videoView, portraitHeight);
      disableImmersive();
    }
  }

  /**
   * enableImmersive passes true and disableImmersive passes false to setSystemUiVisible, which
   * maps them to SYSTEM_UI_FLAG_LOW_PROFILE and SYSTEM_UI_FLAG_VISIBLE on the video view.
   */
  public void enableImmersive() {
    setSystemUiVisible(videoView, true);
  }

  public void disableImmersive() {
    setSystemUiVisible(videoView, false);
  }
}
