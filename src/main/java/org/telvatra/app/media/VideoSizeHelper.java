/*
 * Sizes a view to fill the screen width at a 16:9 ratio. The width comes from Display.getSize
 * where the platform has it and from the older getWidth otherwise.
 */
package org.telvatra.app.media;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class VideoSizeHelper {

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  private int getDisplayWidth(Display display) {
    Point point = new Point();
    display.getSize(point);
    return point.x;
  }

  public int getScreenWidth(WindowManager windowManager) {
    Display display = windowManager.getDefaultDisplay();

    if (isDisplaySizeSupported()) {
      return getDisplayWidth(display);
    } else {
      //noinspection deprecation
      return display.getWidth();
    }
  }

  public void setAspectRatioLayout(View view, WindowManager windowManager) {
    int newWidth = getScreenWidth(windowManager);
    // 0.5625 is 9/16. For a 1080-pixel width, 1080 × 0.5625 = 607.5, truncated to 607.
    int newHeight = (int)(newWidth * 0.5625F);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, newHeight);
    view.setLayoutParams(params);
  }

  /**
   * Display.getSize exists from HONEYCOMB_MR2, so older versions fall back to getWidth.
   */
  public boolean isDisplaySizeSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
  }
}
