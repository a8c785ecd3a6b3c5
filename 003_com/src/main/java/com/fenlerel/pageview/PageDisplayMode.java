package com.fenlerel.pageview;

/**
 * The layouts a PageView can show. Saved by name in the view state.
 */
public enum PageDisplayMode {
    SINGLE_PAGE
}
