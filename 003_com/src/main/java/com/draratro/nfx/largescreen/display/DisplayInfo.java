/*
 * Hands out one lazily created shared instance that forwards display count and per-index width and
 * height queries to the MultiDisplayInfoImpl instance captured when it was built.
 */
package com.draratro.nfx.largescreen.display;

import com.draratro.nfx.android.internal.util.MultiDisplayInfoImpl;

public class DisplayInfo {
    private static DisplayInfo instance;
    private final MultiDisplayInfoImpl displayInfoImpl;

    private DisplayInfo() {
        this.displayInfoImpl = MultiDisplayInfoImpl.getInstance();
    }

    /**
     * The first call builds the instance and later calls return that same object, so all callers
     * share one MultiDisplayInfoImpl reference.
     */
    public static DisplayInfo getInstance() {
        if (instance == null) {
            instance = new DisplayInfo();
        }
        return instance;
    }

    public int getCount() {
        return this.displayInfoImpl.getCount();
    }

    public int getWidth(int i) {
        return this.displayInfoImpl.getWidth(i);
    }

    public int getHeight(int i) {
        return this.displayInfoImpl.getHeight(i);
    }
}
