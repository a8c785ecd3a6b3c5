package com.fenlerel.office.word.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Pair;

import com.fenlerel.office.recentFiles.ThumbnailTarget;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.WordTouchController2;
import com.fenlerel.office.util.OffsetPoint;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.implementation.TablePropertiesHolder;
import com.fenlerel.office.word.documentModel.DocumentHost;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.TextChangeListener;
import com.fenlerel.office.word.documentModel.TextLayout;
import com.fenlerel.office.word.BackgroundTextScanner;
import com.fenlerel.office.word.convert.doc.escher.document.DocPredefinedShapeConverter;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.implementation.ImageFile;
import com.fenlerel.office.word.documentModel.implementation.DocumentModelImpl;
import com.fenlerel.office.word.documentModel.implementation.FlaggedListIterator;
import com.fenlerel.office.word.documentModel.implementation.RangesTree;
import com.fenlerel.office.word.documentModel.implementation.TextDocument;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.RunPropertiesResolver;
import com.fenlerel.office.word.documentModel.properties.SingleElementProperties;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;
import com.fenlerel.office.word.documentModel.properties.SingleElementProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.DrawingProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.ShapeStyleProperties;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.properties.TableStylePropertyResolver;
import com.fenlerel.office.word.store.DocumentOpener;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.BoxMaster.BoxMasterLayout;
import com.fenlerel.office.word.view.BoxMaster.BoxSelection;
import com.fenlerel.office.word.view.BoxMaster.BoxValueMap;
import com.fenlerel.office.word.view.BoxMaster.DocumentBoxMaster;
import com.fenlerel.office.word.view.BoxMaster.DocumentBoxesModel;
import com.fenlerel.office.word.view.BoxMaster.Drawer;
import com.fenlerel.office.word.view.BoxMaster.LayoutState;
import com.fenlerel.office.word.view.BoxMaster.TableLayoutBase;
import com.fenlerel.office.word.view.canvas.RenderContext;
import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.layout.NodeIterator;
import com.fenlerel.office.word.view.layout.TableCell;
import com.fenlerel.office.word.view.layout.TableLayout;
import com.fenlerel.office.word.view.layout.SimpleLayoutNode;
import com.fenlerel.search.IncrementalSearch;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of the document views (page view and flow view): it holds the document and its layout, the
 * cursor and selection, the scroll position and the zoom, and maps between screen and document
 * coordinates. Subclasses place the laid out text (pages or one flowing column) and draw it.
 *
 * Coordinates: model (document) pixels at zoom 1; the screen position is (model - scroll) * zoom.
 */
public abstract class View implements TextChangeListener, TextLayout
{
    /**
     * The span properties a field keeps when its anchor takes the field style: the marks of the
     * objects the anchor may hold (pictures, equations, note references, symbols).
     */
    public static final int[] FIELD_MASK = {
        SpanProperties.graphicId, SpanProperties.rawPictureId, SpanProperties.mathId,
        SpanProperties.footnoteReference, SpanProperties.endnoteReference,
        SpanProperties.specialCharacter, SpanProperties.symbol, SpanProperties.symbolFont,
    };

    /**
     * The widget that shows the view: it runs tasks on the UI thread and repaints.
     */
    public interface Host
    {
        void runOnUiThread(Runnable runnable);

        boolean postDelayed(Runnable runnable, long delay);

        void postDelayedTask(Runnable runnable, long delay);

        void removeTask(Runnable task);

        void invalidateView();

        void invalidateRect(int left, int top, int right, int bottom);

        void updateDocumentAsync();

        void requestLayoutIfNeeded();

        void finishPendingUpdate();

        void stopEditing();

        void onHandlesShown();

        void onHandlesHidden();

        void adjustScrollForHandles();

        void onGraphicEditStateChanged(boolean invalidated, boolean forceReset);

        long currentTimeMs();

        int getImeMode();
    }

    /**
     * Told the result of a search or a replace: the match count and the selected match.
     */
    public interface SearchCallback
    {
        void onFindResult(int count, int selStart, int selEnd);

        void onReplaceFinished(int count, int selStart, int selEnd);

        void onSearchFinished(boolean found);
    }

    /**
     * Told when pages are laid out, the zoom changes or the layout changes.
     */
    public interface EditorListener
    {
        void onPageLoaded(int page);

        void onZoomChanged(float zoom);

        void onLayoutChanged();
    }

    /**
     * Told when the selection or the text of the view changes.
     */
    public interface ChangeListener
    {
        void onSelectionChanged();
    }

    /**
     * Told where the text at the cursor is drawn (the drawer reports the clip and the font metrics).
     */
    public interface ViewCallback
    {
        void onClipRect(BoxRect clipRect, float baseline, float ascent, float descent);
    }

    /**
     * What the navigation keys and the page up / page down commands move by.
     */
    public enum NavigationUnit
    {
        LINE, PAGE, SCREEN
    }

    /**
     * The part of the document laid out so far: [start, end); allPages once the layout has
     * reached the document end.
     */
    public static class VisibleRange
    {
        private int start;
        private int end;
        private boolean allPages;

        public int getStart()
        {
            return start;
        }

        public int getEnd()
        {
            return end;
        }

        public boolean isAllPages()
        {
            return allPages;
        }

        public boolean containsPosition(int pos)
        {
            return pos >= start && pos < end;
        }

        public void set(int start, int end, boolean allPages)
        {
            this.start = start;
            this.end = end;
            this.allPages = allPages;
        }
    }

    /**
     * A range of the text that the drawer marks apart from the selection: the cells of a table
     * selection, or the text highlighted while a note or a match is shown. Empty while inactive
     * or while start is not before end. As the drawer's ViewCallback it collects, during one
     * paint, the rectangles the range covers on the screen.
     */
    public static class RangeMark implements ViewCallback
    {
        private int start;
        private int end;
        private boolean active;
        private final ArrayList<BoxRect> paintRects = new ArrayList<BoxRect>();
        private final ArrayList<BoxRect> paintedRects = new ArrayList<BoxRect>();

        public void set(int start, int end)
        {
            this.start = start;
            this.end = end;
            active = true;
        }

        public void clearSelection()
        {
            start = end = 0;
            paintedRects.clear();
        }

        public void setActive(boolean active)
        {
            this.active = active;
        }

        public boolean isEmpty()
        {
            return !active || start >= end;
        }

        public int getStart()
        {
            return start;
        }

        public int getEnd()
        {
            return end;
        }

        public void onPaintStart()
        {
            paintRects.clear();
        }

        @Override
        public void onClipRect(BoxRect clipRect, float baseline, float ascent, float descent)
        {
            paintRects.add(new BoxRect(clipRect));
        }

        /**
         * The rectangles of the paint just finished replace those of the one before.
         */
        public void onPaintEnd()
        {
            paintedRects.clear();
            paintedRects.addAll(paintRects);
        }

        public List<BoxRect> getPaintedRects()
        {
            return paintedRects;
        }
    }

    /**
     * Saved by saveState: what restoreState needs to show the same place again.
     */
    static class ViewState implements Serializable
    {
        private static final long serialVersionUID = 1L;
        int selectionStart;
        int selectionEnd;
        int scrollX;
        int scrollY;
        float zoom;
    }

    protected final Host uiHandler;
    protected final RenderContext drawCanvas;
    protected final boolean useLongClick;

    protected ElementRangeSink document;
    protected DocumentModel docModel;
    private Timer scheduler;
    private boolean updatingScrollBounds;
    protected DocumentBoxMaster docBoxMaster;
    protected Drawer layoutDrawer;

    protected final LayoutState cursorState = new LayoutState();
    protected final BoxSelection selection = new BoxSelection();
    protected final VisibleRange visibleRange = new VisibleRange();
    protected final RangeMark tableSelection = new RangeMark();
    protected final RangeMark highlightRange = new RangeMark();
    protected BoxRect viewRect = new BoxRect();
    protected final Paint backgroundPaint = new Paint();
    private final Paint cursorPaint = new Paint();
    protected final IntRef tmpX = new IntRef();
    protected final IntRef tmpY = new IntRef();
    protected EditorListener zoomListener;
    protected final AtomicInteger pendingLoads = new AtomicInteger();

    protected int _scrollY;
    protected int pendingScrollY;
    protected int startSection;
    protected boolean needsRelayout;
    protected boolean selecting;
    protected boolean highlightCursor;
    /**
     * How the cursor is drawn (the drawer's cursor width); 4 draws the highlighted cursor.
     */
    protected int cursorMode = 1;

    private int selectionStart;
    private int selectionEnd;
    private int selectionAnchor = -1;
    private boolean cursorVisible = true;
    private ChangeListener changeListener;
    private ElementProperties insertionProperties;
    private final RunPropertiesResolver spanReader = new RunPropertiesResolver();
    private final ParagraphPropertiesReader paragraphReader = new ParagraphPropertiesReader();
    private boolean layoutSuppressed;
    private boolean editMode;
    private int selectedGraphicId = -1;
    private int selectedGraphicPos = -1;
    private IElementsTree<Integer> spellCheckTree;
    private ReentrantLock spellCheckLock;
    private boolean spellCheckEnabled;
    private Timer timer;
    private int composingStart = -1;
    private int composingEnd = -1;
    private int lastTouchX;
    private int lastTouchY;
    private int overlayPaddingTop;
    private int overlayPaddingBottom;
    /**
     * Distance kept between the cursor and the view edge when the view scrolls to it.
     */
    public int scrollMargin;
    private SearchCallback searchCallback;
    private String searchText;
    // the search's flags: 2 match case, 4 wrap around the document end
    private int searchFlags;
    private final IncrementalSearch searcher = new IncrementalSearch();
    private NavigationUnit navigation = NavigationUnit.LINE;
    private ThumbnailTarget thumbnailTarget;

    public View(Host activity, RenderContext canvas, boolean useLongClick)
    {
        this.uiHandler = activity;
        this.drawCanvas = canvas;
        this.useLongClick = useLongClick;
        this.scrollMargin = (int)(16 * canvas.getDensity());
        // The flow view shows the text on white; the page view clears this and draws its pages.
        backgroundPaint.setColor(Color.WHITE);
    }

    /**
     * The layout wrapper of this view (pages or one column).
     */
    protected abstract TableLayoutBase createBoxMaster();

    protected boolean isMultiPage()
    {
        return false;
    }

    public abstract float getZoom();

    public abstract void applyZoom(float zoom);

    public abstract int getMaxScrollX();

    public abstract int getMaxScrollY();

    public abstract int getScrollX();

    protected abstract void setScrollPosition(int x, int y);

    public float clampZoom(float zoom)
    {
        return zoom;
    }

    /**
     * The zoom last asked for; the page view's fit modes are negative here.
     */
    public float getRequestedZoom()
    {
        return getZoom();
    }

    /**
     * Each view clamps the zoom (and resolves its fit modes) itself.
     */
    public void setZoom(float zoom)
    {
        applyZoom(zoom);
    }

    public void restoreZoom(float zoom)
    {
        // Flow view starts without a stored zoom (0 or less): it keeps its own.
        if (zoom > 0 || zoom == -1f || zoom == -2f)
            applyZoom(zoom);
    }

    // ---- document ----

    /**
     * Lets go of the document and its layout, when the view is released.
     */
    public void clear()
    {
        setDocument(null, null);
    }

    public void setDocument(ElementRangeSink doc, DocumentModel model)
    {
        if (document != null)
            document.removeListener(this);
        onModelChanged(doc, model);
        if (doc != null)
        {
            doc.addListener(this);
            doc.setTextListener(this);
        }
    }

    /**
     * Drops the old layout and starts laying out the new document from its start.
     */
    public void onModelChanged(ElementRangeSink doc, DocumentModel model)
    {
        dropDocumentScanner();
        if (docBoxMaster != null)
            docBoxMaster.dispose();
        if (layoutDrawer != null)
            layoutDrawer.onDestroy();
        document = doc;
        docModel = model;
        docBoxMaster = null;
        layoutDrawer = null;
        visibleRange.set(0, 0, false);
        selectionStart = selectionEnd = 0;
        selectionAnchor = -1;
        _scrollY = 0;
        if (document == null)
            return;
        docBoxMaster = new DocumentBoxMaster(model, doc, createBoxMaster());
        layoutDrawer = new BoxMasterLayout(this, drawCanvas, docBoxMaster, document, model);
        needsRelayout = true;
        relayout();
    }

    public void onTextChanged(RangesTree.Range<ElementProperties> range, CharSequence replacedText, String who)
    {
        needsRelayout = true;
        clearBitmapCache();
        relayout();
    }

    /**
     * The model tells the end of an edit from the thread that made it (a paste runs on its own):
     * the layout listeners hear of it on the UI thread.
     */
    @Override
    public void onEndEdit()
    {
        uiHandler.removeTask(layoutChangedTask);
        uiHandler.postDelayed(layoutChangedTask, 0);
    }

    private final Runnable layoutChangedTask = new Runnable() {
        public void run()
        {
            onLayoutChanged(0, Integer.MAX_VALUE);
        }
    };

    /**
     * The model tells its listeners when its import has ended (the document is loaded): the text
     * read since the last layout is laid out, on the UI thread.
     */
    @Override
    public void documentLengthChanged()
    {
        requestMorePages();
    }

    /**
     * Text inserted or deleted, or paragraphs changed, after the load (typing, an edit, an undo) is
     * laid out again: posted, since the model is still telling its listeners of the change.
     */
    @Override
    public void onTextInserted(int start, int count)
    {
        postRelayout();
    }

    @Override
    public void onTextDeleted(int start, int count)
    {
        postRelayout();
    }

    @Override
    public void onParagraphPropertiesChanged(int start, int count)
    {
        postRelayout();
    }

    private final Runnable relayoutTask = new Runnable() {
        public void run()
        {
            relayout();
        }
    };

    private void postRelayout()
    {
        needsRelayout = true;
        clearBitmapCache();
        uiHandler.removeTask(relayoutTask);
        uiHandler.postDelayed(relayoutTask, 0);
    }

    public ElementRangeSink getTextDocument()
    {
        return document;
    }

    public DocumentModel getDocumentModel()
    {
        return docModel;
    }

    /**
     * The canvas the view lays out and draws with; it converts between document units and pixels.
     */
    public RenderContext getUnitConverter()
    {
        return drawCanvas;
    }

    /**
     * The page whose pictures the view shows by itself rather than through the drawer (the drawer
     * skips pictures of that page). The document views show none themselves: every picture goes
     * through the drawer.
     */
    public int getPageIndex()
    {
        return -1;
    }

    public CharSequence getText()
    {
        return document == null ? "" : document.getText(0, document.getLength());
    }

    // ---- layout ----

    /**
     * Lays the document out again from its start, when it changed since the last layout.
     */
    protected void relayout()
    {
        if (docBoxMaster == null || !needsRelayout)
            return;
        // While an importer fills the document (state loading) or a thread that is changing it
        // holds the layout lock (WordEditor.pauseLayout, the spelling replacements), the layout
        // waits until they end.
        if (docModel.isStateLoading() || (docModel.getRunningTaskFlags() & 2) != 0)
        {
            uiHandler.removeTask(relayoutTask);
            uiHandler.postDelayed(relayoutTask, 50);
            return;
        }
        needsRelayout = false;
        // a box master lays out once: the changed document gets a fresh one
        dropDocumentScanner();
        docBoxMaster.dispose();
        docBoxMaster = new DocumentBoxMaster(docModel, document, createBoxMaster());
        layoutDrawer.attach(this, drawCanvas, docBoxMaster, document, docModel);
        docBoxMaster.finishLayout();
        int length = docBoxMaster.getDocumentLength();
        visibleRange.set(0, length, length >= document.getLength());
        onPagesLoaded(length);
        onLayoutChanged(0, docBoxMaster.getDocumentHeight());
    }

    public boolean isLayoutBusy()
    {
        return needsRelayout || pendingLoads.get() > 0;
    }

    protected boolean isLoadingPages()
    {
        return !visibleRange.isAllPages();
    }

    /**
     * Asks for the layout of the rest of the document.
     */
    protected void requestMorePages()
    {
        needsRelayout = true;
        uiHandler.runOnUiThread(new Runnable() {
            public void run()
            {
                pendingLoads.set(0);
                relayout();
            }
        });
    }

    public void onPagesLoaded(int endPos)
    {
        if (endPos > visibleRange.getEnd())
            visibleRange.set(visibleRange.getStart(), endPos, document != null && endPos >= document.getLength());
        if (zoomListener != null)
            zoomListener.onPageLoaded(endPos);
        uiHandler.runOnUiThread(new Runnable() {
            public void run()
            {
                deliverThumbnail();
            }
        });
    }

    /**
     * Once the document is laid out, the thumbnail target (the recent files entry) gets a picture
     * of the first page, once.
     */
    private void deliverThumbnail()
    {
        ThumbnailTarget target = thumbnailTarget;
        if (target == null || document == null || !visibleRange.isAllPages())
            return;
        Bitmap bitmap = renderThumbnail(target.getMaxSize());
        if (bitmap != null)
        {
            thumbnailTarget = null;
            target.setThumbnail(bitmap);
        }
    }

    public void onLayoutChanged(int startY, int endY)
    {
        notifyLayoutChanged();
        if (zoomListener != null)
            zoomListener.onLayoutChanged();
        // A picture being edited follows the new layout: its edit frame is placed again.
        if (selectedGraphicId != -1 && uiHandler != null)
            uiHandler.runOnUiThread(graphicLayoutTask);
    }

    /**
     * The frame is placed at the cursor state, so the cursor is put at the picture on the new
     * layout first. A picture whose character left its place (an undo of its move) is let go.
     */
    private final Runnable graphicLayoutTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (selectedGraphicId == -1 || document == null)
                return;
            if (selectedGraphicPos >= document.getLength() || document.getProperties(selectedGraphicPos,
                ElementPropertiesType.spanProperties).getIntProperty(SpanProperties.GRAPHIC_ID, -1) != selectedGraphicId)
            {
                updateCursor(-1, -1);
                return;
            }
            setCursorPosition(selectedGraphicPos);
            uiHandler.onGraphicEditStateChanged(true, false);
        }
    };

    public void setEditorListener(EditorListener listener)
    {
        zoomListener = listener;
    }

    protected void notifyLayoutChanged()
    {
        // a new zoom (PageView.setZoom) asks for the layout again
        if (needsRelayout)
            postRelayout();
        updateScrollBounds();
        invalidate();
    }

    public void layoutPages(int left, int top, int right, int bottom, boolean changed, int animate)
    {
        viewRect.set(left, top, right - left, bottom - top);
        if (changed)
            needsRelayout = true;
        relayout();
        restoreScrollPosition();
    }

    public void onViewportChanged(int width, int height, boolean keepFocus)
    {
        layoutPages(viewRect.left, viewRect.top, viewRect.left + width, viewRect.top + height, width != viewRect.width(), 0);
        if (keepFocus)
            scrollToCursor();
    }

    /**
     * Sets the view's bounds; in edit mode the cursor is drawn.
     */
    public void setViewport(int left, int top, int right, int bottom, boolean editMode)
    {
        this.editMode = editMode;
        layoutPages(left, top, right, bottom, true, 0);
    }

    public BoxRect getVisibleRect()
    {
        return viewRect;
    }

    public void onVisibilityChanged(boolean visible)
    {
        if (visible)
            invalidate();
    }

    public boolean isInteractive()
    {
        return document != null;
    }

    public void refresh()
    {
        needsRelayout = true;
        relayout();
        refreshCursor();
        invalidate();
    }

    public void refreshView()
    {
        invalidate();
    }

    public void invalidate()
    {
        if (uiHandler != null)
            uiHandler.invalidateView();
    }

    protected void clearBitmapCache()
    {
        if (layoutDrawer != null)
            layoutDrawer.clearPropertyCaches();
    }

    protected void resetPageCache()
    {
    }

    protected void updateVisiblePages()
    {
    }

    protected void repaintVisible(int minWidth, int minHeight)
    {
        // the text is drawn, so the drawer has its bounds: the cursor is placed, before any tap too
        if (editMode && layoutDrawer != null)
            drawCursor(cursorState, highlightCursor ? 4 : cursorMode);
    }

    protected Bitmap renderThumbnail(int size)
    {
        return null;
    }

    // ---- scrolling ----

    public int getScrollY()
    {
        return _scrollY;
    }

    public int getMinScrollX()
    {
        return 0;
    }

    public int getMinScrollY()
    {
        return 0;
    }

    public int getScrollOriginX(LayoutNode box)
    {
        return getScrollX();
    }

    /**
     * Keeps the scroll position inside the bounds after the layout or the zoom changed. The page
     * view's setScrollPosition calls this again before it clamps; that inner call returns at once.
     */
    protected void updateScrollBounds()
    {
        if (updatingScrollBounds)
            return;
        updatingScrollBounds = true;
        try
        {
            int x = Math.max(getMinScrollX(), Math.min(getScrollX(), getMaxScrollX()));
            int y = Math.max(getMinScrollY(), Math.min(_scrollY, getMaxScrollY()));
            if (x != getScrollX() || y != _scrollY)
                setScrollPosition(x, y);
        }
        finally
        {
            updatingScrollBounds = false;
        }
    }

    protected void restoreScrollPosition()
    {
        setScrollPosition(getScrollX(), _scrollY);
    }

    protected void notifyScrollChanged()
    {
        invalidate();
    }

    /**
     * Scrolls to a position given in model pixels.
     */
    public void setScrollPositionScaled(int x, int y)
    {
        setScrollPosition(x, y);
    }

    public void scrollTo(int x, int y)
    {
        setScrollPosition(x, y);
    }

    /**
     * Scrolls by model pixels here; the views take screen pixels and scale them first.
     */
    public void scrollBy(int dx, int dy)
    {
        setScrollPosition(getScrollX() + dx, _scrollY + dy);
    }

    /**
     * The height of everything that can be scrolled through, in model pixels.
     */
    public int getContentHeight()
    {
        return getMaxScrollY() + scaleYToModel(viewRect.height());
    }

    public void scrollToTop()
    {
        setScrollPosition(getScrollX(), getMinScrollY());
    }

    public void scrollToBottom()
    {
        setScrollPosition(getScrollX(), getMaxScrollY());
    }

    public void onScrollRequest(int x, int y)
    {
        scrollBy(x, y);
    }

    public void onScrollStarted()
    {
    }

    /**
     * Zooms so that the view point (x, y) shows the same document point as before.
     */
    protected void adjustZoomAt(float zoom, int x, int y)
    {
        int modelX = viewXToModel(x);
        int modelY = viewYToModel(y);
        applyZoom(zoom);
        scrollBy(modelXToView(modelX, modelY, null) - x, modelYToView(modelY) - y);
    }

    public void zoomAt(float newZoom, float x, float y)
    {
        adjustZoomAt(newZoom, (int)x, (int)y);
    }

    /**
     * Where the cursor is drawn, in view pixels.
     */
    public void getCursorScreenPos(IntRef x, IntRef y)
    {
        modelToViewArea(cursorState.getX(), cursorState.getY(), cursorState.getCurrent(), x, y);
    }

    /**
     * The soft keyboard now covers part of the view: the cursor is scrolled back into sight.
     */
    public void onSoftInputShown()
    {
        scrollToCursor();
    }

    public void scrollToCursor()
    {
        if (document != null && cursorState.isValid())
            locateCursor(selectionEnd, cursorState);
    }

    /**
     * Scrolls so that the cursor line is inside the visible rect.
     */
    public boolean locateCursor(int pageStart, LayoutState cursorState)
    {
        if (!cursorState.isValid())
            return false;
        int top = cursorState.getY() - scaleYToModel(overlayPaddingTop);
        int bottom = cursorState.getY() + cursorState.getHeight() + scaleYToModel(overlayPaddingBottom);
        float zoom = getZoom();
        int visibleHeight = (int)(viewRect.height() / zoom);
        int y = _scrollY;
        if (top < y)
            y = top;
        else if (bottom > y + visibleHeight)
            y = bottom - visibleHeight;
        if (y == _scrollY)
            return false;
        setScrollPosition(getScrollX(), y);
        return true;
    }

    // ---- coordinates ----

    public int unscaledX(int xValue)
    {
        return (int)(xValue / getZoom());
    }

    public int unscaledY(int yValue)
    {
        return (int)(yValue / getZoom());
    }

    public int modelXToView(int xValue, int yValue, LayoutNode layoutNode)
    {
        return (int)((xValue - getScrollX()) * getZoom() + 0.5f);
    }

    public int modelYToView(int yValue)
    {
        return (int)((yValue - _scrollY) * getZoom() + 0.5f);
    }

    public int viewXToModel(int xValue)
    {
        return (int)(xValue / getZoom() + getScrollX());
    }

    public int viewYToModel(int yValue)
    {
        return (int)(yValue / getZoom() + _scrollY);
    }

    public int scaleXToView(int delta)
    {
        return (int)(delta * getZoom());
    }

    public int scaleYToView(int delta)
    {
        return (int)(delta * getZoom());
    }

    public int scaleXToModel(int delta)
    {
        return (int)(delta / getZoom());
    }

    public int scaleYToModel(int delta)
    {
        return (int)(delta / getZoom());
    }

    public void modelToView(int pX, int pY, IntRef x, IntRef y)
    {
        x._value = modelXToView(pX, pY, null);
        y._value = modelYToView(pY);
    }

    public void modelToViewArea(int start, int end, LayoutNode box, IntRef x, IntRef y)
    {
        x._value = modelXToView(start, end, box);
        y._value = modelYToView(end);
    }

    /**
     * The model point of a screen point; true when it was clipped to the text area.
     */
    public boolean coordViewToModel(int x, int y, IntRef modelX, IntRef modelY, Drawer drawer, IntRef columnPos)
    {
        modelX._value = viewXToModel(x);
        modelY._value = viewYToModel(y);
        if (columnPos != null)
            columnPos._value = 0;
        return false;
    }

    /**
     * Where a graphic is drawn, in view pixels. An inline graphic (wrap type 0) sits on the text line
     * at the cursor state of its anchor; only graphics in the laid out range have a position.
     */
    public boolean computeImagePosition(DrawingLayout pd, int elementPos, final int absStartPos, OffsetPoint imagePos, LayoutState cursor)
    {
        if (docBoxMaster == null)
            return false;
        synchronized (docBoxMaster.getBoxMaster())
        {
            if (!visibleRange.containsPosition(absStartPos) || pd.getWrapType() != 0)
                return false;
            modelToView(cursor.getX(), cursor.getY(), tmpX, tmpY);
            imagePos._x = tmpX._value;
            imagePos._y = tmpY._value;

            Rect r = pd.getBoundingRect();
            imagePos._x -= (int)(drawCanvas.emuToPixels(r.left - pd.getOffsetX()) * pd.getDrawScale() + 0.999);
            imagePos._y -= (int)(drawCanvas.emuToPixels(r.top - pd.getOffsetY()) * pd.getDrawScale() + 0.999);

            LayoutNode node = cursor.getBox();
            if (node instanceof SimpleLayoutNode)
                imagePos._y += ((SimpleLayoutNode)node).getStartIndex() - (int)(drawCanvas.emuToPixels(pd.getBoundsHeight()) * pd.getDrawScale() + 0.999);

            if (cursor.isUnderlined())
                imagePos._x -= (int)(drawCanvas.emuToPixels(pd.getFrameWidth()) * pd.getDrawScale());
            return true;
        }
    }

    // ---- cursor and selection ----

    /**
     * The cursor state at a screen point: the text position under it (_textPos), found on the line
     * by the layout's hit pass; on an inline picture, start is the graphic id and end its anchor
     * position, else both are -1.
     */
    public LayoutState getCursorAt(int x, int y)
    {
        synchronized (cursorState)
        {
            if (docBoxMaster != null && document != null)
            {
                coordViewToModel(x, y, tmpX, tmpY, layoutDrawer, null);
                try
                {
                    int pos = docBoxMaster.findPosition(new BoxValueMap(), 0, tmpX._value, tmpY._value, new IntRef());
                    cursorState.invalidate();
                    cursorState._textPos = pos;
                    layoutDrawer.drawSelection(tmpX._value, tmpY._value, pos, paragraphEnd(pos), cursorState, null);
                }
                catch (Exception e)
                {
                    cursorState.invalidate();
                }
            }
            return cursorState;
        }
    }

    /**
     * Moves the cursor, or the selection end while extending from an anchor, to a screen point.
     * The cursor state stays the hit there (its place on the line and the picture hit), which the
     * page view's selection of a picture and the picture's edit frame read.
     */
    public void updateSelectionAt(int x, int y, boolean hilight)
    {
        LayoutState state = getCursorAt(x, y);
        LayoutState hit = new LayoutState();
        hit.copyFrom(state);
        highlightCursor = hilight;
        if (selecting && selectionAnchor >= 0)
            setSelection(selectionAnchor, hit._textPos);
        else
            setSelection(hit._textPos, hit._textPos);
        state.copyFrom(hit);
    }

    /**
     * A touch places the cursor: the pending typing step ends where the cursor was, the picture
     * selected before is let go, and until endSelection the picture at the point is selected.
     */
    public void beginSelectionChange()
    {
        docModel.releaseUndoListener();
        clearSelectionState();
        selecting = true;
        if (selectedGraphicId != -1)
            updateCursor(-1, -1);
    }

    /**
     * Selects a graphic hit at a screen point: the start is the graphic id, the end the text
     * position it is anchored at. The host then enters graphic editing.
     */
    protected void updateCursor(int graphicId, int position)
    {
        selectedGraphicId = graphicId;
        selectedGraphicPos = position;
        if (uiHandler != null)
            uiHandler.onGraphicEditStateChanged(false, false);
    }

    public int getSelectedGraphicId()
    {
        return selectedGraphicId;
    }

    public int getSelectedGraphicPos()
    {
        return selectedGraphicPos;
    }

    public void deselectGraphic()
    {
        selectedGraphicId = -1;
        selectedGraphicPos = -1;
        invalidate();
    }

    private void moveCursorState(int start, int end)
    {
        synchronized (cursorState)
        {
            cursorState.setStartPos(start);
            cursorState.setEndPos(end);
        }
        selection.setRange(start, end);
        refreshCursor();
    }

    protected void refreshCursor()
    {
        if (editMode && layoutDrawer != null && cursorState.isValid())
            drawCursor(cursorState, highlightCursor ? 4 : cursorMode);
    }

    /**
     * Places the cursor state at the cursor's text position (the selection end; the state's start
     * holds a selected graphic's id): the layout's pass over the position's paragraph gives its
     * place on the line. The box selection's start and end (where fillStartHit and fillEndHit
     * hang the handles) are the selection start, placed the same way, and the cursor.
     */
    protected void drawCursor(LayoutState cursor, int mode)
    {
        // an edit's layout, still posted, is made first: the old one's lines may reach past the
        // text's end (an undo of typing in the last paragraph), where the pass would never end
        relayout();
        // a thread changing the document (a cut on its thread) holds the layout: the old one's
        // lines may reach past the text's end; refresh places the cursor once it has laid out
        if (needsRelayout)
            return;
        int position = selectionEnd;
        layoutDrawer.drawCursor(position, 0, paragraphEnd(position) + 1, cursor);
        LayoutState start = new LayoutState();
        layoutDrawer.drawCursor(selectionStart, 0, paragraphEnd(selectionStart) + 1, start);
        selection.setStart(start, true);
        selection.setEnd(cursor, docBoxMaster, document, true);
    }

    /**
     * The end of the paragraph holding the text position (the document's end past the text).
     */
    private int paragraphEnd(int position)
    {
        if (position >= document.getLength())
            return document.getLength();
        return position + document.getElementLength(position, ElementPropertiesType.paragraphProperties);
    }

    protected int getCursorStart()
    {
        return selectionStart;
    }

    protected int getCursorEnd()
    {
        return selectionEnd;
    }

    public BoxSelection getBoxSelection()
    {
        return selection;
    }

    /**
     * The canvas the view draws with: its context, strings, images and scale, for drawing a part
     * of the document elsewhere (a graphic being edited).
     */
    public RenderContext getGraphicsContext()
    {
        return drawCanvas;
    }

    /**
     * Where a handle hangs for a layout position: its line box and x, the line top as the y of
     * the box (startIndex), the line bottom (y) and the line height (endIndex), the box's height (a
     * copy of the state, such as the box selection's ends, keeps the box but not the text's
     * height). x and y are taken as viewXToModel and viewYToModel give them for the point on the
     * screen (the page view's pages); the layout state's are in the text's flow.
     */
    public void fillHit(LayoutState layout, BoxSelection.BoxHit hit)
    {
        modelToViewArea(layout.getX(), layout.getY(), layout.getCurrent(), tmpX, tmpY);
        hit.element = layout.getBox();
        hit.x = viewXToModel(tmpX._value);
        hit.startIndex = layout.getY();
        hit.y = viewYToModel(tmpY._value) + layout.getContentHeight();
        hit.endIndex = layout.getContentHeight();
    }

    /**
     * The handle at the start of the selection; nothing changes while that end is not laid out.
     */
    public void fillStartHit(BoxSelection.BoxHit hit)
    {
        LayoutState start = selection.getStartPosition();
        if (start != null)
            fillHit(start, hit);
    }

    public void fillEndHit(BoxSelection.BoxHit hit)
    {
        LayoutState end = selection.getEndPosition();
        if (end != null)
            fillHit(end, hit);
    }

    /**
     * A selection whose two ends are laid out, so that it and its handles can be drawn.
     */
    public boolean isSelectionVisible()
    {
        return hasSelection() && !selection.isIncomplete();
    }

    /**
     * Copies the range start..end to the clipboard: its text for other applications, and the
     * range itself into a new document in the clipboard's folder (the model the opener opens),
     * which is then closed with a checkpoint so that it is kept for pasting.
     */
    public void loadDocument(DocumentOpener opener, int start, int end) throws IOException
    {
        opener.setText(document.getText(start, end - start));
        // The range goes into a new clipboard document, not into the one of the last copy.
        opener.clearTempFile();
        DocumentModelImpl clipboardDocument = opener.openModel();
        if (clipboardDocument == null)
            throw new IOException("The clipboard document cannot be opened");
        document.insertDocumentPart(start, end, clipboardDocument);
        clipboardDocument.close(1);
    }

    /**
     * Puts the selection on the clipboard: its text for other applications and, for pasting
     * here with its formatting, the selected part of the document.
     */
    public void copySelection()
    {
        copySelectionToClipboard();
    }

    /**
     * Puts the selection on the clipboard as copySelection does; false when nothing was copied.
     */
    private boolean copySelectionToClipboard()
    {
        if (!hasSelection())
            return false;
        boolean copied = false;
        DocumentOpener opener = new DocumentOpener(drawCanvas.getContext());
        try
        {
            opener.open();
            loadDocument(opener, getSelectionStart(), getSelectionEnd());
            copied = true;
        }
        catch (IOException e)
        {
            if (DebugFlags.DEBUG)
                e.printStackTrace();
        }
        opener.close();
        return copied;
    }

    /**
     * Copies the selection to the clipboard and deletes it.
     */
    public void cutSelection()
    {
        if (!hasSelection())
            return;
        if (!copySelectionToClipboard())
            return;
        boolean edit = beginEdit();
        delete();
        endEdit(edit);
    }

    /**
     * The bookmarks of the text, in the order the document keeps them.
     */
    public Collection<RangesTree.Range<ElementProperties>> getBookmarks()
    {
        return document.getBookmarks();
    }

    /**
     * Selects the text of the bookmark with that name and scrolls to it; an unknown name changes
     * nothing.
     */
    public void goToBookmark(String name)
    {
        RangesTree.Range<ElementProperties> bookmark = document.findBookmark(name);
        if (bookmark != null)
            setSelection(bookmark.getStartPosition(), bookmark.getEndPosition(), true);
    }

    /**
     * Opens the undo step of one command (each edit of the model is recorded in the open step),
     * unless the caller already holds one open: then the edit joins it. Returns whether it
     * opened one, for endEdit.
     */
    private boolean beginEdit()
    {
        if (docModel.isInUndoGroup())
            return false;
        docModel.beginUndoGroup();
        document.undoViewState(saveState());
        return true;
    }

    private void endEdit(boolean opened)
    {
        if (opened)
        {
            document.redoViewState(saveState());
            docModel.endCommand();
        }
    }

    // ---- hyperlinks ----

    /**
     * True when the cursor stands in the anchor of a hyperlink field.
     */
    public boolean isInHyperlink()
    {
        return document != null && document.hasFieldCodeAt(getSelectionStart());
    }

    /**
     * A new link can be made where the cursor is not in one; inside one it is edited instead.
     */
    public boolean canInsertHyperlink()
    {
        return document != null && !isInHyperlink();
    }

    /**
     * Makes the selection (or, with no selection, the given text typed at the cursor) the anchor
     * of a hyperlink to url. A null title keeps the selected text; another title replaces it.
     */
    public void insertHyperlink(CharSequence title, String url)
    {
        boolean edit = beginEdit();
        if (title != null && (hasSelection() || title.length() > 0))
            insertText(title);
        int start;
        int end;
        if (title == null)
        {
            start = getSelectionStart();
            end = getSelectionEnd();
        }
        else
        {
            end = getSelectionEnd();
            start = end - title.length();
        }
        if (end > start)
            document.insertField(start, end - start, url);
        endEdit(edit);
        setSelection(end, end, true);
    }

    /**
     * Gives the link of range a new address and, when text is not null, a new anchor text.
     */
    public void updateHyperlink(RangesTree.Range<ElementProperties> range, CharSequence text, String url)
    {
        int start = range.getStartPosition();
        int length = range.getEndPosition() - start;
        boolean edit = beginEdit();
        document.removeComment(range);
        if (text != null)
        {
            setSelection(start, start + length, false);
            insertText(text);
            length = text.length();
        }
        if (length > 0)
            document.insertField(start, length, url);
        endEdit(edit);
        setSelection(start + length, start + length, true);
    }

    /**
     * Takes the link off range; its text stays.
     */
    public void removeHyperlink(RangesTree.Range<ElementProperties> range)
    {
        boolean edit = beginEdit();
        document.removeComment(range);
        endEdit(edit);
        invalidate();
    }

    public RangeMark getTableSelection()
    {
        return tableSelection;
    }

    public RangeMark getHighlightRange()
    {
        return highlightRange;
    }

    public int getSelectionStart()
    {
        return Math.min(selectionStart, selectionEnd);
    }

    public int getSelectionEnd()
    {
        return Math.max(selectionStart, selectionEnd);
    }

    public boolean hasSelection()
    {
        return selectionStart != selectionEnd;
    }

    public int getCursorPosition()
    {
        return selectionEnd;
    }

    public void setCursorPosition(int position)
    {
        setSelection(position, position);
    }

    public void setSelectionStart(int start)
    {
        setSelection(start, selectionEnd);
    }

    public void setSelectionEnd(int end)
    {
        setSelection(selectionStart, end);
    }

    public void setSelection(int start, int end)
    {
        setSelection(start, end, false);
    }

    /**
     * Selects [start, end) clamped to the text; scroll brings the cursor into view.
     */
    public void setSelection(int start, int end, boolean scroll)
    {
        int length = document == null ? 0 : document.getLength();
        start = Math.max(0, Math.min(start, length));
        end = Math.max(0, Math.min(end, length));
        // Properties kept for typing belong to the old cursor place.
        if (start != selectionStart || end != selectionEnd)
            insertionProperties = null;
        selectionStart = start;
        selectionEnd = end;
        moveCursorState(selectionStart, selectionEnd);
        if (layoutSuppressed)
            return;
        if (scroll)
            scrollToCursor();
        if (changeListener != null)
            changeListener.onSelectionChanged();
        invalidate();
    }

    /**
     * While suppressed, selection moves do not scroll, notify or repaint; releasing repaints once.
     */
    public void setLayoutSuppressed(boolean suppressed)
    {
        layoutSuppressed = suppressed;
        if (!suppressed)
        {
            if (changeListener != null)
                changeListener.onSelectionChanged();
            invalidate();
        }
    }

    public boolean isInTable()
    {
        return document != null && document.getTableLevel(getSelectionStart()) > 0;
    }

    /**
     * In cursor mode the cursor is drawn at the selection end.
     */
    public void enterCursorMode()
    {
        editMode = true;
        invalidateCursor();
    }

    public void exitCursorMode()
    {
        editMode = false;
        invalidate();
    }

    public void invalidateCursor()
    {
        refreshCursor();
        invalidate();
    }

    /**
     * Drops what was cached for drawing (after a display option changed) and lays out again.
     */
    public void clearCache()
    {
        clearBitmapCache();
        refresh();
    }

    public void selectAll()
    {
        // up to the last paragraph mark, which the text never hands out
        setSelection(0, document == null ? 0 : document.getLength() - 1);
    }

    /**
     * Collapses the selection to the cursor.
     */
    public void clearSelection()
    {
        selecting = false;
        selectionAnchor = -1;
        setSelection(selectionEnd, selectionEnd);
    }

    /**
     * Drops the selection's layout positions and the extend mode; the text range stays until the
     * next setSelection.
     */
    public void clearSelectionState()
    {
        selecting = false;
        selectionAnchor = -1;
        selection.reset();
        invalidate();
    }

    public void clearSelectionAndHide()
    {
        highlightCursor = false;
        clearSelection();
    }

    public void resetCursorState()
    {
        synchronized (cursorState)
        {
            cursorState.invalidate();
        }
    }

    /**
     * Extends the selection from its anchor to the text at a screen point.
     */
    public void extendSelectionTo(int x, int y)
    {
        if (selectionAnchor < 0)
            selectionAnchor = selectionStart;
        selecting = true;
        updateSelectionAt(x, y, false);
    }

    public void extendSelectionTo(int position)
    {
        if (selectionAnchor < 0)
            selectionAnchor = selectionStart;
        setSelection(selectionAnchor, position, true);
    }

    public void setSelectionAnchor(int position)
    {
        selectionAnchor = position;
    }

    public void beginSelection()
    {
        selecting = true;
        selectionAnchor = selectionStart;
    }

    public void endSelection()
    {
        selecting = false;
    }

    public boolean isExtendingSelection()
    {
        return selecting;
    }

    public CharSequence getSelectedText()
    {
        return document == null ? "" : document.getText(getSelectionStart(), getSelectionEnd() - getSelectionStart());
    }

    public boolean isCursorVisible()
    {
        return cursorVisible;
    }

    public void setCursorBlink(boolean visible)
    {
        cursorVisible = visible;
        invalidate();
    }

    public void setChangeListener(ChangeListener listener)
    {
        changeListener = listener;
    }

    // ---- editing ----

    /**
     * Replaces the selection with text and puts the cursor after it.
     */
    public void insertText(CharSequence text)
    {
        if (document == null)
            return;
        int start = getSelectionStart();
        boolean edit = beginEdit();
        if (hasSelection())
            document.deleteRange(start, getSelectionEnd() - start);
        document.insertTextAt(start, text);
        if (insertionProperties != null && text.length() > 0)
        {
            document.addSpanProperties(start, text.length(), insertionProperties);
            insertionProperties = null;
        }
        endEdit(edit);
        setSelection(start + text.length(), start + text.length(), true);
    }

    /**
     * Ends the paragraph at the cursor: the selection is replaced by a paragraph mark, and the new
     * paragraph takes the properties of the one it was split from.
     */
    public void insertNewLine()
    {
        if (document == null)
            return;
        int pos = getSelectionStart();
        boolean edit = beginEdit();
        if (hasSelection())
            document.deleteRange(pos, getSelectionEnd() - pos);
        ElementProperties props = document.getProperties(pos, ElementPropertiesType.paragraphProperties);
        document.insertTextAt(pos, "\n");
        document.insertParagraph(pos, props);
        endEdit(edit);
        setSelection(pos + 1, pos + 1, true);
    }

    /**
     * The text being composed by the input method, drawn underlined until it is committed.
     */
    public void setComposingRange(int start, int end)
    {
        composingStart = start;
        composingEnd = end;
        invalidate();
    }

    public void clearComposingRange()
    {
        setComposingRange(-1, -1);
    }

    public void commitInlineText()
    {
        clearComposingRange();
    }

    /**
     * Removes the composing text and puts the cursor where it started.
     */
    public void revertInlineText()
    {
        if (document != null && composingStart >= 0 && composingEnd > composingStart)
        {
            document.deleteRange(composingStart, composingEnd - composingStart);
            setSelection(composingStart, composingStart);
        }
        clearComposingRange();
    }

    public void setLastTouchPoint(int x, int y)
    {
        lastTouchX = x;
        lastTouchY = y;
    }

    /**
     * Space kept free above and below the cursor when it is scrolled into view (the selection
     * handles are drawn there).
     */
    public void setOverlayPadding(int top, int bottom)
    {
        overlayPaddingTop = top;
        overlayPaddingBottom = bottom;
    }

    public void refreshOverlays()
    {
        invalidate();
    }

    public LayoutState getCursorBox()
    {
        return cursorState;
    }

    /**
     * Applies span properties to the selected text. Without a selection they are kept (when
     * forTyping) for the text typed next at the cursor.
     */
    public void setSpanProperties(ElementProperties props, boolean forTyping)
    {
        if (document == null)
            return;
        if (hasSelection())
        {
            boolean edit = beginEdit();
            document.addSpanProperties(getSelectionStart(), getSelectionEnd() - getSelectionStart(), props);
            endEdit(edit);
            refresh();
        }
        else if (forTyping)
            insertionProperties = props;
    }

    /**
     * Applies paragraph properties to the paragraphs the selection touches.
     */
    public void setParagraphProperties(ElementProperties props)
    {
        if (document == null)
            return;
        int start = getSelectionStart();
        boolean edit = beginEdit();
        document.setParagraphProperties(start, Math.max(1, getSelectionEnd() - start), props);
        endEdit(edit);
        refresh();
    }

    /**
     * The span property of the text before the cursor (the one typing continues), with the
     * properties kept for typing first, then the styles and the document's defaults resolved; null
     * when nothing sets it.
     */
    public Property getSpanProperty(int propertyId)
    {
        if (insertionProperties != null && insertionProperties.getPropertyIfSet(propertyId) != null)
            return insertionProperties.getPropertyIfSet(propertyId);
        if (document == null || document.getLength() == 0)
            return null;
        return getSpanProperties().getPropertyIfSet(propertyId);
    }

    public boolean hasInsertionProperties()
    {
        return insertionProperties != null;
    }

    public ElementProperties getInsertionProperties()
    {
        return insertionProperties;
    }

    /**
     * Sets the span properties for the text typed next; with merge they are added to the ones
     * already kept.
     */
    public void setInsertionProperties(ElementProperties props, boolean merge)
    {
        if (merge && insertionProperties != null && props != null)
        {
            HashMapElementProperties merged = new HashMapElementProperties();
            insertionProperties.copyTo(merged);
            props.copyTo(merged);
            insertionProperties = merged;
        }
        else
            insertionProperties = props;
    }

    /**
     * Keeps the span properties of the text at position for the text typed next.
     */
    public void takeInsertionPropertiesAt(int position)
    {
        if (document != null && position >= 0 && position < document.getLength())
            insertionProperties = document.getProperties(position, ElementPropertiesType.spanProperties);
    }

    /**
     * The span properties at the cursor with their style resolved (what the toolbar shows).
     */
    public RunPropertiesResolver getSpanProperties()
    {
        if (document != null && docModel != null)
            spanReader.seek(docModel, document, Math.max(0, hasSelection() ? getSelectionStart() : selectionEnd - 1));
        return spanReader;
    }

    /**
     * The properties of the paragraph at the cursor with their style resolved.
     */
    /**
     * The span properties with the given ids at the selection start (as getSpanProperty resolves
     * them), for a formatting dialog; an id without a value is left out.
     */
    public ElementProperties getProperties(int[] ids)
    {
        HashMapElementProperties result = new HashMapElementProperties();
        for (int id : ids)
        {
            Property value = getSpanProperty(id);
            if (value != null)
                result.setProperty(id, value);
        }
        return result;
    }

    /**
     * The resolved paragraph properties with the given ids at the selection start.
     */
    public ElementProperties getParagraphProperties(int[] ids)
    {
        return getParagraphProperties().getPropertiesFor(ids);
    }

    /**
     * The table properties with the given ids of the table at the selection start, resolved
     * through its style; empty outside a table.
     */
    public ElementProperties getElementProperties(int[] ids)
    {
        int position = getSelectionStart();
        int level = document == null ? 0 : document.getTableLevel(position);
        if (level == 0)
            return new HashMapElementProperties();
        TableStylePropertyResolver resolver = new TableStylePropertyResolver();
        resolver.update(docModel, document, position, level);
        return resolver.getPropertiesFor(ids);
    }

    public ParagraphPropertiesReader getParagraphProperties()
    {
        if (document != null && docModel != null)
            paragraphReader.update(docModel, document, getSelectionStart());
        return paragraphReader;
    }

    /**
     * Deletes length characters from start and puts the cursor there.
     */
    public void deleteText(int start, int length)
    {
        if (document == null || length <= 0)
            return;
        boolean edit = beginEdit();
        document.deleteRange(start, length);
        endEdit(edit);
        setSelection(start, start, true);
    }

    /**
     * Deletes the selection, or the character before the cursor.
     */
    public void delete()
    {
        if (hasSelection())
            deleteText(getSelectionStart(), getSelectionEnd() - getSelectionStart());
        else if (selectionEnd > 0)
            deleteText(selectionEnd - 1, 1);
    }

    /**
     * Makes the selected paragraphs (or the one at the cursor) items of a new list with those
     * properties, at its first level (paragraph properties 209 list id, 210 level).
     */
    public void applyListProperties(ElementProperties listProperties)
    {
        if (document == null)
            return;
        boolean edit = beginEdit();
        int listId = docModel.addList(listProperties);
        HashMapElementProperties props = new HashMapElementProperties();
        props.setProperty(209, IntProperty.create(listId));
        props.setProperty(210, IntProperty.create(0));
        setParagraphProperties(props);
        endEdit(edit);
    }

    /**
     * Takes the selected paragraphs out of their lists (a negative list id means no list).
     */
    public void removeList()
    {
        HashMapElementProperties props = new HashMapElementProperties();
        props.setProperty(209, IntProperty.create(-1));
        setParagraphProperties(props);
    }

    /**
     * Moves the list items among the selected paragraphs offset levels in (out when negative).
     */
    public void changeListIndent(int offset)
    {
        if (document == null)
            return;
        int start = getSelectionStart();
        boolean edit = beginEdit();
        document.changeListIndent(start, Math.max(1, getSelectionEnd() - start), offset);
        endEdit(edit);
        refresh();
    }

    public void insertTable(int rows, int columns)
    {
        if (document == null)
            return;
        boolean edit = beginEdit();
        document.insertTable(getSelectionStart(), rows, columns);
        endEdit(edit);
        refresh();
    }

    /**
     * Ends the section at the cursor with a section break of that start type (paragraph property
     * 300 of the new section), after a new paragraph when newParagraph.
     */
    public void insertBreak(boolean newParagraph, int breakType)
    {
        if (document == null)
            return;
        boolean edit = beginEdit();
        if (newParagraph)
            insertNewLine();
        int pos = Math.max(0, getSelectionStart() - 1);
        document.insertSectionRange(pos, breakType);
        endEdit(edit);
        refresh();
    }

    /**
     * Applies the style with that index: a paragraph style to the selected paragraphs, a
     * character style to the selected text (property 0 is the style id of both).
     */
    public void applyStyle(int styleIndex)
    {
        if (docModel == null || docModel.getStyles() == null)
            return;
        SingleElementProperties props = new SingleElementProperties(0, IntProperty.create(styleIndex));
        if (docModel.getStyles().getStyle(styleIndex) instanceof ParagraphStyle)
            setParagraphProperties(props);
        else
            setSpanProperties(props, true);
    }

    /**
     * Gives the table at the cursor the table properties of the table design dialog. A predefined
     * table style (predefinedStyleIndex into the built-in table styles, -1 for none) is first
     * added to the document's styles, and property 0 (the style id) names it.
     */
    public void applyTableStyle(HashMapElementProperties props, int predefinedStyleIndex)
    {
        int position = getSelectionStart();
        if (document == null || document.getTableLevel(position) <= 0)
            return;
        boolean edit = beginEdit();
        if (predefinedStyleIndex != -1)
        {
            Style style = docModel.getSynchronizedStyles().getStyle(predefinedStyleIndex);
            props.setProperty(0, IntProperty.create(docModel.getStyles().addStyle(style)));
        }
        // the table's properties sit on its last mark, after the marks of its cells and rows
        int level = document.getTableLevel(position);
        int end = document.getLength();
        ElementsTreeIterator<TablePropertiesHolder> marks = document.getTablesIterator(position);
        while (marks.hasNext())
        {
            int at = marks.nextPosition();
            TablePropertiesHolder mark = marks.next();
            if (mark.hasProperties(ElementPropertiesType.tableProperties) && mark.getLevel() == level)
            {
                end = at;
                break;
            }
        }
        document.setTableProperties(ElementPropertiesType.tableProperties, document.getTableStart(position),
            end, props);
        endEdit(edit);
        refresh();
    }

    /**
     * Inserts the picture in the file at the cursor, as an inline drawing as large as the
     * picture at 96 dpi (sizes in EMU, 9525 a pixel).
     */
    public void loadFile(File file, String mimeType) throws IOException
    {
        if (document == null)
            return;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            throw new IOException("Not a picture: " + file.getName());
        DocumentModel model = document.getTextModel();
        boolean edit = beginEdit();
        int imageId = model.addImageSource(new ImageFile(file, mimeType));
        Drawing drawing = new Drawing();
        DrawingProperties drawingProps = new DrawingProperties();
        drawingProps.setProperty(DrawingProperties.IMAGE_ID, IntProperty.create(imageId));
        drawingProps.setProperty(DrawingProperties.PLACEMENT, IntProperty.create(0));
        drawingProps.setProperty(DrawingProperties.WIDTH, IntProperty.create(options.outWidth * 9525));
        drawingProps.setProperty(DrawingProperties.HEIGHT, IntProperty.create(options.outHeight * 9525));
        drawing.setProperties(drawingProps);
        int graphicId = model.addGraphicAndLog(drawing);
        setSpanProperties(new SingleElementProperties(SpanProperties.GRAPHIC_ID, IntProperty.create(graphicId)), true);
        insertText("\uE005");
        endEdit(edit);
    }

    /**
     * Adds a bookmark of that name over the selection (or at the cursor); string property 400 is
     * the bookmark name.
     */
    public void addBookmark(String name)
    {
        if (document == null)
            return;
        HashMapElementProperties props = new HashMapElementProperties();
        props.setProperty(400, new StringProperty(name));
        int start = getSelectionStart();
        boolean edit = beginEdit();
        document.addBookmarkProperties(start, getSelectionEnd() - start, props);
        endEdit(edit);
    }

    /**
     * Removes the bookmarks with those names. TextDocument.addBookmark(range) runs the bookmarks
     * tree's remove command for the range.
     */
    public void removeBookmarks(List<String> names)
    {
        if (document == null)
            return;
        boolean edit = beginEdit();
        for (String name : names)
        {
            RangesTree.Range<ElementProperties> bookmark = document.findBookmark(name);
            if (bookmark != null)
                document.addBookmark(bookmark);
        }
        endEdit(edit);
    }

    /**
     * Whether the selection is paragraph-wise: with whole, it runs from the start of a paragraph
     * to the end of one; without, it (or the cursor) lies within one paragraph.
     */
    public boolean isParagraphSelection(boolean whole)
    {
        if (document == null)
            return false;
        int start = getSelectionStart();
        int end = getSelectionEnd();
        int paragraphStart = document.getParagraphStart(start, ElementPropertiesType.paragraphProperties);
        int paragraphEnd = paragraphStart + document.getElementLength(start, ElementPropertiesType.paragraphProperties);
        if (whole)
            return start < end && start == paragraphStart &&
                document.getParagraphStart(Math.max(start, end - 1), ElementPropertiesType.paragraphProperties)
                + document.getElementLength(Math.max(start, end - 1), ElementPropertiesType.paragraphProperties) <= end + 1;
        return end <= paragraphEnd;
    }

    /**
     * Stops the work the view runs in the background for the document (search, layout), when the
     * editor goes.
     */
    public void cancelBackgroundTasks()
    {
        stopSearch();
        dropDocumentScanner();
        if (docBoxMaster != null)
            docBoxMaster.dispose();
        docBoxMaster = null;
    }

    /** The whole document's word counter, made when first asked for (see getDocumentScanner). */
    private BackgroundTextScanner documentScanner;

    /**
     * The word counter of the whole document, kept by the background layout model; null when the
     * layout keeps none.
     */
    public BackgroundTextScanner getDocumentScanner()
    {
        if (docBoxMaster instanceof DocumentBoxesModel)
            return ((DocumentBoxesModel) docBoxMaster).getStatsUpdater();
        // This view lays out with a plain DocumentBoxMaster: the counter of the whole document
        // runs over the current layout (list labels) until the layout is replaced.
        if (documentScanner == null && docBoxMaster != null)
        {
            documentScanner = new BackgroundTextScanner(document, docBoxMaster);
            documentScanner.start();
        }
        return documentScanner;
    }

    /**
     * Stops the whole-document counter of a layout that is being replaced.
     */
    private void dropDocumentScanner()
    {
        if (documentScanner != null)
            documentScanner.stop();
        documentScanner = null;
    }

    public ElementRangeSink getTextSource()
    {
        return document;
    }

    /**
     * Writes an edited graphic back: the changed properties (position, size, rotation as the
     * graphic collected them), then, when newPosition differs from position, its anchor character
     * moves there.
     */
    public void updateGraphic(DrawingLayout graphic, int graphicId, int position, Integer newPosition,
        HashMap<Integer, Property> properties, boolean relayoutOnly)
    {
        if (document == null)
            return;
        boolean edit = beginEdit();
        if (properties != null && !properties.isEmpty())
            document.changeGraphic(graphicId, position, properties);
        if (newPosition != null && newPosition.intValue() != position)
        {
            ElementProperties anchor = document.getProperties(position, ElementPropertiesType.spanProperties);
            CharSequence anchorText = document.getText(position, 1);
            document.deleteRange(position, 1);
            int target = newPosition.intValue() > position ? newPosition.intValue() - 1 : newPosition.intValue();
            document.insertTextAt(target, anchorText);
            document.addSpanProperties(target, 1, anchor);
            updateCursor(graphicId, target);
        }
        endEdit(edit);
        refresh();
    }

    /**
     * The text of a text box shape: the text box with that id (the shape's shapeId property)
     * among the document's text boxes.
     */
    public ElementRangeSink findElementByShapeId(int shapeId)
    {
        return docModel == null ? null : docModel.getTextBoxes().getSubDocument(shapeId);
    }

    /**
     * Shows the picture in the file in place of the one of that graphic: the graphic's image
     * source (its shape id) now reads the file.
     */
    public void replaceImage(int graphicId, int position, File file, String mimeType)
    {
        if (docModel == null)
            return;
        DrawingLayout graphic = docModel.getGraphic(graphicId);
        docModel.setImageSource(graphic.getShapeId(), new ImageFile(file, mimeType));
        refresh();
    }

    /**
     * Applies changed graphic properties (as setSize or setPosition collected them) to the graphic
     * with that id anchored at position, undoably.
     */
    public void changeGraphicProperties(DrawingLayout graphic, int graphicId, int position, int anchorPosition,
        HashMap<Integer, Property> properties, boolean relayoutOnly)
    {
        if (document == null)
            return;
        boolean edit = beginEdit();
        document.changeGraphic(graphicId, position, properties);
        endEdit(edit);
        refresh();
    }

    /**
     * Removes a text box at the cursor from the text: the field there whose property 1300 names
     * the text box (its index among the document's text boxes), with the text it covers. The text
     * box dialog lists the text boxes at the cursor.
     */
    public void removeTextBox(ElementRangeSink textBox)
    {
        if (document == null)
            return;
        int boxId = document.getTextModel().getTextBoxes().getSubDocumentIndex(textBox);
        int pos = getCursorPosition();
        RangesTree.Range<ElementProperties> field = null;
        synchronized (document.getFieldsTree())
        {
            FlaggedListIterator<ElementProperties> fields = document.getFieldsCursor(pos);
            while (field == null && fields.hasNext())
            {
                ElementProperties props = fields.next();
                if (boxId >= 0 && props.getIntProperty(1300, -1) == boxId)
                    field = document.findField(props, pos);
            }
        }
        if (field != null)
        {
            boolean edit = beginEdit();
            document.removeRangeUndoable(field.getStartPosition(), field.getEndPosition() - field.getStartPosition());
            endEdit(edit);
            refresh();
        }
    }

    /**
     * The layout position at a screen point, for the table border grips: the cursor state there
     * (getCursorAt), with span set when a border of a top-level table lies within snapDistance
     * view pixels of the point: a column border (end 2, the right edge of the cell at span.index)
     * or a row border (end 4, the bottom edge of row span.flags, span.extra high, whose first cell
     * is at span.index). span.spanBox is the table, span.left its start, span.count the cell's
     * position and span.depth its level + 1 (what computeBounds takes); the state's table row and
     * line marker are the table and that cell. Otherwise the span stays null.
     */
    public LayoutState hitTest(int x, int y, int snapDistance)
    {
        LayoutState state = new LayoutState();
        state.copyFrom(getCursorAt(x, y));
        if (docBoxMaster == null || document == null)
            return state;
        IntRef modelX = new IntRef();
        IntRef modelY = new IntRef();
        coordViewToModel(x, y, modelX, modelY, layoutDrawer, null);
        int mx = modelX._value;
        int my = modelY._value;
        int snap = Math.max(1, scaleXToModel(snapDistance));
        synchronized (docBoxMaster.getBoxMaster())
        {
            int best = snap + 1;
            NodeIterator it = docBoxMaster.getDocumentBox().cursorAt(0);
            int top = 0;
            int pos = 0;
            while (it != null && it.hasNext() && top <= my + snap)
            {
                LayoutNode child = it.next();
                if (child instanceof TableLayout && my >= top - snap && my <= top + child.height() + snap)
                {
                    TableLayout table = (TableLayout) child;
                    int rowTop = top;
                    for (int row = 0; row < table.getRowCount(); row++)
                    {
                        int rowBottom = rowTop + table.getRowHeight(row);
                        int cellX = tableLeft(table);
                        for (int cell = table.getFirstCellIndex(row); cell <= table.getLastCellIndex(row); cell++)
                        {
                            cellX += table.getCell(cell).width();
                            int distance = Math.abs(mx - cellX);
                            if (my >= rowTop && my < rowBottom && distance < best)
                            {
                                best = distance;
                                setBorderHit(state, table, pos, cell, row, 2);
                            }
                        }
                        int distance = Math.abs(my - rowBottom);
                        if (mx >= tableLeft(table) - snap && mx <= cellX + snap && distance < best)
                        {
                            best = distance;
                            setBorderHit(state, table, pos, table.getFirstCellIndex(row), row, 4);
                        }
                        rowTop = rowBottom;
                    }
                }
                top += child.height();
                pos += child.length();
            }
        }
        return state;
    }

    /** Where the drawer puts a top-level table's left edge (BoxMasterLayout.layoutTable). */
    private int tableLeft(TableLayout table)
    {
        return layoutDrawer.isPageViewMode() ? table.getAvailableWidth() : 0;
    }

    private static void setBorderHit(LayoutState state, TableLayout table, int tableStart, int cell, int row, int end)
    {
        LayoutState.BoxSpan span = new LayoutState.BoxSpan();
        span.end = end;
        span.spanBox = table;
        span.left = tableStart;
        span.index = tableStart + table.getTextOffset(cell);
        span.count = span.index;
        span.depth = 2;
        span.flags = row;
        span.extra = table.getRowHeight(row);
        state.span = span;
        state.setTableCell(table, table.getCell(cell));
    }

    /**
     * The timer the controllers schedule their delayed presses on (a long press on a grip).
     */
    public Timer getScheduler()
    {
        if (scheduler == null)
            scheduler = new Timer("WordViewScheduler", true);
        return scheduler;
    }

    /**
     * Where the grips of a border of the top-level table (level 1) at position stand, in view
     * pixels: left takes the x of the right edge of the cell at position (a column border), right
     * the y of the bottom edge of that cell's row (a row border). box is not read.
     */
    public void computeBounds(int position, int level, LayoutNode box, IntRef left, IntRef right)
    {
        if (docBoxMaster == null)
            return;
        synchronized (docBoxMaster.getBoxMaster())
        {
            NodeIterator it = docBoxMaster.getDocumentBox().cursorAt(0);
            int top = 0;
            int pos = 0;
            while (it != null && it.hasNext())
            {
                LayoutNode child = it.next();
                if (child instanceof TableLayout && position >= pos && position < pos + child.length())
                {
                    TableLayout table = (TableLayout) child;
                    int rowTop = top;
                    for (int row = 0; row < table.getRowCount(); row++)
                    {
                        int rowBottom = rowTop + table.getRowHeight(row);
                        int cellX = tableLeft(table);
                        for (int cell = table.getFirstCellIndex(row); cell <= table.getLastCellIndex(row); cell++)
                        {
                            cellX += table.getCell(cell).width();
                            if (pos + table.getTextOffset(cell) == position)
                            {
                                IntRef viewX = new IntRef();
                                IntRef viewY = new IntRef();
                                modelToViewArea(cellX, (rowTop + rowBottom) / 2, null, viewX, viewY);
                                left._value = viewX._value;
                                modelToViewArea(cellX, rowBottom, null, viewX, viewY);
                                right._value = viewY._value;
                                return;
                            }
                        }
                        rowTop = rowBottom;
                    }
                }
                top += child.height();
                pos += child.length();
            }
        }
    }

    /**
     * Applies a dragged table border (the state of the border press, WordTouchController2) as
     * one undo step: a column border widens the cells before it by size (layout pixels) and
     * narrows those after it as much, row by row; a row border gives its row the height size
     * (layout pixels) as its minimum height. The cells' widths and the row's height are set in
     * twips in the table's cell and row properties; the table is then laid out again
     * (notifyTableResize).
     */
    public void applyResize(WordTouchController2.SelectionState selectionState, int size)
    {
        LayoutState.BoxSpan span = selectionState.selectedBox.span;
        if (document == null || span == null || size == 0)
            return;
        TableLayout table = span.spanBox;
        int tableStart = span.left;
        int level = span.depth - 1;
        boolean edit = beginEdit();
        if (span.end == 1 || span.end == 2)
        {
            for (Pair<TableCell, TableCell> pair : selectionState.selectedRanges)
            {
                if (pair.first != null)
                    setCellWidth(table, tableStart, pair.first, level, size);
                if (pair.second != null)
                    setCellWidth(table, tableStart, pair.second, level, -size);
            }
        }
        else
        {
            int rowStart = tableStart + table.getTextOffset(table.getFirstCellIndex(span.flags));
            int rowEnd = rowStart + document.getTableElementLength(rowStart, level, ElementPropertiesType.tableRowProperties);
            HashMapElementProperties row = copyOf(document.getTableProperties(rowStart, level, ElementPropertiesType.tableRowProperties));
            row.setProperty(1102, IntProperty.create(drawCanvas.pixelsToTenths(Math.max(1, size))));
            document.setTableProperties(ElementPropertiesType.tableRowProperties, rowStart, rowEnd, row);
        }
        if (document instanceof TextDocument)
            ((TextDocument) document).notifyTableResize(tableStart, table.length(), true);
        endEdit(edit);
        refresh();
    }

    /** Gives the cell its width plus delta (layout pixels), as an absolute width in twips. */
    private void setCellWidth(TableLayout table, int tableStart, TableCell cell, int level, int delta)
    {
        int cellStart = tableStart + table.getTextOffset(table.getCellIndex(cell));
        int cellEnd = cellStart + document.getTableElementLength(cellStart, level, ElementPropertiesType.cellProperties);
        HashMapElementProperties props = copyOf(document.getTableProperties(cellStart, level, ElementPropertiesType.cellProperties));
        Property old = props.getProperty(503);
        int twips = old instanceof WidthProperty && ((WidthProperty) old).getType() == 2
            ? ((WidthProperty) old).getValue() + drawCanvas.pixelsToTenths(delta)
            : drawCanvas.pixelsToTenths(cell.width() + delta);
        props.setProperty(503, new WidthProperty(2, Math.max(1, twips)));
        document.setTableProperties(ElementPropertiesType.cellProperties, cellStart, cellEnd, props);
    }

    private static HashMapElementProperties copyOf(ElementProperties properties)
    {
        HashMapElementProperties copy = new HashMapElementProperties();
        if (properties != null)
            properties.applyTo(copy);
        return copy;
    }

    /**
     * The keyboard's modifier keys as the edit controller maps them (4 shift, 8 selecting, 1 alt,
     * 2 sym): while shift or selecting is down, cursor moves extend the selection.
     */
    public void setMetaState(int metaState)
    {
        if ((metaState & 0xC) != 0)
        {
            if (!selecting)
                beginSelection();
        }
        else
            endSelection();
    }

    /**
     * Whether the document has a page before or after the one at the cursor. The flow view lays
     * the document out as one page; the page view overrides these.
     */
    public boolean hasPrevPage()
    {
        return false;
    }

    public boolean hasNextPage()
    {
        return false;
    }

    /**
     * Inserts a shape of that preset type at the cursor, inline and one inch square (914400 EMU),
     * with the preset's geometry, as the .doc importer gives a preset shape its own.
     */
    public void insertShape(int shapeType)
    {
        if (document == null)
            return;
        Shape shape = new Shape(0);
        GraphicsProperties props = new GraphicsProperties();
        props.setProperty(GraphicsProperties.shapeType, IntProperty.create(shapeType));
        // the preset's outline stands in the 0..21600 space of the .doc importer's shapes
        props.setProperty(GraphicsProperties.extent, new SizeProperty(21600, 21600));
        new DocPredefinedShapeConverter(true).applyPredefinedShape(props, shapeType);
        props.setProperty(GraphicsProperties.widthEmu, IntProperty.create(914400));
        props.setProperty(GraphicsProperties.heightEmu, IntProperty.create(914400));
        props.setProperty(GraphicsProperties.wrapMode, IntProperty.create(0));
        // the size the shape is laid out with stands in its style, as the importers put it
        ShapeStyleProperties style = new ShapeStyleProperties();
        style.setProperty(ShapeStyleProperties.WIDTH, IntProperty.create(914400));
        style.setProperty(ShapeStyleProperties.HEIGHT, IntProperty.create(914400));
        props.setProperty(GraphicsProperties.shadowProps, new ContainerProperty(style));
        shape.setProperties(props);
        boolean edit = beginEdit();
        int graphicId = document.getTextModel().addGraphicAndLog(new VectorGraphic(shape, 1));
        setSpanProperties(new SingleElementProperties(SpanProperties.GRAPHIC_ID, IntProperty.create(graphicId)), true);
        insertText("\uE005");
        endEdit(edit);
    }

    /**
     * The line box under the last touch point (setLastTouchPoint), where a dragged handle points.
     */
    public LayoutNode getHitElement()
    {
        return getCursorAt(lastTouchX, lastTouchY).getBox();
    }

    /**
     * The text position under the last touch point.
     */
    public int getHitIndex()
    {
        return getCursorAt(lastTouchX, lastTouchY)._textPos;
    }

    public DocumentBoxMaster getLayoutSource()
    {
        return docBoxMaster;
    }

    // ---- notes and comments ----

    /**
     * Inserts a footnote at the cursor: a new note text in the document's footnotes and its
     * reference mark, which names that note. Returns the position of the mark.
     */
    public int insertFootnote()
    {
        return insertNoteReference(docModel.getFootnotes(), SpanProperties.footnoteReference);
    }

    public int insertEndnote()
    {
        return insertNoteReference(docModel.getEndnotes(), SpanProperties.endnoteReference);
    }

    /**
     * The mark is the automatic note number (character 2, as the .doc reader keeps it), a special
     * character whose span property referenceProperty holds the note's index in notes.
     */
    private int insertNoteReference(DocumentHost notes, int referenceProperty)
    {
        int pos = getSelectionStart();
        boolean edit = beginEdit();
        int noteId = notes.addSubDocument();
        HashMapElementProperties props = new HashMapElementProperties();
        props.setProperty(referenceProperty, IntProperty.create(noteId));
        props.setProperty(SpanProperties.specialCharacter, BooleanProperty.TRUE);
        document.insertTextAt(pos, "\u0002");
        document.addSpanProperties(pos, 1, props);
        endEdit(edit);
        setSelection(pos + 1, pos + 1, true);
        return pos;
    }

    /**
     * Adds a comment on the selection (an empty range at the cursor without one): a new text in
     * the document's comments and the range it covers, whose property 1300 names it.
     */
    public void insertComment()
    {
        int start = getSelectionStart();
        boolean edit = beginEdit();
        int commentId = docModel.getComments().addSubDocument();
        document.setCommentRange(start, getSelectionEnd() - start,
            new SingleElementProperties(1300, IntProperty.create(commentId)));
        endEdit(edit);
        refresh();
    }

    /**
     * 1 when the text at the box is a footnote mark, 2 when it is an endnote mark, else 0.
     */
    public int getNoteType(LayoutState box)
    {
        if (document == null || box._textPos >= document.getLength())
            return 0;
        ElementProperties props = document.getProperties(box._textPos, ElementPropertiesType.spanProperties);
        if (props.getIntProperty(SpanProperties.footnoteReference, -1) != -1)
            return 1;
        if (props.getIntProperty(SpanProperties.endnoteReference, -1) != -1)
            return 2;
        return 0;
    }

    public boolean hasComment(LayoutState box)
    {
        return document != null && document.getCommentIndex(box._textPos) > 0;
    }

    // ---- formatting from elsewhere ----

    /**
     * The format painter: the span properties of the text at position go to the selection.
     */
    public void applyFormatFrom(int position)
    {
        if (document == null || position < 0 || position >= document.getLength())
            return;
        setSpanProperties(document.getProperties(position, ElementPropertiesType.spanProperties), false);
    }

    /**
     * The timer that the touch handlers run their delayed tasks on (the long press); its thread
     * does not keep the program alive.
     */
    public Timer getTimer()
    {
        if (timer == null)
            timer = new Timer(true);
        return timer;
    }

    // ---- spelling ----

    /**
     * The spell checker's tree of misspelled ranges, drawn underlined while checking is on. The
     * checker fills it on its own thread, under the lock it hands in.
     */
    public void setSpellCheckTree(IElementsTree<Integer> tree)
    {
        spellCheckTree = tree;
        invalidate();
    }

    public void setSpellCheckLock(ReentrantLock lock)
    {
        spellCheckLock = lock;
    }

    public void setSpellCheckEnabled(boolean enabled)
    {
        spellCheckEnabled = enabled;
        invalidate();
    }

    public boolean isSpellCheckActive()
    {
        return spellCheckEnabled && spellCheckTree != null && spellCheckLock != null;
    }

    public IElementsTree<Integer> getMisspellings()
    {
        return spellCheckTree;
    }

    public ReentrantLock getElementsTreeLock()
    {
        return spellCheckLock;
    }

    // ---- search ----

    public void setSearchCallback(SearchCallback callback)
    {
        searchCallback = callback;
    }

    public boolean canSearch()
    {
        return document != null;
    }

    public String getSearchText()
    {
        return searchText;
    }

    /**
     * Starts a search for text and selects the first match after (or before) the cursor. The
     * search matches case with flag 2 and wraps around the document end with flag 4.
     */
    public void startSearch(String text, int flags, boolean forward)
    {
        searchText = text;
        searchFlags = flags;
        if (forward)
            findNext();
        else
            findPrevious();
    }

    public void stopSearch()
    {
        searcher.cancel();
    }

    public void clearSearch()
    {
        stopSearch();
        searchText = null;
    }

    public void findNext()
    {
        showMatch(findMatch(true));
    }

    public void findPrevious()
    {
        showMatch(findMatch(false));
    }

    /**
     * The start of the next match after the selection start (or the previous one before it), or -1.
     */
    private int findMatch(boolean forward)
    {
        if (document == null || searchText == null || searchText.length() == 0)
            return -1;
        searcher.clearCancel();
        searcher.setText(caseFolded(getText(), searchFlags));
        searcher.setPattern(caseFolded(searchText, searchFlags));
        searcher.setWrapAround((searchFlags & 4) != 0);
        if (forward)
        {
            searcher.setPosition(hasSelection() ? getSelectionStart() + 1 : getSelectionStart());
            return searcher.find();
        }
        searcher.setPosition(getSelectionStart());
        return searcher.findBackward();
    }

    /** The text as the flags compare it: as it is with match case (2), else each char in lower case. */
    private static String caseFolded(CharSequence text, int flags)
    {
        char[] chars = text.toString().toCharArray();
        for (int i = 0; (flags & 2) == 0 && i < chars.length; i++)
            chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    private void showMatch(int pos)
    {
        if (pos >= 0)
        {
            setSelection(pos, pos + searchText.length(), true);
            // the editor's toolbar and keyboard follow the match selected
            uiHandler.updateDocumentAsync();
        }
        if (searchCallback != null)
            searchCallback.onSearchFinished(pos >= 0);
    }

    /**
     * Counts the matches of text from the cursor to the document end; the callback gets the count
     * (-1 when there is none) and the first match.
     */
    public void countMatches(String text, CharSequence replacement, int flags)
    {
        reportMatches(text, getSelectionStart(), true, flags);
    }

    public void countMatchesFromStart(String text, CharSequence replacement, int flags)
    {
        reportMatches(text, 0, false, flags);
    }

    private void reportMatches(String text, int from, boolean noneIsNegative, int flags)
    {
        searchText = text;
        searchFlags = flags;
        int count = 0;
        int first = -1;
        if (document != null && text.length() > 0)
        {
            String content = caseFolded(getText(), flags);
            String folded = caseFolded(text, flags);
            for (int pos = content.indexOf(folded, from); pos >= 0; pos = content.indexOf(folded, pos + text.length()))
            {
                if (first < 0)
                    first = pos;
                count++;
            }
        }
        if (count == 0)
            postFindResult(noneIsNegative ? -1 : 0, getSelectionStart(), getSelectionStart());
        else
            postFindResult(count, first, first + text.length());
    }

    /**
     * The callback hears of a count or a replace-all later, on the UI thread, as from a search
     * run in the background: the host closes the dialog that started it before it opens the next.
     */
    private void postFindResult(final int count, final int start, final int end)
    {
        final SearchCallback callback = searchCallback;
        if (callback == null)
            return;
        Runnable report = new Runnable()
        {
            @Override
            public void run()
            {
                callback.onFindResult(count, start, end);
            }
        };
        if (uiHandler != null)
            uiHandler.postDelayed(report, 0);
        else
            report.run();
    }

    /**
     * Replaces every match of text in the document; the callback gets the count and the last
     * replacement.
     */
    public void replaceAll(String text, CharSequence replacement, int flags)
    {
        int count = 0;
        int end = getSelectionStart();
        if (document != null && text.length() > 0)
        {
            String folded = caseFolded(text, flags);
            int pos = caseFolded(document.getText(0, document.getLength()), flags).indexOf(folded);
            // all the replacements are one step to undo
            if (pos >= 0)
                docModel.beginUndoGroup();
            while (pos >= 0)
            {
                document.deleteRange(pos, text.length());
                document.insertTextAt(pos, replacement);
                count++;
                end = pos + replacement.length();
                pos = caseFolded(document.getText(0, document.getLength()), flags).indexOf(folded, end);
            }
            if (count > 0)
                docModel.endCommand();
            refresh();
        }
        postFindResult(count, end, end);
    }

    /**
     * Replaces the selected match (if the selection is one) and selects the next one.
     */
    public void replaceNext(CharSequence replacement)
    {
        replaceMatch(replacement, true);
    }

    public void replacePrevious(CharSequence replacement)
    {
        replaceMatch(replacement, false);
    }

    private void replaceMatch(CharSequence replacement, boolean forward)
    {
        int count = 0;
        if (searchText != null && hasSelection() && caseFolded(searchText, searchFlags).equals(caseFolded(getSelectedText(), searchFlags)))
        {
            insertText(replacement);
            count = 1;
        }
        int pos = findMatch(forward);
        int start = pos >= 0 ? pos : getSelectionStart();
        int end = pos >= 0 ? pos + searchText.length() : getSelectionEnd();
        if (searchCallback != null)
            searchCallback.onReplaceFinished(count, start, end);
    }

    // ---- cursor moves on the text ----

    public void moveToDocumentStart()
    {
        setSelection(0, 0, true);
    }

    public void moveToDocumentEnd()
    {
        int length = document == null ? 0 : document.getLength();
        setSelection(length, length, true);
    }

    public void selectToDocStart()
    {
        setSelection(selectionAnchorOrStart(), 0, true);
    }

    public void selectToDocEnd()
    {
        setSelection(selectionAnchorOrStart(), document == null ? 0 : document.getLength(), true);
    }

    private int selectionAnchorOrStart()
    {
        return selectionAnchor >= 0 ? selectionAnchor : selectionStart;
    }

    public void moveCharLeft()
    {
        int pos = hasSelection() ? getSelectionStart() : Math.max(0, selectionEnd - 1);
        setSelection(pos, pos, true);
    }

    public void moveCharRight()
    {
        int pos = hasSelection() ? getSelectionEnd() : selectionEnd + 1;
        setSelection(pos, pos, true);
    }

    /**
     * Moves to the start of the word before the cursor (skipping the spaces before it).
     */
    public void moveWordLeft()
    {
        CharSequence text = getText();
        int pos = Math.min(selectionEnd, text.length());
        while (pos > 0 && !Character.isLetterOrDigit(text.charAt(pos - 1)))
            pos--;
        while (pos > 0 && Character.isLetterOrDigit(text.charAt(pos - 1)))
            pos--;
        setSelection(pos, pos, true);
    }

    /**
     * Moves past the end of the word after the cursor (and the spaces after it).
     */
    public void moveWordRight()
    {
        CharSequence text = getText();
        int pos = selectionEnd;
        while (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos)))
            pos++;
        while (pos < text.length() && !Character.isLetterOrDigit(text.charAt(pos)))
            pos++;
        setSelection(pos, pos, true);
    }

    public void scrollBackward()
    {
        scrollBy(0, -viewRect.height());
    }

    public void scrollForward()
    {
        scrollBy(0, viewRect.height());
    }

    /**
     * Scrolls one screen up and puts the cursor on the text at the top of the view.
     */
    public void pageUp()
    {
        scrollBackward();
        moveCursorToViewTop();
    }

    public void pageDown()
    {
        scrollForward();
        moveCursorToViewTop();
    }

    private void moveCursorToViewTop()
    {
        LayoutState state = getCursorAt(0, 0);
        if (state._textPos >= 0)
            setSelection(state._textPos, state._textPos, false);
    }

    // ---- line-wise moves ----

    /**
     * The text position on the line above (up) or below the cursor line, at the cursor's x.
     */
    private int positionOnNextLine(boolean up)
    {
        IntRef x = new IntRef();
        IntRef y = new IntRef();
        getCursorScreenPos(x, y);
        int lineHeight = Math.max(1, scaleYToView(cursorState.getHeight()));
        return getCursorAt(x._value, up ? y._value - 1 : y._value + lineHeight + 1)._textPos;
    }

    /**
     * The text position at the start (or end) of the cursor's line.
     */
    private int positionOnCursorLine(boolean end)
    {
        IntRef x = new IntRef();
        IntRef y = new IntRef();
        getCursorScreenPos(x, y);
        return getCursorAt(end ? Short.MAX_VALUE : Short.MIN_VALUE, y._value + 1)._textPos;
    }

    private void moveTo(int pos)
    {
        setSelection(pos, pos, true);
    }

    public void moveUp()
    {
        moveTo(positionOnNextLine(true));
    }

    public void moveDown()
    {
        moveTo(positionOnNextLine(false));
    }

    public void extendUp()
    {
        extendSelectionTo(positionOnNextLine(true));
    }

    public void extendDown()
    {
        extendSelectionTo(positionOnNextLine(false));
    }

    /**
     * Moves the free end of the selection one character (or, with byWord, one word) left.
     */
    public void extendLeft(boolean byWord)
    {
        if (selectionAnchor < 0)
            selectionAnchor = selectionStart;
        int anchor = selectionAnchor;
        int end = selectionStart == anchor ? selectionEnd : selectionStart;
        setSelection(end, end, false);
        if (byWord)
            moveWordLeft();
        else
            moveCharLeft();
        extendSelectionTo(selectionEnd);
    }

    /**
     * Moves the free end of the selection one character (or, with byWord, one word) right.
     */
    public void extendRight(boolean byWord)
    {
        if (selectionAnchor < 0)
            selectionAnchor = selectionStart;
        int anchor = selectionAnchor;
        int end = selectionStart == anchor ? selectionEnd : selectionStart;
        setSelection(end, end, false);
        if (byWord)
            moveWordRight();
        else
            moveCharRight();
        extendSelectionTo(selectionEnd);
    }

    public void moveToLineStart()
    {
        moveTo(positionOnCursorLine(false));
    }

    public void moveToLineEnd()
    {
        moveTo(positionOnCursorLine(true));
    }

    public void selectToLineStart()
    {
        extendSelectionTo(positionOnCursorLine(false));
    }

    public void selectToLineEnd()
    {
        extendSelectionTo(positionOnCursorLine(true));
    }

    /**
     * Scrolls one screen up and extends the selection to the text at the top of the view.
     */
    public void selectPageUp()
    {
        scrollBackward();
        extendSelectionTo(getCursorAt(0, 0)._textPos);
    }

    public void selectPageDown()
    {
        scrollForward();
        extendSelectionTo(getCursorAt(0, 0)._textPos);
    }

    // ---- state ----

    public Serializable saveState()
    {
        ViewState state = new ViewState();
        state.selectionStart = selectionStart;
        state.selectionEnd = selectionEnd;
        state.scrollX = getScrollX();
        state.scrollY = _scrollY;
        state.zoom = getZoom();
        return state;
    }

    public void restoreState(Serializable saved)
    {
        if (!(saved instanceof ViewState))
            return;
        ViewState state = (ViewState)saved;
        setSelection(state.selectionStart, state.selectionEnd);
        setScrollPosition(state.scrollX, state.scrollY);
    }

    /**
     * The document's layout: an undo gives back the state saved as its step began, once the undo
     * has ended (the layout of the undone text is made first, at the document's version then).
     */
    @Override
    public void setViewState(final Serializable viewState)
    {
        uiHandler.postDelayed(new Runnable() {
            public void run()
            {
                restoreState(viewState);
            }
        }, 0);
    }

    public NavigationUnit getNavigation()
    {
        return navigation;
    }

    public void setNavigation(NavigationUnit navigation)
    {
        if (navigation != null)
            this.navigation = navigation;
    }

    public ThumbnailTarget getThumbnailTarget()
    {
        return thumbnailTarget;
    }

    public void setThumbnailTarget(ThumbnailTarget target)
    {
        thumbnailTarget = target;
    }

    /**
     * Paints the view on the widget's canvas.
     */
    public void draw(Canvas canvas)
    {
        drawCanvas.attachCanvas(canvas);
        if (backgroundPaint.getColor() != 0)
            canvas.drawRect(viewRect.left, viewRect.top, viewRect.right, viewRect.bottom, backgroundPaint);
        // the selection is marked for the drawer, which fills the selected runs' path
        if (hasSelection())
            tableSelection.set(getSelectionStart(), getSelectionEnd());
        repaintVisible(viewRect.left, viewRect.top);
        tableSelection.setActive(false);
        // the text cursor: a bar of the line's height where the cursor state stands
        if (editMode && cursorVisible && !hasSelection() && cursorState.isValid())
        {
            getCursorScreenPos(tmpX, tmpY);
            canvas.drawRect(tmpX._value, tmpY._value, tmpX._value + Math.max(1, drawCanvas.getDensity()),
                tmpY._value + scaleYToView(cursorState.getHeight()), cursorPaint);
        }
    }
}
