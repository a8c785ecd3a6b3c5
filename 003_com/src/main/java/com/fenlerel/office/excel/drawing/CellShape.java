/*
 * Lays out and draws a shape anchored to spreadsheet cells, on a screen Canvas or a PdfCanvas.
 * onLayout turns the cell anchor (cell indexes plus pixel offsets) into the pixel rectangle
 * bounds2 through the TableView. drawAt, drawAtPdf, fillBounds, containsPoint, applyOffset and the
 * centre getters first run that layout when layoutValid is false. Nested children are drawn
 * through drawShape and drawToPdf, which map each child's bounds from the parent's coordinate
 * space into the parent's rectangle. updateFromRect works the other way, turning a pixel rectangle
 * back into cell anchors and scale fractions, and quarter-turn rotations swap width and height
 * around the centre.
 */
package com.fenlerel.office.excel.drawing;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;

import com.fenlerel.office.excel.pdfExport.PdfCanvas;
import com.fenlerel.office.excel.tableView.IntRect;
import com.fenlerel.office.excel.tableView.TableView;

import org.apache.poi.hssf.usermodel.an;

public class CellShape extends DrawingObject
{
    /**
     * Set only at the end of onLayout; cleared by either invalidation call and by updateFromRect,
     * so the next draw or query recomputes bounds2.
     */
    protected boolean layoutValid = false;
    /**
     * Pixel rectangle of the shape without offsetX/offsetY; grid coordinates after onLayout,
     * window coordinates when drawShape sets it for a child.
     */
    protected Rect bounds2 = new Rect();
    /**
     * Scratch rectangle reused by drawing and hit-testing calls, so its contents only hold until
     * the next such call.
     */
    protected Rect drawRect = new Rect();
    protected Rect clipRect = new Rect();
    protected boolean pending = false;
    /**
     * Extra pixel displacement added at draw and hit-test time on top of bounds2; applyOffset
     * folds it into the cell anchor and resets it to zero.
     */
    protected int offsetX = 0, offsetY = 0;
    /**
     * True once updateFromRect has stored the anchor as a quarter-turned rectangle; onLayout then
     * swaps width and height back when laying out.
     */
    private boolean swapped = false;
    /**
     * Remembers that onLayout applied the width/height swap, so the swap is still applied while
     * swapped stays set even if the rotation no longer reads as a quarter turn.
     */
    private boolean swapPending = false;
    private Rect childBounds = null;
    /** whether the shape was read with a cell anchor */
    private boolean anchored = false;

    /**
     * Used by the child drawing paths after bounds2 has been set from the mapped rectangle, so a
     * quarter-turned child has its rectangle rotated before clipping and drawing.
     */
    private void applyBounds ()
    {
        if (this.isRotated90Degrees ())
            rotateRect90 (this.bounds2);
    }

    /**
     * Invalidates this shape and, recursively through their own overrides, every non-null child,
     * unlike markLayoutStale, which leaves the children alone.
     */
    @Override
    public void invalidateLayout ()
    {
        super.invalidateLayout ();
        this.layoutValid = false;
        if (this._childs != null)
        {
            int n = this._childs.size ();
            for (int i = 0; i < n; i++)
            {
                DrawingObject d = this._childs.get (i);
                if (d != null)
                    d.invalidateLayout ();
            }
        }
    }

    @Override
    public void markLayoutStale ()
    {
        super.markLayoutStale ();
        this.layoutValid = false;
    }

    /**
     * Reloads each child after a layout; nested CellShape children also reload their own children,
     * so the whole subtree is refreshed depth first.
     */
    protected void reloadChildren ()
    {
        if (this._childs != null)
        {
            int n = this._childs.size ();
            for (int i = 0; i < n; i++)
            {
                DrawingObject d = this._childs.get (i);
                if (d != null)
                {
                    d.reload ();
                    if (d instanceof CellShape)
                        ((CellShape)d).reloadChildren ();
                }
            }
        }
    }

    /**
     * Lays out before changing the angle so bounds2 holds the pre-rotation rectangle; only when
     * the quarter-turn state flips is the anchor rebuilt from that rectangle, because swapping
     * width and height changes which cells it covers.
     */
    public void setRotation2 (final int rot, final TableView grid)
    {
        boolean oldSwapped = this.isRotated90Degrees ();
        if (!this.layoutValid)
            this.onLayout (grid);
        this.hasRotation = true;
        this.rotation = rot;
        if (oldSwapped != this.isRotated90Degrees ())
            this.updateFromRect (grid, this.bounds2);
    }

    /**
     * Pivot is the shape centre plus offsetX/offsetY and the caller's x/y, which is the same
     * translation drawAt applies to drawRect, so rotation turns about the drawn centre.
     */
    protected void rotateCanvas (final Canvas canvas, final int x, final int y)
    {
        if (hasRotation)
        {
            int cent_x = (bounds2.left + bounds2.right) / 2;
            int cent_y = (bounds2.top + bounds2.bottom) / 2;
            canvas.rotate (rotation, offsetX + cent_x + x, offsetY + cent_y + y);
        }
    }

    protected void drawContent (final Canvas c, final Rect drawRect)
    {
    }

    /**
     * Draws this shape as a child: the parent passes its own rectangle as windowRect and its child
     * coordinate space as clientRect.
     */
    @Override
    protected void drawShape (final Rect windowRect, final Rect clientRect, final Canvas canvas)
    {
        try
        {
            if (bounds != null)
            {
                // Widths are widened to long so the products below cannot overflow int before
                // dividing; a zero client width or height throws in the division, the catch
                // swallows it and the shape is not drawn.
                long ww = windowRect.width ();
                long wh = windowRect.height ();
                long cw = clientRect.width ();
                long ch = clientRect.height ();
                // Maps child coordinates linearly into the window, e.g. client left 0 and width
                // 1000, window left 0 and width 200, bounds.left 250 and width 100 give l =
                // 250*200/1000 = 50 and tw = 20.
                int t = (int)(((long)this.bounds.top - (long)clientRect.top ) * wh / ch);
                int th = (int)(wh * (long)this.bounds.height () / ch);
                int l = (int)(((long)this.bounds.left - (long)clientRect.left ) * ww / cw);
                int tw = (int)(ww * (long)this.bounds.width   () / cw);
                this.drawRect.top = windowRect.top + t;
                this.drawRect.left = windowRect.left + l;
                this.drawRect.bottom = this.drawRect.top + th;
                this.drawRect.right = this.drawRect.left + tw;
                this.setBoundsRect (drawRect);
                this.applyBounds ();
                // begin main rotation
                final int cnt1 = canvas.save ();
                this.rotateAroundCenter (canvas);
                // begin my rects
                final int cnt = canvas.save ();
                canvas.clipRect (bounds2, Region.Op.INTERSECT);
                this.drawContent (canvas, bounds2);
                canvas.restoreToCount (cnt);
                // end my rects
                this.drawChildren (canvas, bounds2);
                canvas.restoreToCount (cnt1);
                // end main rotation
            }
        }
        catch (Throwable thr)
        {
        }
    }

    /**
     * PdfCanvas twin of drawShape with the same coordinate mapping, save order and error
     * swallowing.
     */
    @Override
    protected void drawToPdf (final Rect windowRect, final Rect clientRect, final PdfCanvas pdfCanvas)
    {
        try
        {
            if (bounds != null)
            {
                long ww = windowRect.width ();
                long wh = windowRect.height ();
                long cw = clientRect.width ();
                long ch = clientRect.height ();
                int t = (int)(((long)bounds.top - (long)clientRect.top ) * wh / ch);
                int th = (int)(wh * (long)bounds.height () / ch);
                int l = (int)(((long)bounds.left - (long)clientRect.left ) * ww / cw);
                int tw = (int)(ww * (long)bounds.width   () / cw);
                drawRect.top = windowRect.top + t;
                drawRect.left = windowRect.left + l;
                drawRect.bottom = drawRect.top + th;
                drawRect.right = drawRect.left + tw;
                setBoundsRect (drawRect);
                applyBounds ();
                // begin main rotation
                final int cnt1 = pdfCanvas.save ();
                this.rotatePdfAroundCenter (pdfCanvas);
                // begin my rects
                final int cnt = pdfCanvas.save ();
                pdfCanvas.clipRect (bounds2, Region.Op.INTERSECT);
                this.drawPdfContent (pdfCanvas, bounds2);
                pdfCanvas.restoreToCount (cnt);
                // end my rects
                this.drawChildrenPdf (pdfCanvas, bounds2);
                pdfCanvas.restoreToCount (cnt1);
                // end main rotation
            }
        }
        catch (Throwable thr)
        {
        }
    }

    /**
     * A shape of this kind draws nothing of its own for the selector here and only forwards to its
     * children.
     */
    @Override
    protected void drawTree (ShapeSelector cell, an wb, int c)
    {
        this.drawChildren (cell, wb, c);
    }

    @Override
    protected void drawTreeWithBounds(ShapeSelector cell, an wb, int c, int x, int y)
    {
        this.drawChildrenWithBounds(cell, wb, c, x, y);
    }

    protected void rotatePdfCanvas (final PdfCanvas pdfCanvas, final int x, final int y)
    {
        if (hasRotation)
        {
            int cent_x = (bounds2.left + bounds2.right) / 2;
            int cent_y = (bounds2.top + bounds2.bottom) / 2;
            pdfCanvas.rotate (rotation, offsetX + cent_x + x, offsetY + cent_y + y);
        }
    }

    protected void drawPdfContent (final PdfCanvas c, final Rect drawRect)
    {
    }

    /**
     * Pixel positions come from the grid offsets of the anchor cells plus the stored pixel offsets
     * within those cells.
     */
    @Override
    protected void onLayout (TableView grid)
    {
        if (!this.layoutDone)
            this.computeOffsets (grid);
        bounds2.left = grid.getColumnOffset (_leftCell ) + offsetLeft;
        bounds2.right = grid.getColumnOffset (_rightCell ) + offsetRight;
        // Keeps the rectangle at least one pixel wide, e.g. left 100 and right 100 become right
        // 101; the same holds for height below.
        if (bounds2.right <= bounds2.left)
            bounds2.right = bounds2.left + 1;
        bounds2.top = grid.getRowOffset (_topCell ) + offsetTop;
        bounds2.bottom = grid.getRowOffset (_bottomCell ) + offsetBottom;
        if (bounds2.bottom <= bounds2.top)
            bounds2.bottom = bounds2.top + 1;
        if (this.swapped)
        {
            // swap width and height around the center for a quarter-turn rotation
            if (this.isRotated90Degrees () || this.swapPending)
            {
                int cent_x = (bounds2.left + bounds2.right) / 2;
                int cent_y = (bounds2.top + bounds2.bottom) / 2;
                int w = bounds2.width ();
                int h = bounds2.height ();
                bounds2.left = cent_x - h / 2;
                bounds2.right = bounds2.left + h;
                bounds2.top = cent_y - w / 2;
                bounds2.bottom = bounds2.top + w;
                this.swapPending = true;
            }
            else
                this.swapPending = false;
        }
        layoutValid = true;
        // Children are reloaded after layoutValid is set, so calls from them back into this
        // shape's getters do not lay it out again.
        reloadChildren ();
    }

    /**
     * Writes the on-screen rectangle, including offsetX/offsetY and the caller's x/y, into rect; a
     * null rect or any failure leaves rect unchanged.
     */
    protected void fillBounds (TableView grid, int x, int y, Rect rect)
    {
        try
        {
            if (rect != null)
            {
                if (!layoutValid)
                    onLayout (grid);
                rect.set (bounds2);
                rect.offset (offsetX + x, offsetY + y);
            }
        }
        catch (Throwable thr)
        {
        }
    }

    protected void drawAt (TableView grid, Canvas canvas, int x, int y)
    {
        try
        {
            if (!layoutValid)
                onLayout (grid);
            drawRect.set (bounds2);
            drawRect.offset (offsetX + x, offsetY + y);
            clipRect.set (drawRect);
            // Right and bottom of an Android Rect are exclusive, so the clip is grown by one pixel
            // to keep edges drawn at those coordinates visible.
            clipRect.bottom++;
            clipRect.right++;
            final int cnt1 = canvas.save ();
            this.rotateCanvas (canvas, x, y);
            // begin my rect
            final int cnt = canvas.save ();
            canvas.clipRect (clipRect, Region.Op.INTERSECT);
            this.drawContent (canvas, drawRect);
            canvas.restoreToCount (cnt);
            // end my rect
            this.drawChildren (canvas, drawRect);
            canvas.restoreToCount (cnt1);
        }
        catch (Throwable thr)
        {
        }
    }

    /**
     * Converts a pixel rectangle in grid coordinates back into the cell anchor: which cells hold
     * each edge, the pixel offset inside those cells, and that offset as a scaled fraction of the
     * cell size.
     */
    protected void updateFromRect (TableView grid, Rect rect)
    {
        int t, l, r, b;
        boolean oldSwapped = this.swapped;
        boolean oldPending = this.swapPending;
        // A quarter-turned shape is stored with its rectangle rotated, and swapped tells onLayout
        // to undo that when laying out.
        if (this.isRotated90Degrees ())
        {
            this.rotateRect90 (rect);
            this.swapped = true;
            this.swapPending = false;
        }
        else
        {
            this.swapped = false;
            this.swapPending = false;
        }
        // Snapshot of every anchor field so the catch below can restore the previous anchor if any
        // grid lookup or division fails.
        int l1 = _leftCell, r1 = _rightCell;
        int t1 = _topCell, b1 = _bottomCell;
        int ot = offsetTop;
        int ol = offsetLeft;
        int ob = offsetBottom;
        int or = offsetRight;
        int ot2 = topScale;
        int ol2 = leftScale;
        int ob2 = bottomScale;
        int or2 = rightScale;

        try
        {
            t = grid.getRowAt (rect.top, null);
            l = grid.getColumnAt (rect.left, null);
            r = grid.getColumnAt (rect.right, null);
            b = grid.getRowAt (rect.bottom, null);
            layoutValid = false;
            //full size bound
            _leftCell = l;
            _rightCell = r;
            _topCell = t;
            _bottomCell = b;

            l = grid.getColumnOffset (_leftCell );
            t = grid.getRowOffset (_topCell );
            r = grid.getColumnOffset (_rightCell );
            b = grid.getRowOffset (_bottomCell );

            offsetLeft = rect.left - l;
            offsetTop = rect.top - t;
            offsetRight = rect.right - r;
            offsetBottom = rect.bottom - b;

            // Column fractions are in 1/1024 of the cell width and row fractions in 1/256 of the
            // cell height, e.g. offsetLeft 30 in a 120-pixel column gives 30*1024/120 = 256; a
            // zero-size cell throws here and the anchor is rolled back.
            leftScale = offsetLeft * 1024 / (grid.getColumnOffset (_leftCell  + 1) - l);
            topScale = offsetTop * 256 / (grid.getRowOffset (_topCell  + 1) - t);
            rightScale = offsetRight * 1024 / (grid.getColumnOffset (_rightCell  + 1) - r);
            bottomScale = offsetBottom * 256 / (grid.getRowOffset (_bottomCell  + 1) - b);

            pendingConversion = false;
        }
        catch (Throwable thr)
        {
            // Restores the anchor and swap state exactly as they were before the call.
            this.swapped = oldSwapped;
            this.swapPending = oldPending;
            _leftCell = l1;
            _rightCell = r1;
            _topCell = t1;
            _bottomCell = b1;
            offsetTop = ot;
            offsetLeft = ol;
            offsetBottom = ob;
            offsetRight = or;
            topScale = ot2;
            leftScale = ol2;
            bottomScale = ob2;
            rightScale = or2;
        }
    }

    protected void drawAtPdf(TableView grid, PdfCanvas pdfCanvas, int x, int y)
    {
        try
        {
            if (!layoutValid)
                onLayout (grid);
            drawRect.set (bounds2);
            drawRect.offset (offsetX + x, offsetY + y);
            clipRect.set (drawRect);
            clipRect.bottom++;
            clipRect.right++;
            final int cnt1 = pdfCanvas.save ();
            this.rotatePdfCanvas (pdfCanvas, x, y);
            // begin my rect
            final int cnt = pdfCanvas.save ();
            pdfCanvas.clipRect (clipRect, Region.Op.INTERSECT);
            this.drawPdfContent (pdfCanvas, drawRect);
            pdfCanvas.restoreToCount (cnt);
            // end my rect
            this.drawChildrenPdf (pdfCanvas, drawRect);
            pdfCanvas.restoreToCount (cnt1);
        }
        catch (Throwable thr)
        {
        }
    }

    public void setAnchored (boolean anchored)
    {
        this.anchored = anchored;
    }

    public void setSwapped (boolean swapped)
    {
        this.swapped = swapped;
    }

    protected void setOffset (int x, int y)
    {
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * Same child pass as drawChildren, but each child is drawn through its PDF path.
     */
    protected void drawChildrenPdf (PdfCanvas canvas, Rect cellsRect)
    {
        if (this._childs != null)
        {
            int n = this._childs.size ();
            if (childBounds == null)
                childBounds = new Rect ();
            // With margins set, children's bounds are read in the margins' coordinate space and
            // stretched over cellsRect; without them children use the parent rectangle directly.
            if (this.hasMargins ())
                this.childBounds.set (this.margins);
            else
                this.childBounds.set (cellsRect);
            for (int i = 0; i < n; i++)
            {
                DrawingObject d = this._childs.get (i);
                if (d != null)
                    d.drawToPdf (cellsRect, childBounds, canvas);
            }
        }
    }

    protected boolean overlapsRange (final IntRect rect)
    {
        return this._topCell <= rect.top && this._bottomCell >= rect.left && this._leftCell <= rect.bottom && this._rightCell >= rect.right;
    }

    /**
     * No offset is added here because drawShape has already set bounds2 in window coordinates.
     */
    protected void rotateAroundCenter (final Canvas c)
    {
        if (this.hasRotation)
        {
            int cent_x = (this.bounds2.left + this.bounds2.right) / 2;
            int cent_y = (this.bounds2.top + this.bounds2.bottom) / 2;
            c.rotate (this.rotation, cent_x, cent_y);
        }
    }

    /**
     * Each non-null child receives rect as its window and childBounds as its client space and maps
     * itself via drawShape.
     */
    protected void drawChildren (Canvas canvas, Rect rect)
    {
        if (this._childs != null)
        {
            int n = this._childs.size ();
            if (childBounds == null)
                childBounds = new Rect ();
            if (this.hasMargins ())
                childBounds.set (margins);
            else
                childBounds.set (rect);
            for (int i = 0; i < n; i++)
            {
                DrawingObject d = this._childs.get (i);
                if (d != null)
                    d.drawShape (rect, childBounds, canvas);
            }
        }
    }

    protected void rotatePdfAroundCenter (PdfCanvas pdfCanvas)
    {
        if (this.hasRotation)
        {
            int cent_x = (this.bounds2.left + this.bounds2.right) / 2;
            int cent_y = (this.bounds2.top + this.bounds2.bottom) / 2;
            pdfCanvas.rotate (this.rotation, cent_x, cent_y);
        }
    }

    /**
     * Hit-tests against the laid-out rectangle moved by offsetX/offsetY and the caller's base
     * position; rotation is not taken into account, and any failure reports no hit.
     */
    protected boolean containsPoint (TableView grid, int x, int y, int bx, int by)
    {
        try
        {
            if (!layoutValid)
                onLayout (grid);
            drawRect.set (bounds2);
            drawRect.offset (offsetX + bx, offsetY + by);
            return drawRect.contains (x, y);
        }
        catch (Throwable thr)
        {
        }
        return false;
    }

    /**
     * Centre in grid coordinates without offsetX/offsetY, laying out first if needed.
     */
    protected int getCenterX (TableView grid)
    {
        if (!layoutValid)
            onLayout (grid);
        return (bounds2.left + bounds2.right) / 2;
    }

    protected int getCenterY (TableView grid)
    {
        if (!layoutValid)
            onLayout (grid);
        return (bounds2.top + bounds2.bottom) / 2;
    }

    protected void setBoundsRect (Rect r)
    {
        bounds2.set (r);
    }

    /**
     * Makes a temporary move permanent: the displaced rectangle becomes the new cell anchor and
     * the offset is then zeroed so it is not applied twice.
     */
    protected void applyOffset (TableView t)
    {
        if (!layoutValid)
            onLayout (t);
        drawRect.set (bounds2);
        drawRect.offset (offsetX, offsetY);
        updateFromRect (t, drawRect);
        offsetX = offsetY = 0;
    }

}
