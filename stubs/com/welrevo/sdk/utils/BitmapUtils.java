// Stand-in for the back-screen SDK's bitmap utilities: dithers a picture to the 16 grey levels of the e-ink screen.
package com.welrevo.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;

public class BitmapUtils {

  /** A grey copy of the bitmap with 16 levels, the rounding errors spread to the next pixels. */
  public static Bitmap b(Context context, Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    float[] grey = new float[pixels.length];
    for (int i = 0; i < pixels.length; i++) {
      int p = pixels[i];
      grey[i] = 0.299f * ((p >> 16) & 0xFF) + 0.587f * ((p >> 8) & 0xFF) + 0.114f * (p & 0xFF);
    }
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int i = y * width + x;
        int level = Math.max(0, Math.min(15, Math.round(grey[i] / 17f)));
        float error = grey[i] - level * 17;
        if (x + 1 < width) grey[i + 1] += error * 7 / 16;
        if (y + 1 < height) {
          if (x > 0) grey[i + width - 1] += error * 3 / 16;
          grey[i + width] += error * 5 / 16;
          if (x + 1 < width) grey[i + width + 1] += error / 16;
        }
        int v = level * 17;
        pixels[i] = 0xFF000000 | (v << 16) | (v << 8) | v;
      }
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
  }
}
