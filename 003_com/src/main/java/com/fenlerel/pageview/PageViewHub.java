/*
 * Connects several PageViews to one Document2. It registers itself as the document's listener when
 * built and ignores every callback except onLinkAction. After a 300 ms delay, that callback
 * refreshes each view's layout and, for an internal link, moves the document to the link's page.
 * Zoom calls fan out to every added view.
 */
package com.fenlerel.pageview;

import android.os.Handler;

import java.util.LinkedList;
import java.util.List;

public class PageViewHub implements PageListener {
    protected List<PageView> views = new LinkedList<PageView>();
    protected Document2 document;
    /**
     * new Handler() binds to the Looper of the thread that builds the hub.
     */
    protected final Handler _handler;

    public PageViewHub(Document2 document) {
        this.document = document;
        this.document.addListener(this);
        _handler = new Handler();
    }

    @Override
    public void onDocumentSet(Document2 document) {
    }

    @Override
    public void onDocumentError(Document2 document, Throwable throwable) {
    }

    @Override
    public void onPageChanged(int pageNumber) {
    }

    @Override
    public void onContentLoaded(PageContent pageContent) {
    }

    @Override
    public void onContentUpdated(PageContent pageContent) {
    }

    @Override
    public void onPageEvent(PageEvent event) {
    }

    @Override
    public void onContentChanged(PageContent pageContent) {
    }

    @Override
    public void onContentInvalidated(PageContent pageContent) {
    }

    @Override
    public void onPageSelected() {
    }

    @Override
    public void onDocumentLoading() {
    }

    @Override
    public void onRedrawNeeded() {
    }

    @Override
    public void onDocumentLoaded() {
    }

    @Override
    public void onDocumentClosed() {
    }

    @Override
    public void onLinkAction(final int pageNumber, final LinkInfo2 linkInfo) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                for (PageView view : views) {
                    view.refreshLayout();
                }

                // External links only trigger the refresh; navigation happens just for internal
                // ones.
                if (linkInfo.isInternal()) {
                    goToPage(linkInfo.getPage());
                }
            }
        };

        // Posted through the first view, so at least one view must be added before a link action
        // arrives.
        views.get(0).postDelayed(action, 300);
    }

    public void addView(PageView view) {
        views.add(view);
    }

    public void zoomIn() {
        for (PageView view : views) {
            view.zoomIn();
        }
    }

    public void zoomOut() {
        for (PageView view : views) {
            view.zoomOut();
        }
    }

    public void goToPage(int pageNumber) {
        // Skipping the call until the state is LOADED avoids the exception Document2.goToPage
        // throws otherwise.
        if (document.getState() == DocumentState.LOADED) {
            document.goToPage(pageNumber);
        }
    }

    public void setPageTitle(int pageNum, String text) {
        document.setPageTitle(pageNum, text);
    }
}
