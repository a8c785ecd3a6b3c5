package com.fenlerel.office.excel.tableView;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/** Provides information about mapping between the logical units in the
 * workbook and the pixels on the physical display.
 *
 */
public class ColumnModel {
    DisplayMetrics displayMetrics;
    float scaledZoom;

    public ColumnModel(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        // This value is replaced immediately by setZoom(75), so a new instance starts at 75% zoom.
        scaledZoom = displayMetrics.scaledDensity;

        setZoom(75);
    }

    /** Multiplies a by b and divides by 256, rounding to nearest.
     */
    public static int toPixels(int a, float b) {
        // The +128 rounds to nearest for non-negative values. For example, a=300 and b=2 gives
        // (600+128)/256 = 2.
        return (int) ((a * b + 128) / 256);
    }

    /** Inverse of toPixels. */
    public static int toUnits(int a, float b) {
        // For example, a=2 and b=2 gives (512-128)/2 = 192.
        return (int) ((a * 256.0f - 128.0f) / b);
    }

    public void setZoom(int zoomLevel) {
        // For example, scaledDensity 2 at zoom 75 gives scaledZoom 1.5.
        scaledZoom = displayMetrics.scaledDensity * zoomLevel / 100.0f;
    }

    /** Rounds the value to twentieths and scales it with scaledSize
     * for the given zoom level.
     */
    public int toPixelsScaled(int coord, int zoomLevel) {
        // Adding 10 rounds to the nearest twentieth. For example, 250 becomes 13, then 26 *
        // density * zoom / 100, which is 39 at density 1.5 and zoom 100.
        return scaledSize((coord + 10) / 20, zoomLevel);
    }

    public int toUnitsScaled(int pixels, int zoomLevel) {
        // The shift drops an odd pixel. The result is truncated, so a round trip with
        // zoomUnitsToPixels may not return the same value.
        float number = (((pixels) >> 1) / displayMetrics.scaledDensity / zoomLevel * 100.0f * 20.0f);
        return (int) number;
    }

    /** Doubles the value and scales it by the display density and the
     * given zoom level in percent.
     */
    public final int scaledSize(int zoomunits, int zoomLevel) {
        return (int) ((zoomunits << 1) * displayMetrics.scaledDensity * zoomLevel / 100.0f);
    }

    public float scaledFloat(final float coord, int zoomLevel) {
        return coord * 2.0f * (displayMetrics.scaledDensity) * zoomLevel / 100.0f;
    }

    /** Same as ((2 * size) * current scaled zoom) */
    public final int scaleSize(int size) {
        // For example, size 10 with scaledZoom 1.5 gives 30.
        return (int) ((size << 1) * scaledZoom);
    }

    public final float charWidthToPixels(float size) {
        return size * 2.0f * scaledZoom;
    }

    /** Transforms the dimension to twips in whole points (value of pixelsToDip times 20)
     * @param dimension
     * @return
     */
    public int scaledHeight(int dimension) {
        int votes = pixelsToDip(dimension);
        return votes * 20;
    }

    public final int emuToPixels(int x) {
        return (int) (x * 144.0f * scaledZoom / 914400f);
    }

    public final int pixelsToDip(int pixels) {
        return (int) ((pixels >> 1) / scaledZoom);
    }

    /** Inverse of the transformation done by method pixelsToDip
     */
    public int dipToPixels(int dip) {
        // pixelsToDip truncates, so converting to dip and back can lose odd pixels.
        return scaleSize(dip);
    }

    public int scaledSize(int size) {
        // This ignores zoom. The multiplication happens before the integer division, so 25 at 240
        // dpi gives 37.
        return size * displayMetrics.densityDpi / 160;
    }

    /** Rounds the twips to whole points and converts them with scaleSize
     */
    public int heightToPixels(int dim) {
        // For example, 250 twips becomes 13 points, then 26 * scaledZoom pixels.
        return scaleSize((dim + 10) / 20);
    }

    public final int pixelsToEmu(int pixels) {
        return (int) (pixels * 914400.0f / (144 * scaledZoom));
    }
}
