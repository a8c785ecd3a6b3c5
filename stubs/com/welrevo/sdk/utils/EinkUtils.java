// Stand-in for the back-screen SDK's e-ink utilities: turns a picture into the screen's 16-bit pixel format.
package com.welrevo.sdk.utils;

import android.graphics.Bitmap;

public class EinkUtils {

  /** A 16-bit (RGB 565) copy of the bitmap, the one format of the screen whatever the mode. */
  public static Bitmap b(Bitmap bitmap, int mode) {
    return bitmap.copy(Bitmap.Config.RGB_565, false);
  }
}
