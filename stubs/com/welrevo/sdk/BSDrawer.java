// Stand-in for the back-screen SDK's BSDrawer: draws bitmaps into the back screen's frame (eOC by eOD pixels) while its service has the screen; the frame shows the framework's own (black) once the service loses it.
package com.welrevo.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class BSDrawer {
  /** The width and the height of the back screen in pixels. */
  public static final int eOC = 360;
  public static final int eOD = 640;

  public enum Waveform {
    WAVEFORM_GC_FULL, eOH
  }

  private final BSActivity activity;
  private final Bitmap frame = Bitmap.createBitmap(eOC, eOD, Bitmap.Config.RGB_565);

  BSDrawer(BSActivity activity) {
    this.activity = activity;
  }

  /** Renders a laid-out view into a bitmap of its size. */
  public static Bitmap E(View view) {
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
        Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  /**
   * Puts the bitmap on the back screen at x, y; the screen keeps it until the next drawing. Nothing
   * is drawn while the service does not have the screen.
   */
  public void a(int x, int y, Bitmap bitmap, Waveform waveform) {
    if (!activity.isResumed()) {
      return;
    }
    synchronized (frame) {
      if (waveform == Waveform.WAVEFORM_GC_FULL) {
        frame.eraseColor(0xFFFFFFFF);
      }
      new Canvas(frame).drawBitmap(bitmap, x, y, null);
    }
  }

  /** What the back screen shows now, as the device's user sees it: a copy of its frame. */
  public Bitmap getScreen() {
    synchronized (frame) {
      return frame.copy(frame.getConfig(), false);
    }
  }

  /** The framework's own screen (black), which the back screen shows once the service has lost it. */
  void clear() {
    synchronized (frame) {
      frame.eraseColor(0xFF000000);
    }
  }
}
