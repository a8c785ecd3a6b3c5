package com.fenlerel.office.word.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.fenlerel.office.recentFiles.RecentFilesClient;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.BoxMaster.BoxMasterLayout;
import com.fenlerel.office.word.view.BoxMaster.Drawer;
import com.fenlerel.office.word.view.BoxMaster.TableLayoutBase;
import com.fenlerel.office.word.view.BoxMaster.WebLayoutWrapper;
import com.fenlerel.office.word.view.canvas.RenderContext;
import com.fenlerel.office.word.view.layout.LayoutNode;

/**
 * Layout without pages: text flows in one column as wide as the view (at the current zoom) minus
 * a horizontal margin on each side, so a zoom change wraps the text again.
 */
public class FlowView extends View
{
    /**
     * Margin around the column in dp.
     */
    private static final int MARGIN_DP = 8;

    private float _zoom = 0.75f;
    private int _scrollX;
    private WebLayoutWrapper wrapper;
    private final BoxRect clipRect = new BoxRect();
    private final BoxRect visibleRect = new BoxRect();

    public FlowView(View.Host activity, RenderContext canvas, boolean useLongClick)
    {
        super(activity, canvas, useLongClick);
    }

    @Override
    protected TableLayoutBase createBoxMaster()
    {
        wrapper = new WebLayoutWrapper();
        wrapper.setLayoutContext(drawCanvas.createCanvas());
        wrapper.setLayoutWidth(getLayoutWidth());
        return wrapper;
    }

    private int getMargin()
    {
        return (int)(MARGIN_DP * drawCanvas.getDensity());
    }

    /**
     * The column width in model pixels: the view width at this zoom minus both margins.
     */
    private int getLayoutWidth()
    {
        int width = (int)(viewRect.width() / _zoom) - 2 * getMargin();
        return width > 0 ? width : 1;
    }

    @Override
    public float getZoom()
    {
        return _zoom;
    }

    @Override
    public float clampZoom(float zoom)
    {
        // Zoom is kept within 0.25..4; the fit modes (negative) mean 100 % here.
        if (zoom <= 0)
            return 1f;
        return zoom < 0.25f ? 0.25f : zoom > 4f ? 4f : zoom;
    }

    @Override
    public void applyZoom(float zoom)
    {
        zoom = clampZoom(zoom);
        if (Math.abs(zoom - _zoom) < 0.0001f)
            return;
        // The scroll (model pixels) stays; the column width changes with the zoom, so the text is
        // laid out again.
        _zoom = zoom;
        rewrap();
        if (zoomListener != null)
            zoomListener.onZoomChanged(zoom);
    }

    private void rewrap()
    {
        if (wrapper == null)
            return;
        wrapper.setLayoutWidth(getLayoutWidth());
        wrapper.relayout();
        needsRelayout = true;
        relayout();
        updateScrollBounds();
    }

    @Override
    public void layoutPages(int left, int top, int right, int bottom, boolean changed, int animate)
    {
        boolean widthChanged = right - left != viewRect.width();
        super.layoutPages(left, top, right, bottom, changed, animate);
        if (widthChanged)
            rewrap();
    }

    @Override
    public int getScrollX()
    {
        return _scrollX;
    }

    /**
     * Takes screen pixels, like the page view.
     */
    @Override
    public void scrollBy(int dx, int dy)
    {
        super.scrollBy((int)(dx / _zoom), (int)(dy / _zoom));
    }

    @Override
    public int getMaxScrollX()
    {
        // The column is as wide as the view.
        return 0;
    }

    @Override
    public int getMaxScrollY()
    {
        if (docBoxMaster == null)
            return 0;
        int max = docBoxMaster.getDocumentHeight() + 2 * getMargin() - (int)(viewRect.height() / _zoom);
        return max > 0 ? max : 0;
    }

    @Override
    protected void setScrollPosition(int x, int y)
    {
        _scrollX = Math.max(getMinScrollX(), Math.min(x, getMaxScrollX()));
        _scrollY = Math.max(getMinScrollY(), Math.min(y, getMaxScrollY()));
        updateVisiblePages();
        notifyScrollChanged();
    }

    @Override
    public int modelXToView(int xValue, int yValue, LayoutNode layoutNode)
    {
        return (int)((xValue + getMargin() - _scrollX) * _zoom + 0.5f);
    }

    @Override
    public int modelYToView(int yValue)
    {
        return (int)((yValue + getMargin() - _scrollY) * _zoom + 0.5f);
    }

    @Override
    public int viewXToModel(int xValue)
    {
        return (int)(xValue / _zoom + _scrollX) - getMargin();
    }

    @Override
    public int viewYToModel(int yValue)
    {
        return (int)(yValue / _zoom + _scrollY) - getMargin();
    }

    /**
     * The top of the text as a page with the A-series aspect ratio, its longer side fitted to
     * size: a column 841 model pixels wide with its margins gives a page 1189 high, and size 200 a
     * 141 x 200 bitmap.
     */
    @Override
    protected Bitmap renderThumbnail(int size)
    {
        if (layoutDrawer == null || viewRect.width() <= 0)
            return null;
        int realWidth = getLayoutWidth() + 2 * getMargin();
        int realHeight = realWidth * 1189 / 841;
        int bitmapWidth = realWidth > realHeight ? size : realWidth * size / realHeight;
        int bitmapHeight = realWidth > realHeight ? realHeight * size / realWidth : size;
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, RecentFilesClient.THUMB_CONFIG);
        // Density 0: the thumbnail is not density-scaled when drawn later.
        bitmap.setDensity(0);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        float scale = (float)bitmapWidth / realWidth;
        canvas.scale(scale, scale);
        RenderContext context = drawCanvas.createCanvas();
        context.attachCanvas(canvas);
        Drawer drawer = new BoxMasterLayout(null, context, docBoxMaster, document, docModel);
        int margin = getMargin();
        BoxRect content = new BoxRect(margin, 0, realWidth - margin, realHeight);
        BoxRect display = new BoxRect(0, 0, realWidth, realHeight);
        drawer.setBounds(content, display);
        drawer.layoutRange(margin, margin, 0, realHeight, visibleRange.getEnd());
        return bitmap;
    }

    /**
     * Draws the laid out text from the top of the view to its bottom.
     */
    @Override
    protected void repaintVisible(int minWidth, int minHeight)
    {
        if (layoutDrawer == null || docBoxMaster == null)
            return;
        int margin = getMargin();
        int height = (int)(viewRect.height() / _zoom) + 1;
        int width = getLayoutWidth();
        int saveCount = drawCanvas.save();
        try
        {
            drawCanvas.setCanvasScale(_zoom);
            // Model pixels: the column starts one margin in; what is scrolled off is above the
            // window.
            clipRect.set(margin - _scrollX, margin - _scrollY, width, docBoxMaster.getDocumentHeight());
            visibleRect.set(0, 0, width + 2 * margin, height);
            layoutDrawer.setBounds(clipRect, visibleRect);
            layoutDrawer.layoutRange(margin - _scrollX, margin - _scrollY, 0, height + _scrollY, visibleRange.getEnd());
        }
        finally
        {
            drawCanvas.restoreToCount(saveCount);
        }
        super.repaintVisible(minWidth, minHeight);
    }
}
