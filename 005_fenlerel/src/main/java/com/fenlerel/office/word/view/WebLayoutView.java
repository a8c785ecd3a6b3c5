/*
 * Lays a document out as one continuous column, the view width less a horizontal margin on each
 * side, and maps between view, logical and page coordinates. Page and layout coordinates are the
 * same here, so the page conversion methods return their input unchanged. Scrolling is tied to a
 * text position: updateStartTextPos records the first visible text offset and the offset within
 * its row, and restoreScrollPos rebuilds the scroll value from them after layout changes.
 * renderPreview blocks on validZone until enough text is laid out, then draws into the caller's
 * bitmap.
 */
package com.fenlerel.office.word.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.Log;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.util.OffsetPoint;
import com.fenlerel.office.recentFiles.RecentFilesList;
import com.fenlerel.office.word.YotaphoneWordServiceImpl;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.BoxMaster.BoxDrawer;
import com.fenlerel.office.word.view.BoxMaster.BoxLayout;
import com.fenlerel.office.word.view.BoxMaster.LayoutState;
import com.fenlerel.office.word.view.BoxMaster.TableAwareBoxMaster;
import com.fenlerel.office.word.view.BoxMaster.WebLayoutWrapper;
import com.fenlerel.office.word.view.layout.LayoutBox;
import com.fenlerel.office.word.view.layout.LayoutElement;
import com.fenlerel.office.word.view.render.CanvasRenderer;

public class WebLayoutView extends BaseLayoutView
{
    /**
     * Scheduler from the latest renderPreview call; layout progress is passed on to it.
     */
    private YotaphoneWordServiceImpl.RedrawScheduler renderCallback = null;

    @Override
    protected BoxLayout createLayout ()
    {
        return createLayoutBox();
    }

    public WebLayoutView (BaseLayoutView.ViewConfig info, CanvasRenderer converter, boolean enableEditing)
    {
        super(info, converter, enableEditing);
    }

    protected WebLayoutWrapper createLayoutBox ()
    {
        WebLayoutWrapper layoutBox = new WebLayoutWrapper ();
        layoutBox.setConverter(converter.createConverter());
        // Layout width leaves out the margin on both sides: a 1080-pixel display with a 40-pixel
        // margin lays text out at 1000.
        layoutBox.setWidth(getDisplayRect().width() - horizontalMargin - horizontalMargin);

        return layoutBox;
    }

    @Override
    public void setViewBounds (int l, int t, int r, int b, boolean cursorToView, int dpi)
    {
        // The margin is the dpi argument times the converter density, so dpi 16 at density 3 gives
        // 48 pixels.
        horizontalMargin = (int)(dpi * converter.getDensity());
        padding = (int)(converter.getDensity() * 5.0F);
        int oldWidth = viewBounds.width();
        viewBounds.set( l, t, r, b);
        // Content starts one margin in from the left, and its right edge is reduced by twice the
        // margin.
        contentBounds.set(horizontalMargin + l, t, r - (horizontalMargin << 1), b);
        if (boxDrawer != null)
            boxDrawer.setBounds(contentBounds, viewBounds);

        // When r differs from the previous width, the layout and text layout are invalidated and
        // the wrapper gets the new width before relayout.
        if (r != oldWidth)
        {
            invalidateLayout();
            if (_wrapper != null)
                ((WebLayoutWrapper)_wrapper).setWidth(r - horizontalMargin - horizontalMargin);
            if (textLayout != null)
                textLayout.invalidate();
            if (boxDrawer != null)
                boxDrawer.refresh();
        }

        // The base handling runs last, so it sees the new margins and bounds.
        super.setViewBounds(l, t, r, b, cursorToView, dpi);
    }

    @Override
    public void setZoom (float scale)
    {
        // Changes under 0.0001 are ignored, so rowOffsetY is never rescaled by a ratio of about 1.
        scale = clampZoom(scale);
        float curScale = ((WebLayoutWrapper)_wrapper).getRenderer().getScale();
        if (Math.abs(curScale - scale) < 0.0001)
            return;

        converter.setScale(scale);
        ((WebLayoutWrapper)_wrapper).getRenderer().setScale(scale);
        // Keeps the offset inside the first visible row in proportion: 30 pixels at scale 1
        // becomes 60 at scale 2.
        rowOffsetY = (int)(rowOffsetY * scale / curScale);
        super.setZoom(scale);

        // reset path to regenerate it in new zoom
        for (GraphicElement el : this.document.getGraphics())
            if (el instanceof VectorGraphic)
                ((VectorGraphic)el).getShape().clearPath();
    }

    @Override
    protected void updateStartTextPos ()
    {
        if (textLayout != null)
        {
            IntRef textOffset = new IntRef();
            int startPos = 0;
            try
            {
                // With an empty valid zone nothing is searched, and the start position falls back
                // to 0.
                if (validZone.getStart() != validZone.getEnd())
                {
                    int scrollY = _scrollY;
                    // Overscroll above the top is searched as 0, but the negative scroll is kept
                    // in rowOffsetY so that restoreScrollPos reproduces it.
                    if (scrollY < 0)
                        scrollY = 0;

                    startPos = textLayout.findTextOffset(validZone.getStart(), scrollY, textOffset);
                    if (_scrollY < 0)
                    	rowOffsetY = _scrollY;
                    else
                    	rowOffsetY = textOffset._value;
                    if (DebugFlags.DEBUG)
                        Log.d("WebLayoutView",
                                "Valid zone start: " + validZone.getStart() +
                                ", scroll y: " + _scrollY +
                                ", start text offset: " + startPos +
                                ", y offset in text row: " + rowOffsetY);
                }

            }
            catch (Exception e)
            {
	            if (DebugFlags.DEBUG)
	            {
	            	Log.d("WebLayoutView", "Exception at valid zone start: " + validZone.getStart() + ", scroll y: " + _scrollY);
	                e.printStackTrace();
	            }
	            // On failure the whole scroll value is taken as the in-row offset.
	            rowOffsetY = _scrollY;
            }

            startTextPos = startPos;
            // Relayout starts at the recorded text offset, with the view height as its extent.
            textLayout.relayout(startTextPos, viewBounds.height());
        }
    }

    @Override
    protected void restoreScrollPos ()
    {
        try
        {
            // Scroll becomes the text height from the zone start to the remembered offset, plus
            // the in-row offset. If the offset is outside the zone, the current scroll is kept.
            if (validZone.contains(startTextPos))
            {
            	_scrollY = textLayout.measureHeight(validZone.getStart(), startTextPos);
                _scrollY += rowOffsetY;
            }
        }
        catch (Throwable e)
        {
            if (DebugFlags.DEBUG)
                e.printStackTrace();
        }

        // Applied even when measuring fails.
        applyScroll();
    }

    @Override
    public boolean viewToLogical (int x, int y, IntRef xLogical, IntRef yLogical, BoxDrawer caretDrawer, IntRef valid)
    {
        // Removes the margin and view origin and adds the vertical scroll; x does not use the
        // horizontal scroll.
        xLogical._value = x - horizontalMargin - viewBounds.left;
        yLogical._value = getScrollY() + y - viewBounds.top;

        if (caretDrawer != null)
        {
            // The caret drawer is bounded to one view height centred on the logical y.
            int dy = viewBounds.height()/2;
            BoxRect cl = new BoxRect(contentBounds.left, yLogical._value - dy, contentBounds.right, yLogical._value + dy);
            BoxRect cls = new BoxRect(viewBounds.left, cl.top, viewBounds.right, cl.bottom);

            caretDrawer.setBounds(cl, cls);
        }

        if (valid != null)
            valid._value = validZone.getStart();

        // Returns false in every case; callers get only the coordinates and the zone start.
        return false;
    }

    @Override
    public int pageToLayoutX (int valueX)
    {
        return valueX;
    }

    @Override
    public int pageToLayoutY (int valueX)
    {
        return valueX;
    }

    @Override
    public int layoutToPageX (int valueX)
    {
        return valueX;
    }

    @Override
    public int layoutToPageY (int valueX)
    {
        return valueX;
    }

    @Override
    public int viewToPageX (int valueX)
    {
        return valueX;
    }

    @Override
    public int viewToPageY (int valueX)
    {
        return valueX;
    }

    @Override
    public void logicalToView (int x, int y, LayoutElement iLine, IntRef xLogical, IntRef yLogical)
    {
        // Inverse of viewToLogical; it also subtracts the line's horizontal offset reported by the
        // box drawer.
        xLogical._value = horizontalMargin + x + viewBounds.left - boxDrawer.getLineOffset(iLine);
        yLogical._value = y - getScrollY() + viewBounds.top;
    }

    @Override
    public void logicalToViewNoScroll (int x, int y, IntRef xLogical, IntRef yLogical)
    {
        // Same mapping as logicalToView but without scroll or line offset.
        xLogical._value = horizontalMargin + x + viewBounds.left;
        yLogical._value = y + viewBounds.top;
    }

    @Override
    public int adjustX (int x, int visitOff, LayoutElement iLine)
    {
        return x - getLineIndent(iLine);
    }

    @Override
    public int toViewY (int valueY)
    {
        return valueY - getScrollY();
    }

    @Override
    public int toDocumentX (int valueX)
    {
        return getScrollX() + valueX;
    }

    @Override
    public int toDocumentY (int valueY)
    {
        return getScrollY() + valueY;
    }

    @Override
    public void scrollToCaret ()
    {
        // When the caret has no valid position yet, scrolling is deferred through scrollPending
        // and layout starts at the caret's text position.
        if (!caretPos.isValid())
        {
            scrollPending = true;
            if (textLayout != null)
                textLayout.relayout(caretPos._textPos, viewBounds.height());
        }
        else
            super.scrollToCaret();
    }

    @Override
    public void scrollTo (int x, int y)
    {
        // Ignored while scrolling is disabled.
        if (scrollEnabled)
            super.scrollTo(x, y);
    }

    @Override
    protected Bitmap createThumbnail (int maxSize)
    {
        Bitmap bitmap = null;
        try
        {
            int realHeight = getPageHeight();
            int realWidth = viewBounds.width();
            int bitmapWidth;
            int bitmapHeight;
            // The longer side gets maxSize and the other keeps the ratio: width 1080, page height
            // 1526 and maxSize 256 give 181 x 256.
            if (realWidth > realHeight)
            {
                bitmapWidth = maxSize;
                bitmapHeight = realHeight * maxSize / realWidth;
            }
            else
            {
                bitmapHeight = maxSize;
                bitmapWidth = realWidth * maxSize / realHeight;
            }

            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, RecentFilesList.THUMBNAIL_CONFIG);
            bitmap.setDensity(0);
            bitmap.eraseColor (Color.WHITE);
            Canvas canvas = new Canvas(bitmap);
            // Scaling by the width ratio fits one full view-width page into the thumbnail.
            float scale = (float)bitmapWidth / (float)realWidth;
            canvas.scale(scale, scale);
            converter.setCanvas(canvas);

            // A separate drawer not bound to this view renders the content onto the thumbnail
            // canvas.
            BoxDrawer bbSaved = new TableAwareBoxMaster(null, converter, textLayout, textDocument, document);
            BoxRect displayRect = new BoxRect(0, 0, viewBounds.width(), realHeight);
            BoxRect contentRect = new BoxRect(horizontalMargin, 0, displayRect.width() - (horizontalMargin << 1), realHeight);
            bbSaved.setBounds(contentRect, displayRect);
            bbSaved.drawRange(0, 0, 0, realHeight, validZone.getEnd());
        }
        catch (Throwable e)
        {
            // On any failure the partial bitmap is recycled and null is returned.
            if (bitmap != null)
            {
                bitmap.recycle();
                bitmap = null;
            }

            if (DebugFlags.DEBUG)
                e.printStackTrace();
        }

        return bitmap;
    }

    public void renderPreview (Bitmap bitmap, int width, int height, YotaphoneWordServiceImpl.RedrawScheduler redrawCallback)
    {
        // A pending redraw from the previous scheduler is cancelled before the new one takes over.
        if (renderCallback != null)
            renderCallback.cancelRedraw();
        renderCallback = redrawCallback;

        // Converts the target height to view units at view width: a 540x960 bitmap over a
        // 1080-wide view needs 1920.
        height = viewBounds.width() * height / width;

        synchronized (validZone)
        {
            // Waits on validZone until the whole text is laid out or the text from startTextPos
            // measures taller than the target height, then gives that range to the scheduler. It
            // returns only after another thread notifies validZone.
            while (true)
            {
                if (validZone.isComplete() && validZone.getLaidOutEnd() >= textDocument.getTextLength() && textLayout.isLaidOut(0, textDocument.getTextLength()))
                {
                    renderCallback.setRange(startTextPos, validZone.getEnd());
                    break;
                }
                else
                {
                    try
                    {
                        int calcHeight = startTextPos < validZone.getEnd() ? textLayout.measureHeight(startTextPos, validZone.getEnd()) : 0;
                        if (calcHeight > height)
                        {
                            renderCallback.setRange(startTextPos, validZone.getEnd());
                            break;
                        }
                    }
                    catch (Throwable e)
                    {
                        if (DebugFlags.DEBUG)
                            e.printStackTrace();
                    }
                }

                try
                {
                    // Interrupts are swallowed and the check runs again.
                    validZone.wait();
                }
                catch (InterruptedException e)
                {

                }
            }
        }

        synchronized (this)
        {
            bitmap.eraseColor (Color.WHITE);
            Canvas canvas = new Canvas(bitmap);
            float scale = (float)width / (float)viewBounds.width();
            canvas.scale(scale, scale);
            // Clears the anti-alias flag from every paint used on the preview canvas.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG));
            BoxRect displayRect = new BoxRect(0, 0, viewBounds.width(), height);
            BoxRect contentRect = new BoxRect(horizontalMargin, 0, displayRect.width() - (horizontalMargin << 1), height);
            // Holding the layout lock keeps the layout still while the shared converter draws.
            // Scroll bar updates are turned off for the draw and restored afterwards.
            synchronized (textLayout.getLock())
            {
                converter.setCanvas(canvas);
                BoxDrawer bbSaved = new TableAwareBoxMaster(this, converter, textLayout, textDocument, document);
                bbSaved.setBounds(contentRect, displayRect);
                boolean calcVsb = isScrollBarUpdateEnabled();
                setScrollBarUpdateEnabled(false);
                bbSaved.drawRange(0, 0, startTextPos, height, validZone.getEnd());
                setScrollBarUpdateEnabled(calcVsb);
            }
        }
    }

    @Override
    protected boolean isThumbnailReady ()
    {
        // Ready when layout is complete, or when the zone starts at offset 0 and already covers
        // one page height.
        return validZone.isComplete() || (validZone.getStart() == 0 && validZone.getHeight() >= getPageHeight());
    }

    // page height with the A-series paper aspect ratio
    private int getPageHeight ()
    {
        // A 1080-pixel-wide view gives 1080*1189/841 = 1526.
        return viewBounds.width() * 1189 / 841;
    }

    @Override
    public boolean getGraphicPosition (GraphicElement graphic, int anchor, int textPos, OffsetPoint pt, LayoutState layoutState)
    {
        // Positions are known only inside the valid zone; outside it, false is returned and pt is
        // left unchanged.
        synchronized (textLayout.getLock()) {
            if (!validZone.contains(textPos)) {
                return false;
            }
            pt._x += layoutState.getX() + horizontalMargin;
            LayoutElement img = layoutState.getLayoutElement();
            if (img instanceof LayoutBox) {
                // For boxes, y is the page position plus the line y plus the box baseline, minus
                // the scaled graphic baseline offset, rounded up by adding 0.999.
                int pagePos = pt._y;
                int imgPos = layoutState.getY();
                pt._y = pagePos + imgPos + ((LayoutBox) img).getBaseline() - (int) (converter.toScreen(graphic.getBaselineOffset()) * graphic.getScale() + 0.999);
            }
            Rect bounds = graphic.getBounds();
            // Shifts by the distance from the graphic origin to the top-left of its bounds, scaled
            // and rounded up the same way.
            pt._x -= (int) (converter.toScreen(bounds.left - graphic.getOriginX()) * graphic.getScale() + 0.999);
            pt._y -= (int) (converter.toScreen(bounds.top - graphic.getOriginY()) * graphic.getScale() + 0.999);

            // In right-to-left layout the scaled layout width is also taken off x.
            if (layoutState.isRightToLeft())
                pt._x -= (int) (converter.toScreen(graphic.getLayoutWidth()) * graphic.getScale());
            return true;
        }
    }

    @Override
    public void onLayoutProgress(int pos)
    {
        super.onLayoutProgress(pos);
        // Positions below 10000 bump layoutCounter and request a redraw; every position goes to
        // the preview scheduler, if there is one.
        if (pos < 10000)
        {
            layoutCounter.incrementAndGet();
            requestRedraw();
        }

        if (renderCallback != null)
        {
            renderCallback.scheduleRedrawIfInRange(pos);
        }
    }

    @Override
    public boolean startLayout(int startPos, LayoutState pl)
    {
        // Layout begins with both drawer bounds set to a view-width rectangle 1000 tall.
        BoxRect rect = new BoxRect(0, 0, this.viewBounds.width(), 1000);
        if (boxDrawer != null)
            boxDrawer.setBounds(rect, rect);
        return super.startLayout(startPos, pl);
    }
}
