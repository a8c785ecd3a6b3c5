/*
 * Describes a link area on a page: its rectangle, target and page.
 */
package com.fenlerel.pageview;

import android.graphics.RectF;

public interface LinkInfo2 {
    RectF getLinkRect();

    String getTarget();

    int getPage();

    boolean isInternal();
}
