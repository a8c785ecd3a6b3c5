/*
 * Abstract touch strategy for a PageView, holding the document it acts on and reacting to
 * selection and invalidation events.
 */
package com.fenlerel.pageview;

import android.view.MotionEvent;

public abstract class TouchHandler {
    protected Document2 document;

    public void setDocument(Document2 document) {
        this.document = document;
    }

    public abstract boolean onTouchEvent(MotionEvent event);

    public abstract void onContentInvalidated(PageContent pageContent);

    public abstract void onPageSelected();
}
