package com.fenlerel.pageview;

import android.content.Context;
import android.widget.Scroller;

/**
 * Scroller that also counts as done once it has reached its final position.
 */
public class PageScroller extends Scroller {
    public PageScroller(Context context) {
        super(context);
    }

    public boolean isScrollDone() {
        return isFinished() || getCurrX() == getFinalX() && getCurrY() == getFinalY();
    }
}
