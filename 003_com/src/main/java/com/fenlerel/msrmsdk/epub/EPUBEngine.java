/*
 * Drives an EPUB reading engine on top of the native calls inherited from AdobeEngineBase. It
 * opens a book, applies a layout spec (page size, margins, text settings) to the CSS generator and
 * the native engine, and turns page lookups, selection and pagination requests into jobs on the
 * job manager. Blocking variants queue a job and wait on a BlockingJobListener. The current
 * LayoutSpec and the single pagination job are shared state guarded by the engine's monitor. A
 * settings change swaps the spec, drops the pagination job, empties the page-location cache and
 * repaginates. Selecting text suspends pagination and the jobs given to suspendJobs(16), and
 * clearing the selection resumes them.
 */
package com.fenlerel.msrmsdk.epub;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;

import com.fenlerel.msrmsdk.AdobeEngineBase;
import com.fenlerel.msrmsdk.BlockingJobListener;
import com.fenlerel.msrmsdk.ClipCache;
import com.fenlerel.msrmsdk.DebugLog;
import com.fenlerel.msrmsdk.Location;
import com.fenlerel.msrmsdk.MSRMSDKException;
import com.fenlerel.msrmsdk.PaginationListener;
import com.fenlerel.msrmsdk.Rect;
import com.fenlerel.msrmsdk.RelativeLocation;
import com.fenlerel.msrmsdk.Selection;
import com.fenlerel.msrmsdk.epub.css.FontFamily;
import com.fenlerel.msrmsdk.epub.css.UserStyleAssets;
import com.fenlerel.msrmsdk.epub.layout.Layout;
import com.fenlerel.msrmsdk.epub.layout.LayoutPagination;
import com.fenlerel.msrmsdk.epub.layout.LayoutRegistry;
import com.fenlerel.msrmsdk.epub.layout.LayoutSpec;
import com.fenlerel.msrmsdk.epub.layout.LayoutType;
import com.fenlerel.msrmsdk.epub.layout.Margins;
import com.fenlerel.msrmsdk.epub.layout.PageMetrics;
import com.fenlerel.msrmsdk.epub.layout.TextSettings;
import com.fenlerel.msrmsdk.jobs.Job;
import com.fenlerel.msrmsdk.jobs.JobListener;
import com.fenlerel.msrmsdk.jobs.ResultJob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EPUBEngine extends AdobeEngineBase<EPUBBook> {
    private static final String LOG_TAG = EPUBEngine.class.getCanonicalName();
    private final UserStyleAssets cssManager;
    private final LayoutRegistry layoutRegistry;
    private LayoutSpec layoutSettings;
    private PaginationJob paginationJob;
    /**
     * Memo of (source location, page offset) to target location, filled by calculateLocation and
     * emptied whenever layout settings change, because page boundaries move.
     */
    private final LocationCache locationCache = new LocationCache(30);

    /**
     * Used by _normalizeLocation only when the book has no finished pagination, to turn a relative
     * location into an absolute page location.
     */
    private interface LocationResolver {
        Location resolve(RelativeLocation relLocation);
    }

    /**
     * Extra font families are registered with the user style sheet before the first LayoutSpec is
     * built from the registry defaults. That spec is then pushed into the style sheet so the CSS
     * generator starts in step with layoutSettings. additionalFonts may be null.
     */
    protected EPUBEngine(UserStyleAssets cssManager, LayoutRegistry layoutRegistry, LayoutType layoutType, FontFamily[] additionalFonts, String fontsPath, String defaultLanguage) {
        super(cssManager, fontsPath, defaultLanguage);
        assert layoutRegistry != null;
        assert layoutType != null;
        this.cssManager = cssManager;
        if (additionalFonts != null) {
            for (FontFamily ff : additionalFonts) {
                this.cssManager.getUserStyleSheet().addFontFamily(ff);
            }
        }
        this.layoutRegistry = layoutRegistry;
        this.layoutSettings = new LayoutSpec(layoutRegistry, layoutType);
        this.cssManager.getUserStyleSheet().updateLayoutSettings(this.layoutSettings);
    }

    /**
     * Returns the live spec reference. updateLayoutSettings replaces the field with another object
     * instead of changing this one.
     */
    public LayoutSpec getCurrentLayoutSettings() {
        return this.layoutSettings;
    }

    public synchronized LayoutType getCurrentLayoutType() {
        return this.layoutSettings.layoutType;
    }

    /**
     * Blocking form: queues a LocationCalculationJob and waits on the calling thread. A failure is
     * rethrown by throwIfFailed, so the result is read only after success.
     */
    public Location findPageLocation(Location location, int relLocOffset) throws Exception {
        BlockingJobListener completion = new BlockingJobListener();
        ResultJob<Location> job = findPageLocation(location, relLocOffset, completion);
        completion.await();
        completion.throwIfFailed();
        return job.getResult();
    }

    /**
     * Turns a relative location into one with offset 0. Offset 0 returns the argument itself.
     * Otherwise normalizeLocation is tried first, and a blocking job only if it yields nothing.
     * Returns null when that job fails. Example: (L, offset 2, sub-offset 5) becomes (the page two
     * after L, 0, 5).
     */
    public RelativeLocation findPageLocation(RelativeLocation location) {
        LocationCalculationJob job;
        if (location.getOffset() == 0) {
            return location;
        }
        RelativeLocation normalized = normalizeLocation(location);
        if (normalized != null) {
            return normalized;
        }
        // Reached when normalization found nothing, e.g. the target index fell outside the
        // paginated list or the resolver returned an invalid location.
        BlockingJobListener completion = new BlockingJobListener();
        job = findPageLocation(location, location.getOffset(), completion);
        completion.await();
        if (!completion.isSuccessful()) {
            return null;
        }
        // The page offset is consumed into the resolved location; the sub-offset carries over
        // unchanged.
        return new RelativeLocation(job.getResult(), 0, location.getSubOffset());
    }

    /**
     * Asynchronous core of every page lookup here. offset counts pages: findNextPageLocation
     * passes 1 and findPrevPageLocation passes -1. The job goes on the priority queue, while
     * paginateBook uses the low-priority queue.
     */
    public LocationCalculationJob findPageLocation(Location startLocation, int offset, JobListener listener) {
        assert startLocation != null;
        LocationCalculationJob job = new LocationCalculationJob(this, startLocation, offset, listener);
        addPriorityJob(job);
        return job;
    }

    public ResultJob<Location> findNextPageLocation(Location startLocation, JobListener listener) {
        return findPageLocation(startLocation, 1, listener);
    }

    public ResultJob<Location> findPrevPageLocation(Location startLocation, JobListener listener) {
        return findPageLocation(startLocation, -1, listener);
    }

    /**
     * Waits until the close job reports back. Unlike the blocking findPageLocation, it does not
     * rethrow a failure.
     */
    public void closeBook() {
        BlockingJobListener c = new BlockingJobListener();
        closeBook(c);
        c.await();
    }

    /**
     * The layout is looked up under the monitor, but its pagination is read outside it, keyed by
     * the current text settings and margins. Returns null while no layout exists for the current
     * type.
     */
    public LayoutPagination getBookPagination() {
        Layout layout;
        synchronized (this) {
            checkBook();
            layout = this.currentBook.getLayout(this.layoutSettings.layoutType);
        }
        if (layout != null) {
            return layout.getPagination(this.layoutSettings._textSettings, this.layoutSettings._margins);
        }
        return null;
    }

    public boolean hasLayout(LayoutType layout) {
        return this.layoutRegistry.hasLayout(layout);
    }

    /**
     * These delegate to the registry that this engine passes to every LayoutSpec it builds.
     */
    public PageMetrics putLayout(PageMetrics metrics, LayoutType layout) {
        return this.layoutRegistry.putLayout(metrics, layout);
    }

    public PageMetrics removeLayout(LayoutType layout) {
        return this.layoutRegistry.removeLayout(layout);
    }

    /**
     * Applies a new spec in this order: CSS generator; native background colour and font size,
     * each only if it differs from the current spec; then a native reload if background, font
     * colour, font name, line spacing or alignment changed. Comparisons use layoutSettings before
     * it is replaced, so the old values remain available for rollback. On MSRMSDKException the CSS
     * and any native values already pushed are restored, the exception is rethrown, and
     * layoutSettings is left as it was.
     */
    protected void updateLayoutSettings(LayoutSpec settings) throws MSRMSDKException {
        updateCSSGenerator(settings);
        // Record which native setters ran so the rollback reverts only those.
        boolean bgChanged = false;
        boolean fontSizeChanged = false;
        try {
            int bgColor = settings._textSettings.getBackgroundColor();
            int oldBgColor = this.layoutSettings._textSettings.getBackgroundColor();
            if (bgColor != oldBgColor) {
                bgChanged = true;
            }
            if (bgChanged) {
                native_setBackgroundColor(settings._textSettings.getBackgroundColor());
            }
            int fontSize = settings._textSettings.getFontSize();
            int oldFontSize = this.layoutSettings._textSettings.getFontSize();
            if (fontSize != oldFontSize) {
                fontSizeChanged = true;
            }
            if (fontSizeChanged) {
                native_setFontSize(settings._textSettings.getFontSize());
            }
            boolean reloadDocument = false;
            // Font size is not part of this test: a size-only change goes through
            // native_setFontSize without a document reload.
            if (!(settings._textSettings.getBackgroundColor() == this.layoutSettings._textSettings.getBackgroundColor() && settings._textSettings.getFontColor() == this.layoutSettings._textSettings.getFontColor() && settings._textSettings.getFontName() == this.layoutSettings._textSettings.getFontName() && settings._textSettings.getLineSpacing() == this.layoutSettings._textSettings.getLineSpacing() && settings._textSettings.getTextAlignment() == this.layoutSettings._textSettings.getTextAlignment())) {
                reloadDocument = true;
            }
            // With no open book there is nothing to reload. Otherwise any selection is cleared,
            // since it was laid out under the old settings.
            if (this.currentBook != null) {
                if (reloadDocument) {
                    native_reloadDocument();
                }
                clearSelection();
            }
        } catch (MSRMSDKException ex) {
            // restore the previous settings in the CSS generator and the native engine
            updateCSSGenerator(this.layoutSettings);
            if (bgChanged) {
                native_setBackgroundColor(this.layoutSettings._textSettings.getBackgroundColor());
            }
            if (fontSizeChanged) {
                native_setFontSize(this.layoutSettings._textSettings.getFontSize());
            }
            throw ex;
        }
        // The spec swap and the pagination-job reset happen together under the monitor, so
        // paginateBook never pairs the new spec with the old job. A new paginateBook call is
        // allowed afterwards.
        synchronized (this) {
            this.layoutSettings = settings;
            this.paginationJob = null;
        }
        // Cached page offsets belong to the old layout and would point to the wrong pages.
        this.locationCache.clear();
        updateBookLayout();
    }

    /**
     * Switches the layout type but carries over the current margins and text settings, overriding
     * the defaults the new spec took from the registry.
     */
    public Job changeLayout(LayoutType layout, JobListener listener) {
        LayoutSpec spec = new LayoutSpec(this.layoutRegistry, layout);
        spec._margins = this.layoutSettings._margins;
        spec._textSettings = this.layoutSettings._textSettings;
        return changeLayout(spec, listener);
    }

    public Job changeLayout(LayoutSpec layout, JobListener listener) {
        SetupLayoutJob job = new SetupLayoutJob(this, layout, listener);
        addPriorityJob(job, 4);
        return job;
    }

    /**
     * The spec is built inside createLayoutSettings rather than at queue time. Only the text
     * settings are replaced; size and margins come from the copied current spec.
     */
    public Job changeTextSettings(final TextSettings settings, JobListener listener) {
        LayoutUpdateJob job = new LayoutUpdateJob(this, listener) {
            @Override
            public LayoutSpec createLayoutSettings() {
                LayoutSpec spec = new LayoutSpec(EPUBEngine.this.layoutSettings);
                spec._textSettings = settings;
                return spec;
            }
        };
        addPriorityJob(job);
        return job;
    }

    /**
     * With no selection, returns an empty ClipCache and resumes nothing. Otherwise it clears the
     * selection natively and repaints only the invalid rectangle, on the page of the previous
     * selection. It then resumes the jobs suspended by selectWordAtPoint or selectRange. A null
     * bitmap skips the repaint, and the repaint locks the bitmap.
     */
    public ClipCache clearSelection(Bitmap bitmap) {
        Selection previousSelection = native_getLastSelection();
        if (previousSelection != null) {
            Selection selection = native_clearSelection();
            Rect invalRect = native_getInvalidRect();
            if (invalRect != null && bitmap != null) {
                synchronized (bitmap) {
                    native_renderPage(bitmap, previousSelection.getPageLocation(), 0, invalRect);
                }
            }
            this.jobManager.resumeJobs(16);
            this.jobManager.resumeJob(this.paginationJob);
            return new ClipCache(selection, invalRect);
        }
        return new ClipCache();
    }

    /**
     * Clears without repainting and resumes the suspended jobs even if nothing was selected. It is
     * called from the layout-change paths, whose reload or new layout replaces the page anyway.
     */
    public void clearSelection() {
        native_clearSelection();
        this.jobManager.resumeJobs(16);
        this.jobManager.resumeJob(this.paginationJob);
    }

    /**
     * Runs clearSelection(bitmap) as a job and hands the ClipCache to listener.
     */
    public ResultJob<ClipCache> clearSelection(final Bitmap bitmap, JobListener listener) {
        ResultJob<ClipCache> job = new ResultJob<ClipCache>(listener, 8) {
            public ClipCache runClearSelection() {
                return EPUBEngine.this.clearSelection(bitmap);
            }

            @Override
            public ClipCache compute() {
                return runClearSelection();
            }
        };
        addPriorityJob(job, 8);
        return job;
    }

    /**
     * Selects the word under (x, y) on the page at location and repaints the changed rectangle
     * into bitmap. If a word was selected, it suspends pagination and the suspendJobs(16) set
     * until a clearSelection resumes them. bitmap must be non-null whenever an invalid rectangle
     * is reported, because synchronizing on null throws.
     */
    public ClipCache selectWordAtPoint(Location location, Bitmap bitmap, int x, int y) {
        if (DebugLog.isEnabled()) {
            DebugLog.log("Selection location = " + location);
        }
        Selection sel = native_selectWordAtPoint(location, x, y);
        Rect invalRect = native_getInvalidRect();
        if (invalRect != null) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("Rendering invalid area : " + invalRect.getLeft() + ", " + invalRect.getTop() + ", " + invalRect.getRight() + ", " + invalRect.getBottom());
            }
            synchronized (bitmap) {
                native_renderPage(bitmap, location, 0, invalRect);
            }
        }
        if (sel != null) {
            this.jobManager.suspendJob(this.paginationJob);
            this.jobManager.suspendJobs(16);
        }
        return new ClipCache(sel, invalRect);
    }

    /**
     * A null result means nothing is selected, the same test used by clearSelection(bitmap) and
     * moveSelection.
     */
    public ResultJob<Selection> getCurrentSelection(JobListener listener) {
        ResultJob<Selection> job = new ResultJob<Selection>(listener, 12) {
            public Selection runGetSelection() {
                return EPUBEngine.this.native_getLastSelection();
            }

            @Override
            public Selection compute() {
                return runGetSelection();
            }
        };
        addPriorityJob(job);
        return job;
    }

    /**
     * Job wrapper so word selection runs through the job manager like the other selection calls.
     */
    public ResultJob<ClipCache> selectWordAtPoint(final Location location, final Bitmap bitmap, final int x, final int y, JobListener listener) {
        ResultJob<ClipCache> job = new ResultJob<ClipCache>(listener, 12) {
            public ClipCache runSelectWord() {
                return EPUBEngine.this.selectWordAtPoint(location, bitmap, x, y);
            }

            @Override
            public ClipCache compute() {
                return runSelectWord();
            }
        };
        addPriorityJob(job);
        return job;
    }

    /**
     * A null native selection fails the job with MSRMSDKException(15) instead of returning an
     * empty ClipCache. The repaint uses the selection's own page. Background jobs are suspended
     * here every time, since a selection exists by this point.
     */
    public ResultJob<ClipCache> selectRange(final Location start, final Location end, final Bitmap bitmap, JobListener listener) {
        ResultJob<ClipCache> job = new ResultJob<ClipCache>(listener, 12) {
            public ClipCache runSelectRange() throws MSRMSDKException {
                Selection sel = EPUBEngine.this.native_selectRange(start, end);
                if (sel == null) {
                    throw new MSRMSDKException(15);
                }
                Rect invalRect = EPUBEngine.this.native_getInvalidRect();
                if (invalRect != null) {
                    synchronized (bitmap) {
                        EPUBEngine.this.native_renderPage(bitmap, sel.getPageLocation(), 0, invalRect);
                    }
                }
                EPUBEngine.this.jobManager.suspendJob(EPUBEngine.this.paginationJob);
                EPUBEngine.this.jobManager.suspendJobs(16);
                return new ClipCache(sel, invalRect);
            }

            @Override
            public ClipCache compute() throws MSRMSDKException {
                return runSelectRange();
            }
        };
        addPriorityJob(job);
        return job;
    }

    /**
     * Moves one end of the existing selection to (x, y): the left end when isLeft is true, else
     * the right end. Throws MSRMSDKException(14) when nothing is selected, before any native move.
     * Repaints the invalid rectangle on the page of the resulting selection.
     */
    public ClipCache moveSelection(Bitmap bitmap, int x, int y, boolean isLeft) throws MSRMSDKException {
        if (native_getLastSelection() == null) {
            throw new MSRMSDKException(14);
        }
        Selection sel;
        if (isLeft) {
            sel = native_moveSelectionLeftEndTo(x, y);
        } else {
            sel = native_moveSelectionRightEndTo(x, y);
        }
        Rect invalRect = native_getInvalidRect();
        if (invalRect != null) {
            synchronized (bitmap) {
                native_renderPage(bitmap, sel.getPageLocation(), 0, invalRect);
            }
        }
        return new ClipCache(sel, invalRect);
    }

    /**
     * Job for dragging the left end; an exception from moveSelection becomes the job's failure.
     */
    public ResultJob<ClipCache> moveSelectionLeftEndTo(final Bitmap bitmap, final int x, final int y, JobListener listener) {
        ResultJob<ClipCache> job = new ResultJob<ClipCache>(listener, 12) {
            public ClipCache runMoveLeft() throws MSRMSDKException {
                return EPUBEngine.this.moveSelection(bitmap, x, y, true);
            }

            @Override
            public ClipCache compute() throws MSRMSDKException {
                return runMoveLeft();
            }
        };
        addPriorityJob(job);
        return job;
    }

    public ResultJob<ClipCache> moveSelectionRightEndTo(final Bitmap bitmap, final int x, final int y, JobListener listener) {
        ResultJob<ClipCache> job = new ResultJob<ClipCache>(listener, 12) {
            public ClipCache runMoveRight() throws MSRMSDKException {
                return EPUBEngine.this.moveSelection(bitmap, x, y, false);
            }

            @Override
            public ClipCache compute() throws MSRMSDKException {
                return runMoveRight();
            }
        };
        addPriorityJob(job);
        return job;
    }

    /**
     * The EPUBBook is built and opened, with a null URL, when the job executes, not at call time.
     * bookId must be non-null because it is unboxed. Queued with 31, unlike the calls here that
     * use the default priority.
     */
    public Job openBook(final String bookPath, final Integer bookId, JobListener listener) {
        Job job = new Job(listener, 2) {
            @Override
            public void execute() {
                EPUBBook book = new EPUBBook();
                book.e(bookPath);
                book.h((long) bookId.intValue());
                EPUBEngine.this.doOpenBook(book, null);
            }
        };
        addPriorityJob(job, 31);
        return job;
    }

    /**
     * After the base class opens the book, it is initialized, and the engine's own TOC is used
     * only when the book supplied none.
     */
    @Override
    protected void doOpenBook(EPUBBook book, String url) {
        super.doOpenBook(book, url);
        this.currentBook.initialize();
        if (this.currentBook.getTOC() == null) {
            this.currentBook.setTOC(getTOC());
        }
    }

    /**
     * Resets the spec to registry defaults for the given type, discarding current margins and text
     * settings, and syncs the CSS generator. Unlike updateLayoutSettings, it touches neither the
     * native engine, the location cache nor the pagination job.
     */
    protected synchronized void setupLayoutDimensions(LayoutType layout) {
        assert layout != null;
        this.layoutSettings = new LayoutSpec(this.layoutRegistry, layout);
        this.cssManager.getUserStyleSheet().updateLayoutSettings(this.layoutSettings);
    }

    /**
     * Native setup and recording of the start and end locations share one lock, so the
     * synchronized readers below never see a layout without its locations. Requires an open book.
     */
    @Override
    protected void doSetupLayout() {
        assert this.layoutSettings.layoutType != null;
        synchronized (this) {
            native_setupLayout(this.layoutSettings);
            this.currentBook.loadLayout(this.layoutSettings, native_getStartLocationL());
            this.currentBook.setEndLocation(native_getEndLocationL());
        }
    }

    /**
     * Start location stored per layout type by doSetupLayout.
     */
    public synchronized Location getBookStartLocation() {
        Location loadedLocation;
        checkBook();
        loadedLocation = this.currentBook.getLayoutLocation(this.layoutSettings.layoutType);
        return loadedLocation;
    }

    public synchronized Location getBookEndLocation() {
        Location endLocation;
        checkBook();
        endLocation = this.currentBook.getEndLocation();
        return endLocation;
    }

    /**
     * On first use of a layout type, a Layout is obtained and registered with the book. Otherwise
     * the existing one is repaginated for the current text settings and margins. Either way
     * pagination is anchored at the native start location.
     */
    protected void updateBookLayout() {
        synchronized (this) {
            checkBook();
            Layout layout = this.currentBook.getLayout(this.layoutSettings.layoutType);
            if (layout == null) {
                layout = Layout.obtain(this.currentBook.getId(), this.layoutSettings.layoutType, this.layoutSettings.size);
                this.currentBook.putLayout(layout, this.layoutSettings.layoutType, this.layoutSettings._textSettings, this.layoutSettings._margins, native_getStartLocationL());
            } else {
                this.currentBook.paginate(layout, this.layoutSettings._textSettings, this.layoutSettings._margins, native_getStartLocationL());
            }
        }
    }

    public synchronized PageMetrics getPageDimensions() {
        return this.layoutSettings.size;
    }

    public synchronized Margins getPageMargins() {
        return this.layoutSettings._margins;
    }

    public synchronized TextSettings getTextSettings() {
        return this.layoutSettings._textSettings;
    }

    private synchronized Layout getBookLayout(LayoutType layoutType) {
        return this.currentBook == null ? null : this.currentBook.getLayout(layoutType);
    }

    /**
     * Allows one pagination job at a time. Returns null if one is already recorded or no book is
     * open. The field is set under the monitor before the job is queued, so a concurrent call sees
     * it. It stays set until updateLayoutSettings resets it. The job captures the current book and
     * spec.
     */
    public PaginationJob paginateBook(PaginationListener listener) {
        PaginationJob job;
        synchronized (this) {
            if (this.paginationJob != null) {
                Log.w(LOG_TAG, "Pagination already started");
                return null;
            } else if (this.currentBook == null) {
                Log.w(LOG_TAG, "Book is closed. Pagination is not started");
                return null;
            } else {
                job = new PaginationJob(this, this.currentBook, this.layoutSettings, listener);
                this.paginationJob = job;
            }
        }
        addLowPriorityJob(job);
        return job;
    }

    /**
     * Returns null for a missing layout, for pagination that is not finished, or for an index at
     * or past the end of the page-start list.
     */
    public Location getLocationByIndex(int locationIndex) {
        Layout layout = getBookLayout(this.layoutSettings.layoutType);
        if (layout == null) {
            return null;
        }
        LayoutPagination pagination = layout.getPagination(this.layoutSettings._textSettings, this.layoutSettings._margins);
        if (pagination.isPaginated() && locationIndex < pagination.getLocations().size()) {
            return pagination.getLocations().get(locationIndex);
        }
        return null;
    }

    /**
     * Returns -1 when there is no layout or no finished pagination. The search relies on the page
     * locations being sorted by asDouble.
     */
    public int getLocationIndex(Location location) {
        Layout layout = getBookLayout(this.layoutSettings.layoutType);
        if (layout == null) {
            return -1;
        }
        LayoutPagination pagination = layout.getPagination(this.layoutSettings._textSettings, this.layoutSettings._margins);
        if (!pagination.isPaginated()) {
            return -1;
        }
        // page locations are ordered by their numeric position
        int index = Collections.binarySearch(pagination.getLocations(), location, new Comparator<Location>() {
            @Override
            public int compare(Location first, Location second) {
                return Double.compare(first.asDouble(), second.asDouble());
            }
        });
        // A location between page starts maps to the index of the next page start. Example: with
        // starts [0.0, 0.5] and a location at 0.3, binarySearch returns -2, so -2 + 1 = -1 and the
        // result is 1.
        if (index < 0) {
            return Math.abs(index + 1);
        }
        return index;
    }

    /**
     * When paginated, steps offset pages along the page list from the location's index. Returns
     * null if the location is not in the list or the step leaves it, e.g. index 3 with offset -5.
     * Without pagination the resolver decides, and its result is kept only if valid. Any result
     * has offset 0 and the original sub-offset.
     */
    private RelativeLocation _normalizeLocation(RelativeLocation location, LocationResolver resolver) {
        LayoutPagination pagination = getBookPagination();
        if (pagination != null && pagination.isPaginated()) {
            int locationIndex = pagination.getLocationIndex(location);
            if (locationIndex != -1) {
                ArrayList<Location> locations = pagination.getLocations();
                int newLocationIndex = locationIndex + location.getOffset();
                if (newLocationIndex >= 0 && newLocationIndex < locations.size()) {
                    return new RelativeLocation(locations.get(newLocationIndex), 0, location.getSubOffset());
                }
            }
        } else {
            Location l = resolver.resolve(location);
            if (l != null && l.isValidLocation()) {
                return new RelativeLocation(l, 0, location.getSubOffset());
            }
        }
        return null;
    }

    /**
     * This resolver calls calculateLocation on the current thread, using the cache and the native
     * lookup without queuing a job.
     */
    public RelativeLocation native_normalizeLocation(RelativeLocation location) {
        return _normalizeLocation(location, new LocationResolver() {
            @Override
            public Location resolve(RelativeLocation location) {
                Location l = null;
                try {
                    l = EPUBEngine.this.calculateLocation(location, location.getOffset());
                } catch (Exception e) {
                    // an unresolvable location yields null
                }
                return l;
            }
        });
    }

    /**
     * This resolver goes through a queued LocationCalculationJob and blocks on it. Any exception,
     * including a failed job, becomes null.
     */
    public RelativeLocation normalizeLocation(RelativeLocation location) {
        return _normalizeLocation(location, new LocationResolver() {
            @Override
            public Location resolve(RelativeLocation location) {
                Location l = null;
                try {
                    l = EPUBEngine.this.findPageLocation(location, location.getOffset());
                } catch (Exception e) {
                    // an unresolvable location yields null
                }
                return l;
            }
        });
    }

    /**
     * Updates the user style sheet only; the native engine must be updated separately through
     * native_setupLayout or a reload.
     */
    public void updateCSSGenerator(LayoutSpec settings) {
        this.cssManager.getUserStyleSheet().updateLayoutSettings(settings);
    }

    public void addCachedRelativeLocation(Location location, int relLocOffset, Location target) {
        this.locationCache.putLocation(location, relLocOffset, target);
    }

    public Location getCachedRelativeLocation(Location source, int offset) {
        return this.locationCache.getCachedLocation(source, offset);
    }

    /**
     * Checks the cache first, then the native lookup; a successful native result is cached under
     * (location, offset). Error codes 6 and 16 return Location.INVALID without caching, so a later
     * call asks the native side again. Other errors propagate.
     */
    public Location calculateLocation(Location location, int offset) throws MSRMSDKException {
        Location target = getCachedRelativeLocation(location, offset);
        if (target != null) {
            return target;
        }
        try {
            target = native_findPageLocation(location, offset);
            // direction check of the native result; a mismatch is not acted upon
            if (offset < 0 && target.asDouble() >= location.asDouble() || offset <= 0
                    || target.asDouble() <= location.asDouble()) {
            }
            addCachedRelativeLocation(location, offset, target);
            return target;
        } catch (MSRMSDKException ex) {
            if (ex.getErrorCode() == 6) {
                return Location.INVALID;
            }
            if (ex.getErrorCode() == 16) {
                return Location.INVALID;
            }
            throw ex;
        }
    }

    /**
     * Widens a range to page boundaries. The start becomes the page start at location's index. The
     * end becomes the page start after location2's page. Example: with starts [a, b, c], location2
     * = b gives end c, while location2 = c keeps c. Without pagination, or when getLocationIndex
     * reports -1, the given locations are kept.
     */
    public Pair<Location, Location> getPageBorders(Location location, Location location2) {
        LayoutPagination pagination = getBookPagination();
        if (pagination != null && pagination.isPaginated()) {
            int index = pagination.getLocationIndex(location);
            ArrayList<Location> locations = pagination.getLocations();
            Location pageStart = index != -1 ? locations.get(index) : location;
            index = pagination.getLocationIndex(location2);
            Location pageEnd = location2;
            if (index != -1 && index + 1 < locations.size()) {
                pageEnd = locations.get(index + 1);
            }
            return new Pair<>(pageStart, pageEnd);
        }
        return new Pair<>(location, location2);
    }
}
