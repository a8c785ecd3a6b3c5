package com.fenlerel;

import android.view.KeyEvent;

/**
 * Hardware keys that the viewers handle beyond the arrow keys: page up and down turn pages, the
 * zoom key opens the zoom choices.
 */
public class KeyCodes {
    public static final int KEYCODE_PAGE_UP = KeyEvent.KEYCODE_PAGE_UP;
    public static final int KEYCODE_PAGE_DOWN = KeyEvent.KEYCODE_PAGE_DOWN;
    public static final int KEYCODE_ZOOM = KeyEvent.KEYCODE_ZOOM_IN;
}
