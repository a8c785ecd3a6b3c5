/*
 * Callbacks a Document2 delivers to its observers, including PageView and PageViewHub, covering
 * the load lifecycle, page selection, content changes, redraw requests, errors and link actions.
 */
package com.fenlerel.pageview;

public interface PageListener {
    void onDocumentSet(Document2 document);

    void onDocumentError(Document2 document, Throwable throwable);

    void onPageChanged(int pageNumber);

    void onContentLoaded(final PageContent pageContent);

    void onContentUpdated(PageContent pageContent);

    void onPageEvent(PageEvent event);

    void onContentChanged(PageContent pageContent);

    void onContentInvalidated(PageContent pageContent);

    void onPageSelected();

    void onDocumentLoading();

    void onRedrawNeeded();

    void onDocumentLoaded();

    void onDocumentClosed();

    void onLinkAction(final int pageNumber, final LinkInfo2 linkInfo);
}
