/*
 * An Android view that shows a Document2 and listens to its events. Paging, zoom, scrolling,
 * drawing and link handling go to the current PageLayout, and touches go to the current
 * TouchHandler. setDisplayMode picks both, and only SINGLE_PAGE sets them. setDocument must run
 * before setDisplayMode, which passes the layout's content size to the document, and setViewHub
 * must run before goToPage. Size changes recompute the document's offset and schedule a debounced
 * document.refresh.
 */
package com.fenlerel.pageview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public abstract class PageView extends View implements PageListener {
    private float dpiX;
    private float dpiY;
    private PageDisplayMode displayMode = PageDisplayMode.SINGLE_PAGE;
    /**
     * One shared task, so scheduleRedraw can cancel a pending run before posting again.
     */
    private final Runnable redrawTask = new RedrawTask();
    protected PageViewHub viewHub;
    protected PageLayout layout;
    /**
     * Created with the view, so the single-page layout and its touch handler exist before any
     * display mode is set; setDisplayMode installs them.
     */
    protected final PageScrollController singleLayout = new PageScrollController(this);
    protected final SinglePageTouchHandler singleTouch = new SinglePageTouchHandler(singleLayout);

    protected TouchHandler touchHandler;
    protected Document2 document;
    private int textColor;
    private float textSizePx;

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the theme's primary text color, preferring the color list's default color when the
        // attribute resolves to a list.
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        ColorStateList colors = a.getColorStateList(a.getIndex(0));
        if (colors != null) {
            textColor = colors.getDefaultColor();
        } else {
            textColor = a.getColor(a.getIndex(0), -2);
        }
        a.recycle();

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // 18 scaled pixels, so the size follows the user's font scale setting.
        textSizePx = 18f * metrics.scaledDensity;
    }

    public void pageUp() {
        layout.pageUp();
    }

    public void pageDown() {
        layout.pageDown();
    }

    @Override
    public void onLinkAction(int page, LinkInfo2 linkInfo) {
        layout.onLinkAction(page, linkInfo);
    }

    public void setDisplayMode(PageDisplayMode displayMode) {
        this.displayMode = displayMode;

        // Only SINGLE_PAGE installs a layout; any other mode is stored but leaves layout and
        // touchHandler as they were.
        switch(this.displayMode) {
        case SINGLE_PAGE:
            layout = singleLayout;
            touchHandler = singleTouch;
            layout.setSize(getWidth(), getHeight());
            // Needs the document to be set first; the layout gets the current size before the
            // document is told the content size.
            document.setOffset(layout.getContentWidth(), layout.getContentHeight());
            break;
        }

        invalidate();
    }

    public void setViewHub(PageViewHub viewHub) {
        this.viewHub = viewHub;
        viewHub.addView(this);
    }

    public void zoomIn() {
        layout.zoomIn();
    }

    public void zoomOut() {
        layout.zoomOut();
    }

    public void refreshLayout() {
        layout.refresh();
    }

    public PageDisplayMode getDisplayMode() {
        return displayMode;
    }

    protected void scheduleRedraw() {
        // Removing the pending task first collapses a burst of calls into one document.refresh,
        // run 250 ms after the last call.
        removeCallbacks(redrawTask);
        postDelayed(redrawTask, 250L);
    }

    public float getDpiX() {
        return dpiX;
    }

    public int getTextColor() {
        return textColor;
    }

    public abstract PageSource getPageSource();

    public void scrollTo(int pageNumber, float x, float y) {
        layout.scrollTo(pageNumber, x, y);
    }

    public void setDocument(Document2 document) {
        this.document = document;
        singleTouch.setDocument(document);
        document.addListener(this);
    }

    public void goToPage(int pageNumber) {
        viewHub.goToPage(pageNumber);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (layout != null) {
            layout.onDraw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        dpiX = metrics.xdpi;
        dpiY = metrics.ydpi;

        // Some displays report no density; 96 dpi is used in that case.
        if (dpiX <= 0.0f || dpiY <= 0.0f) {
            Log.d("PDF", "Can't get screen dpi.");
            dpiX = 96.0f;
            dpiY = 96.0f;
        }

        // Before a display mode is chosen there is no layout and nothing to resize.
        if (layout != null) {
            layout.setSize(w, h);
            document.setOffset(layout.getContentWidth(), layout.getContentHeight());
            scheduleRedraw();
        }
    }

    @Override
    public void onContentLoaded(final PageContent content) {
        // Posted to the view's message queue so the layout is updated on the UI thread, whatever
        // thread reported the load.
        post(new Runnable() {
            @Override
            public void run() {
                layout.onContentLoaded(content);
            }
        });
    }

    @Override
    public void onContentUpdated(PageContent pageContent) {
        layout.onContentUpdated(pageContent);
    }

    @Override
    public void onPageEvent(PageEvent event) {
        invalidate();
    }

    @Override
    public void onContentChanged(PageContent pageContent) {
        layout.onContentChanged(pageContent);
    }

    @Override
    public void onContentInvalidated(PageContent pageContent) {
        invalidate();
        touchHandler.onContentInvalidated(pageContent);
    }

    public float getTextSize() {
        return textSizePx;
    }

    @Override
    public void onPageSelected() {
        layout.onPageSelected();
        touchHandler.onPageSelected();
    }

    @Override
    public void onDocumentLoading() {
    }

    @Override
    public void onRedrawNeeded() {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are offered to the handler only once a document is loaded; unhandled or early
        // events fall through to the default View handling.
        if (document != null && document.getState() == DocumentState.LOADED && touchHandler.onTouchEvent(event)) {
            return true;
        }

        return super.onTouchEvent(event);
    }

    public static interface PageSource {
        String getFilePath();
        String getName();
        Bitmap getPreview();
        Bitmap getThumbnail();
    }

    public static interface RedrawListener {
        void onRedraw();
    }

    /**
     * Runs on the UI thread after scheduleRedraw's delay and asks the document to refresh.
     */
    class RedrawTask implements Runnable {
        @Override
        public void run() {
            document.refresh();
        }
    }
}
