package com.fenlerel.pageview;

/**
 * FIT_PAGE shows whole pages side by side; FREE_SCALE shows the current page zoomed.
 */
public enum ScaleMode {
    FIT_PAGE,
    FREE_SCALE
}
