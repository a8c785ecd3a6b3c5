/*
 * Presents one PDF book, opened through the shared engine, as a paged document for the page view.
 * setPageTitle opens the book, and OpenCallback records the page count and the starting page.
 * setOffset and setCurrentPage then drive the page loader and tile cache, whose callbacks come
 * back here as page and tile notifications. Search runs two engine jobs: a single-match search for
 * next/previous whose result moves the selection, and a text-box search over the current page and
 * its neighbours whose hits are posted to the handler and stored on the pages for drawing.
 */
package com.fenlerel.adobepdfview;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.util.SparseArray;

import com.fenlerel.bitmap.BitmapSizer;
import com.fenlerel.msrmsdk.Annot;
import com.fenlerel.msrmsdk.LinkInfo;
import com.fenlerel.msrmsdk.Location;
import com.fenlerel.msrmsdk.RectD;
import com.fenlerel.msrmsdk.SearchJob;
import com.fenlerel.msrmsdk.SearchResult;
import com.fenlerel.msrmsdk.SearchTextBoxes;
import com.fenlerel.msrmsdk.SearchTextBoxesJob;
import com.fenlerel.msrmsdk.SyncCallback;
import com.fenlerel.msrmsdk.TOCItem;
import com.fenlerel.msrmsdk.jobs.Job;
import com.fenlerel.msrmsdk.jobs.JobCallback;
import com.fenlerel.msrmsdk.jobs.JobListener;
import com.fenlerel.msrmsdk.jobs.ResultJob;
import com.fenlerel.msrmsdk.pdf.PDFEngine;
import com.fenlerel.pageview.DocumentState;
import com.fenlerel.pageview.Document2;
import com.fenlerel.pageview.PageContent;
import com.fenlerel.pageview.PageEvent;
import com.fenlerel.pageview.PageListener;
import com.fenlerel.pageview.PageTile;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class PdfDocument extends Document2 implements PageLoader.PageListener, TileManager.TileListener {
    /**
     * Pages keyed by page number. getContent fills this lazily, and setOffset rescales every entry
     * made so far.
     */
    private final SparseArray<PdfPage> pages = new SparseArray<PdfPage>();

    private final String _filename;
    /**
     * Tiles are sized from BitmapSizer, and rendered tiles and completion come back through this
     * object's TileListener methods.
     */
    private final TileManager tileCache = new TileManager(BitmapSizer.getInstance().getTileWidth(), BitmapSizer.getInstance().getTileHeight(), this);
    private final String title;

    /**
     * The single-match search behind findNext/findPrevious. Posted text-box results are dropped
     * while it is null, and it is cleared under the document lock.
     */
    private SearchJob searchJob;
    /**
     * The text-box search around a page; searchPage and searchText record the page and text it was
     * started for, so a repeat request can be skipped.
     */
    private Job pageSearchJob;
    private int searchPage;
    private String searchText;
    private final SearchResultHandler searchHandler = new SearchResultHandler();
    private final SearchCallback searchCallback = new SearchCallback();
    /**
     * Bounds of the last match found; findNext continues from the end and findPrevious from the
     * start, and PdfPage uses the start to pick the current highlight.
     */
    private Location selectionStart;
    private Location selectionEnd;
    /**
     * Set under the document lock when the book opens and read without it by reset, hence
     * volatile.
     */
    private volatile boolean bookOpen;

    private final PageLoader loader;

    public PdfDocument(String filename, String title) {
        if (filename.startsWith("file://")) {
            filename = filename.substring(7);
        }
        _filename = Uri.fromFile(new File(filename)).toString();
        this.title = title;
        loader = new PageLoader(this, 1, 2, this);
    }

    /**
     * Starts a text-box search for the current search text on pageNum and its next and previous
     * pages, skipping any page already marked as having hits pending.
     */
    private void searchNearPages(int pageNum) {
        if (pageSearchJob != null) {
            // The running search already covers this page and text, so it is left alone; otherwise
            // it is aborted and replaced.
            if (searchPage == pageNum && getName().equals(searchText)) {
                return;
            }
            pageSearchJob.abort();
            pageSearchJob = null;
        }
        List<Integer> pages = new LinkedList<Integer>();
        // getContent creates the PdfPage objects as a side effect. With pageNum 0 in a 3-page
        // book, the candidates are pages 0 and 1 only, since there is no page -1.
        if (!((PdfPage) getContent(pageNum)).hasSearchHitsPending()) {
            pages.add(pageNum);
        }
        if (pageNum + 1 < numPages && !((PdfPage) getContent(pageNum + 1)).hasSearchHitsPending()) {
            pages.add(pageNum + 1);
        }
        if (pageNum > 0 && !((PdfPage) getContent(pageNum - 1)).hasSearchHitsPending()) {
            pages.add(pageNum - 1);
        }
        // Every candidate page already has hits pending, so no new job is started and
        // pageSearchJob stays null.
        if (pages.isEmpty()) {
            return;
        }
        PDFEngine engine = PDFEngine.getInstance();
        searchPage = pageNum;
        searchText = getName();
        pageSearchJob = engine.getSearchTextBoxes(pages, searchText, searchCallback);
    }

    /**
     * Wipes the search hits of every page created so far and tells each listener its content
     * changed, so old highlights are redrawn away.
     */
    private void notifyPagesChanged() {
        for (int i = 0; i < numPages; i++) {
            PdfPage page = (PdfPage) getContent(i);
            if (page != null) {
                page.clearSearchHits();
                for (PageListener l : listeners) {
                    l.onContentChanged(page);
                }
            }
        }
    }

    public List<PageEvent> getTilesFor(PageContent page) {
        return tileCache.getTilesFor(page);
    }

    /**
     * Queues a low-priority job that renders the first page so its longer side is size pixels; the
     * bitmap reaches listener from the engine's job thread.
     */
    public void loadThumbnail(BitmapListener listener, int size) {
        ThumbnailJob job = new ThumbnailJob(size, new ThumbnailListener(listener));
        PDFEngine.getInstance().addLowPriorityJob(job);
    }

    /**
     * Wraps a BitmapListener so ThumbnailJob can find it among the job's listeners; a null
     * listener makes delivery a no-op.
     */
    static class ThumbnailListener extends JobCallback {
        BitmapListener listener;

        public ThumbnailListener(BitmapListener listener) {
            this.listener = listener;
        }

        public void deliver(Bitmap thumb) {
            if (listener != null) {
                listener.onBitmapReady(thumb);
            }
        }
    }

    public interface BitmapListener {
        void onBitmapReady(Bitmap bitmap);
    }

    class ThumbnailJob extends Job {
        int size;

        public ThumbnailJob(int size, ThumbnailListener listener) {
            super(listener, 2);
            setFinished(false);
            this.size = size;
        }

        /**
         * Reads the first page's size from the cached page when it is loaded, and otherwise asks
         * the engine after positioning it at location 0.
         */
        @Override
        public void doWork() {
            try {
                PdfPage page = pages.get(0);
                Bitmap thumb;
                float w, h;
                float scale;
                PDFEngine engine = PDFEngine.getInstance();
                if (page == null || !page.isLoaded()) {
                    engine.native_findPageLocation(new Location(0.0), 0);
                    RectD pageSize = engine.native_getPageSize();
                    w = (float) pageSize.getWidth();
                    h = (float) pageSize.getHeight();
                } else {
                    w = page.getWidth();
                    h = page.getHeight();
                }
                // Fits the longer side to size. For example, a 600 by 800 page with size 200 gives
                // scale 0.25 and a 150 by 200 bitmap.
                if (w > h) {
                    scale = (float) size / w;
                } else {
                    scale = (float) size / h;
                }
                int width = (int) (w * scale);
                int height = (int) (h * scale);
                // A page that reports no size would give a zero dimension, so nothing is rendered
                // or delivered.
                if (width > 0 && height > 0) {
                    thumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    engine.native_renderPDFPage(thumb, new Location(0.0), 0, 0, 0, scale);
                    // Only ThumbnailListener instances get the bitmap; any other listener on the
                    // job is passed over.
                    for (JobListener l : listeners) {
                        if (l instanceof ThumbnailListener) {
                            ((ThumbnailListener) l).deliver(thumb);
                        }
                    }
                }
            } catch (Throwable t) {
                // Thumbnail rendering failures are ignored
            }
            // Runs after the catch, so the job is marked finished even when rendering threw.
            setFinished(true);
        }
    }

    /**
     * Completes setPageTitle's open request and moves the document to the LOADED state with
     * pageNum as the starting page.
     */
    class OpenCallback extends JobCallback {
        private final int pageNum;

        public OpenCallback(int pageNum) {
            this.pageNum = pageNum;
        }

        @Override
        public void onResult(Job job) {
            PDFEngine engine = PDFEngine.getInstance();
            numPages = engine.getBookPageCount();
            synchronized (PdfDocument.this) {
                state = DocumentState.LOADED;
                // While the loader's zoom is still unset, only currentPage is recorded; setOffset
                // starts loading once a zoom arrives.
                if (!isScrolling()) {
                    goToPage(pageNum);
                    notifyPageSelected();
                } else {
                    currentPage = pageNum;
                }
                // Set inside the lock together with the state, so reset only sees an open book
                // after loading finished.
                bookOpen = true;
            }
            notifyDocumentSet();
        }

        @Override
        public void onFailure(Job job, Exception e) {
            // The document is marked INVALID and stays unopened, and bookOpen remains false, so
            // reset will not close anything.
            state = DocumentState.INVALID;
            notifyDocumentError(e);
        }

        @Override
        public void onCancelled(Job job) {
        }
    }

    @Override
    public void onPageLoaded(PdfPage page) {
        notifyContentLoaded(page);
    }

    @Override
    public void onPageReady(PdfPage page) {
        notifyContentUpdated(page);
    }

    @Override
    public void onTileRendered(PageEvent event) {
        notifyPageEvent(event);
    }

    public List<PageEvent> getCachedTilesFor(PageContent page) {
        return tileCache.getCachedTilesFor(page);
    }

    /**
     * Receives the engine's link lookup for pageNum. A found link is reported as a PdfLink;
     * otherwise notifyDocumentLoaded is called.
     */
    class LinkCallback extends JobCallback {
        int pageNum;

        public LinkCallback(int pageNum) {
            this.pageNum = pageNum;
        }

        @Override
        public void onResult(Job job) {
            ResultJob lJob = (ResultJob) job;

            LinkInfo result = (LinkInfo) lJob.getResult();
            if (result != null) {
                notifyLinkAction(pageNum, new PdfLink(result));
            } else {
                notifyDocumentLoaded();
            }
        }
    }

    /**
     * Asks the engine for the link at point p on page pageNum at zoom v; the answer arrives later
     * in LinkCallback.
     */
    @Override
    public void drawPage(int pageNum, PointF p, float v) {
        PDFEngine engine = PDFEngine.getInstance();
        engine.getLinkAtPoint(new Location(pageNum), p.x, p.y, v, new LinkCallback(pageNum));
    }

    @Override
    public void setOffset(float scrollZoom, float actualZoom) {
        // Each created page is rescaled before the loader learns the new zoom, so the pages it
        // updates already have their new size.
        for (int i = 0; i < pages.size(); i++) {
            PdfPage p = pages.valueAt(i);
            p.setScale(p.computeScale(scrollZoom, actualZoom));
        }

        synchronized (this) {
            loader.setZoom(scrollZoom, actualZoom);
            if (state == DocumentState.LOADED) {
                // The first zoom after loading with no page yet selected falls back to page 0 and
                // selects it.
                if (currentPage < 0) {
                    currentPage = 0;
                    loader.updatePages(currentPage);
                    notifyPageSelected();
                } else {
                    PdfPage current = (PdfPage) getContent(currentPage);
                    // The current page is reloaded only when it has no tiles, so a zoom change on
                    // a rendered page does not restart loading here.
                    if (current.getTileSet() == null) {
                        loader.updatePages(currentPage);
                    }
                }
            }
        }
    }

    /**
     * Handles the single-match search. A hit becomes the new selection and moves to its page; a
     * miss calls notifyDocumentClosed.
     */
    class SearchResultHandler extends JobCallback {
        @Override
        public void onResult(Job job) {
            SearchJob searchJob = (SearchJob) job;
            SearchResult r = searchJob.getResult();
            if (r.textFound()) {
                // The page is the whole part of the location's double value, e.g. 4.37 gives page
                // 4.
                int numPage = (int) r.getBeginning().asDouble();
                selectionStart = r.getBeginning();
                selectionEnd = r.getEnd();
                notifyPageChanged(numPage);
                PdfPage page = (PdfPage) getContent(numPage);
                // The highlight can only be chosen on a page whose text-box hits have been marked;
                // other pages pick it up later in SearchCallback when a posted match starts at
                // selectionStart.
                if (page.hasSearchHitsPending()) {
                    page.selectHighlight(selectionStart, selectionEnd);
                    for (PageListener l : listeners) {
                        l.onContentInvalidated(page);
                    }
                }
            } else {
                notifyDocumentClosed();
            }
            super.onResult(job);
        }


        @Override
        public void onFailure(Job job, Exception e) {
            super.onFailure(job, e);
        }

        @Override
        public void onCancelled(Job job) {
            super.onCancelled(job);
        }
    }

    /**
     * Receives text-box search events on the engine's side and posts each to the handler, so page
     * hit lists and listeners are touched on that thread only.
     */
    class SearchCallback extends JobCallback implements SearchTextBoxesJob.Listener {

        @Override
        public void onSearchResult(final int pageNum, final String term, final SearchTextBoxes match) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (PdfDocument.this) {
                        // Once cancelJobs has cleared the single-match search, results still in
                        // the queue are dropped.
                        if (searchJob == null) {
                            return;
                        }
                    }
                    PdfPage page = (PdfPage) getContent(pageNum);
                    page.addSearchHit(term, match);
                    for (PageListener l : listeners) {
                        l.onContentChanged(page);
                    }
                    // A hit that begins at the current selection becomes the page's current
                    // highlight.
                    if (match.getStart().equals(selectionStart)) {
                        page.setCurrentHighlight(match);
                        for (PageListener l : listeners) {
                            l.onContentInvalidated(page);
                        }
                    }
                }
            });
        }

        @Override
        public void onPageSearchStart(final int pageNum, final String term) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (PdfDocument.this) {
                        if (searchJob == null) {
                            return;
                        }
                    }
                    PdfPage page = (PdfPage) getContent(pageNum);
                    page.markSearchHits(term);
                }
            });
        }

        @Override
        public void onJobError(Job job, Exception e) {
            super.onJobError(job, e);
            clearSearchJob(job);
        }

        @Override
        public void onJobAborted(Job job) {
            super.onJobAborted(job);
            clearSearchJob(job);
        }

        @Override
        public void onJobFinished(Job job) {
            super.onJobFinished(job);
            clearSearchJob(job);
        }

        /**
         * Clearing is posted so pageSearchJob changes on the handler thread. The identity check
         * keeps an older job's end from clearing a newer job started in between.
         */
        void clearSearchJob(final Job job) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (job == pageSearchJob) {
                        pageSearchJob = null;
                    }
                }
            });
        }
    }

    class TocCallback extends JobCallback {
        @Override
        public void onResult(Job job) {
            notifyDocumentLoading();
        }
    }

    /**
     * Forwards the visible tiles to the tile cache, which renders them and reports through
     * onTileRendered and onTilesComplete.
     */
    @Override
    public void setPages(List<PageTile> pages) {
        tileCache.requestTiles(pages);
    }

    /**
     * Returns the cached page for pageNum, creating and storing one on first use, so one number
     * maps to one PdfPage object.
     */
    @Override
    public PageContent getContent(int pageNum) {
        PdfPage page = pages.get(pageNum);
        if (page == null) {
            page = (PdfPage) createPage(pageNum);
            pages.append(pageNum, page);
        }
        return page;
    }

    protected PageContent createPage(int pageNum) {
        return new PdfPage(this, pageNum);
    }

    /**
     * A non-empty search text refreshes the neighbour search on every call, even when the page
     * does not change; only a real change updates the base state and the loader.
     */
    @Override
    protected void setCurrentPage(int pageNum) {
        String text = getName();
        if (text != null && text.length() > 0) {
            searchNearPages(pageNum);
        }
        if (pageNum == currentPage) {
            return;
        }
        super.setCurrentPage(pageNum);
        loader.updatePages(pageNum);
    }

    /**
     * Opens the book with the given password. The assert requires an unopened document, and the
     * result arrives in OpenCallback.
     */
    @Override
    public void setPageTitle(int pageNum, String passwd) {
        assert getState() == DocumentState.NOT_LOADED;
        PDFEngine engine = PDFEngine.getInstance();
        engine.openBook(_filename, passwd, new OpenCallback(pageNum));
    }

    public TOCItem[] getTOC() {
        PDFEngine engine = PDFEngine.getInstance();
        return engine.getBookToc();
    }

    public String getTitle() {
        return title;
    }

    /**
     * A different expression clears the previous search and its highlights first. A new search
     * starts only when none is running or the last one finished, so repeated calls during a search
     * are ignored.
     */
    public void findNext(final String expr, int pageNum) {
        if (!expr.equals(getName())) {
            clearSearch();
        }
        synchronized (this) {
            if (searchJob == null || searchJob.isFinished()) {
                setName(expr);
                PDFEngine engine = PDFEngine.getInstance();
                // With no selection yet, or one that ends on another page, both bounds restart at
                // the beginning of pageNum. For example, a match ending on page 3 followed by a
                // call for page 5 searches from the start of page 5.
                if (selectionStart == null || (int) selectionEnd.asDouble() != pageNum) {
                    selectionStart = new Location(pageNum);
                    selectionEnd = new Location(pageNum);
                }
                // Searches from the end of the current selection so the same match is not found
                // again.
                searchJob = engine.findSingleText(selectionEnd, selectionEnd, 24, expr, searchHandler);
            }
        }
    }

    public void findPrevious(final String expr, int pageNum) {
        if (!expr.equals(getName())) {
            clearSearch();
        }
        synchronized (this) {
            if (searchJob == null || searchJob.isFinished()) {
                setName(expr);
                PDFEngine engine = PDFEngine.getInstance();
                if (selectionStart == null || (int) selectionStart.asDouble() != pageNum) {
                    selectionStart = new Location(pageNum);
                    selectionEnd = new Location(pageNum);
                }
                // Searches from the start of the current selection.
                searchJob = engine.findSingleText(selectionStart, selectionStart, 26, expr, searchHandler);
            }
        }
    }

    /**
     * Does nothing unless a book is open. The engine close is awaited before the base state,
     * loader and tiles are released, so no engine work for the old book overlaps the cleanup.
     */
    @Override
    public void reset() {
        if (bookOpen) {
            PDFEngine engine = PDFEngine.getInstance();
            SyncCallback job = new SyncCallback();
            engine.closeBook(job);
            job.await();
            super.reset();
            loader.recycle();
            tileCache.recycleAll();
            bookOpen = false;
        }
    }

    @Override
    public void refresh() {
        // Reloads around the current page through the loader.
        loader.setCurrentPage(currentPage);
    }

    /**
     * True while the loader has no zoom yet, which OpenCallback uses to defer page selection.
     */
    public boolean isScrolling() {
        return loader.isZoomUnset();
    }

    @Override
    public void onTilesComplete() {
        notifyRedrawNeeded();
    }

    public float getTileZoom() {
        return tileCache.getCurrentScale();
    }

    /**
     * The tile cache object itself; PdfPage locks on it while reading tiles that are still being
     * rendered.
     */
    public Object getTileCacheLock() {
        return tileCache;
    }

    public boolean isTileCacheBusy() {
        return !tileCache.isIdle();
    }

    public void loadTableOfContents() {
        PDFEngine engine = PDFEngine.getInstance();
        engine.loadTOC(new TocCallback());
    }

    /**
     * Clears the search text and aborts both search jobs. searchJob is nulled under the document
     * lock because posted search results test it under that lock.
     */
    public void cancelJobs() {
        setName(null);
        if (searchJob != null) {
            searchJob.abort();
            synchronized (this) {
                searchJob = null;
            }
        }
        if (pageSearchJob != null) {
            pageSearchJob.abort();
            pageSearchJob = null;
        }
    }

    /**
     * Also drops the selection and each page's hits and notifies listeners, so nothing remains
     * highlighted.
     */
    public void clearSearch() {
        cancelJobs();
        selectionStart = null;
        selectionEnd = null;
        notifyPagesChanged();
    }

    public Location getSelectionStart() {
        return selectionStart;
    }

    public Annot createAnnot(SparseArray<Object> params) {
        return PDFEngine.getInstance().native_createAnnot(params);
    }

    public void deleteAnnot(Annot annot) {
        PDFEngine.getInstance().native_deleteAnnot(annot);
    }

    /**
     * The annotation under a point of a page, in page units; null where there is none.
     */
    public Annot hitTestForAnnot(float x, float y, int pageNum) {
        return PDFEngine.getInstance().native_hitTestForAnnot(x, y, pageNum);
    }

    public SparseArray<Object> getAnnotParams(Annot annot) {
        return PDFEngine.getInstance().native_getAnnotParams(annot);
    }

    /**
     * Returns a new array holding only paramId, empty when the annotation lacks it; the full
     * parameter set is fetched on each call.
     */
    public SparseArray<Object> getAnnotParam(Annot annot, int paramId) {
        SparseArray<Object> params = new SparseArray<Object>();
        Object value = getAnnotParams(annot).get(paramId);
        if (value != null) {
            params.put(paramId, value);
        }
        return params;
    }

    public void setAnnotParams(Annot annot, SparseArray<Object> params) {
        PDFEngine.getInstance().native_setAnnotParams(annot, params);
    }
}
