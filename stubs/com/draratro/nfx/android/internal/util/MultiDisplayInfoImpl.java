// Stand-in for the dual-display device's system library: the displays of the device, here the one display that Android reports.
package com.draratro.nfx.android.internal.util;

import android.content.res.Resources;
import android.hardware.display.DisplayManagerGlobal;
import android.util.DisplayMetrics;
import android.view.Display;

public class MultiDisplayInfoImpl {
    private static MultiDisplayInfoImpl instance;

    public static synchronized MultiDisplayInfoImpl getInstance() {
        if (instance == null)
            instance = new MultiDisplayInfoImpl();
        return instance;
    }

    private DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public int getCount() {
        return 1;
    }

    /** The device's built-in display (a system library sees it without a context). */
    public Display getDefaultDisplay() {
        return DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY);
    }

    /** Displays lie side by side; the first starts at the origin. */
    public int getOffsetX(int display) {
        return display * metrics().widthPixels;
    }

    public int getOffsetY(int display) {
        return 0;
    }

    public int getWidth(int display) {
        return metrics().widthPixels;
    }

    public int getHeight(int display) {
        return metrics().heightPixels;
    }
}
