/*
 * Base model for a paged document that views observe. It keeps the listener list, the load state,
 * the current page and the page count. Each notify method calls one PageListener callback on every
 * registered listener in registration order. Subclasses supply content, drawing and paging data
 * through the abstract methods and set numPages. goToPage only moves when the state is LOADED and
 * the page is in range.
 */
package com.fenlerel.pageview;

import android.graphics.PointF;

import java.util.LinkedList;
import java.util.List;

public abstract class Document2 {
    protected List<PageListener> listeners = new LinkedList<PageListener>();
    /**
     * volatile, so a state change made on one thread is seen by readers on another, such as
     * PageView's touch check.
     */
    protected volatile DocumentState state = DocumentState.NOT_LOADED;
    /**
     * -1 means no page is selected; reset puts it back there.
     */
    protected int currentPage = -1;
    protected int numPages;
    protected float _scale = 1.0f;
    private String name;

    public abstract void setOffset(float contentWidth, float contentHeight);

    public abstract PageContent getContent(int pageNumber);

    public abstract void drawPage(int pageNumber, PointF offset, float scaleFactor);

    public abstract void refresh();

    public abstract void setPageTitle(int pageNum, String text);

    public abstract void setPages(List<PageTile> pageTiles);

    public void addListener(PageListener listener) {
        listeners.add(listener);
    }

    protected void notifyDocumentSet() {
        for (PageListener listener : listeners) {
            listener.onDocumentSet(this);
        }
    }

    protected void notifyPageSelected() {
        for (PageListener listener : listeners) {
            listener.onPageSelected();
        }
    }

    protected void notifyRedrawNeeded() {
        for (PageListener listener : listeners) {
            listener.onRedrawNeeded();
        }
    }

    protected void notifyDocumentLoaded() {
        for (PageListener listener : listeners) {
            listener.onDocumentLoaded();
        }
    }

    protected void notifyDocumentLoading() {
        for (PageListener listener : listeners) {
            listener.onDocumentLoading();
        }
    }

    protected void notifyDocumentClosed() {
        for (PageListener listener : listeners) {
            listener.onDocumentClosed();
        }
    }

    public DocumentState getState() {
        return state;
    }

    public int getCurrentPage() {
        // The check runs only when assertions are enabled; otherwise -1 is returned before a page
        // is chosen.
        assert (currentPage > -1);
        return currentPage;
    }

    public PageContent getCurrentContent() {
        // Passes currentPage as it stands, which is -1 until a page is selected.
        return getContent(currentPage);
    }

    protected void setCurrentPage(int pageNumber) {
        this.currentPage = pageNumber;
    }

    public void goToPage(int pageNumber) {
        // Calls made before loading finishes throw; PageViewHub.goToPage checks the state first to
        // avoid this.
        if (state != DocumentState.LOADED) {
            throw new InvalidDocumentStateException();
        }

        // An out-of-range page, for example 5 when numPages is 5, is ignored and no listener is
        // notified.
        if (pageNumber >= 0 && pageNumber < numPages) {
            setCurrentPage(pageNumber);
            notifyPageSelected();
        }
    }

    protected void notifyLinkAction(int pageNumber, LinkInfo2 linkInfo) {
        for (PageListener listener : listeners) {
            listener.onLinkAction(pageNumber, linkInfo);
        }
    }

    protected void notifyPageEvent(PageEvent event) {
        for (PageListener l : listeners) {
            l.onPageEvent(event);
        }
    }

    public int getNumPages() {
        return numPages;
    }

    protected void notifyContentLoaded(PageContent content) {
        for (PageListener listener : listeners) {
            listener.onContentLoaded(content);
        }
    }

    protected void notifyContentUpdated(PageContent content) {
        for (PageListener listener : listeners) {
            listener.onContentUpdated(content);
        }
    }

    /**
     * Only the page selection and load state go back; listeners, numPages and name are left
     * untouched.
     */
    public void reset() {
        currentPage = -1;
        state = DocumentState.NOT_LOADED;
    }

    /**
     * name is read and written under the object's lock, unlike the other fields.
     */
    public synchronized String getName() {
        return name;
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    protected void notifyPageChanged(int pageNumber) {
        for (PageListener listener : listeners) {
            listener.onPageChanged(pageNumber);
        }
    }

    protected void notifyDocumentError(Throwable throwable) {
        for (PageListener listener : listeners) {
            listener.onDocumentError(this, throwable);
        }
    }
}
