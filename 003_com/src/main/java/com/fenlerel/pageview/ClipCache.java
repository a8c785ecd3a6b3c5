/*
 * An empty implementation of the PageListener callbacks: each of the fourteen methods here has an
 * empty body, so an instance ignores every page event it is given. Because the class is concrete
 * it can be registered as it is, and a subclass only overrides the events it reacts to while the
 * others stay no-ops.
 */
package com.fenlerel.pageview;

/**
 * Page listener that ignores every event; subclasses override the ones they need.
 */
public class ClipCache implements PageListener {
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
    public void onLinkAction(int pageNumber, LinkInfo2 linkInfo) {
    }
}
