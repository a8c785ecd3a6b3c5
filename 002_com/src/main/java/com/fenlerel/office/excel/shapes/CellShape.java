/*
 * Places a shape on a TableView by cell indexes plus pixel offsets and computes its pixel bounds
 * lazily. Every reader of bounds calls onLayout first when boundsValid is false, and resetOffsets,
 * invalidate and applyCellMapping clear that flag. Drawing comes in matching pairs for an Android
 * Canvas and a PdfCanvas: rotate about the centre, clip and draw itself, then let each child map
 * its anchor proportionally into this shape's rectangle. A drag is held in offsetX and offsetY
 * until applyOffset folds it back into cells, and setRotation2 re-maps cells when the quarter-turn
 * state changes.
 */
package com.fenlerel.office.excel.shapes;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;

import com.fenlerel.office.excel.pdf.PdfCanvas;
import com.fenlerel.office.excel.tableView.CellBounds;
import com.fenlerel.office.excel.tableView.TableView;

import org.apache.poi.hssf.usermodel.at;

public class CellShape extends DrawingShape 
{
    /**
     * False until onLayout has filled bounds for the current cells and offsets.
     */
    protected boolean boundsValid;
    /**
     * Pixel rectangle in table coordinates, without the drag offset.
     */
    protected Rect bounds;
    /**
     * Scratch rectangles reused by drawing and hit tests, so their content only means something
     * inside one call.
     */
    protected Rect drawRect; 
    protected Rect clipRect; 
    protected boolean pendingFlag;
    /**
     * Pending drag displacement in pixels, added on top of bounds until applyOffset commits it.
     */
    protected int offsetX;
    protected int offsetY;
    /**
     * rotated asks onLayout to swap width and height; rotationAdjusted records that the swap has
     * been applied.
     */
    private boolean rotated;
    private boolean rotationAdjusted;
    
    public CellShape() 
    {
         boundsValid = false;
         bounds = new Rect();
         drawRect = new Rect();
         clipRect = new Rect();
         pendingFlag = false;                 
         offsetX = 0;
         offsetY = 0;
         rotated = false;
         rotationAdjusted = false;         
    }
    
    public void setRotated(boolean flip)
    {
        rotated = flip;
    }
    
    protected boolean intersects(CellBounds cb)
    {
       return (_topCell  <= cb.topEdge &&
               _bottomCell >= cb.leftEdge &&
               _leftCell <= cb.bottomEdge &&
               _rightCell >= cb.rightEdge); 
    }
    
    @Override
    protected void onLayout(TableView tableView) 
    {
        // Cell offsets are recomputed first when the inherited offsetsValid flag is false.
        if (!offsetsValid)
            computeOffsets(tableView);
        
        int pos =  tableView.getColumnLeft(_leftCell); 
        // Each edge is its cell's left or top pixel plus the stored offset. For example, column
        // left 100 and leftOffset 5 give left 105.
        bounds.left = pos + leftOffset;        
        
        pos = tableView.getColumnLeft(_rightCell);        
        bounds.right = pos + rightOffset;               
        // Keeps the shape at least 1 pixel wide: a right edge at or before the left edge becomes
        // left + 1.
        if (bounds.right <= bounds.left)
          bounds.right = bounds.left + 1;
        
        pos = tableView.getRowTop(_topCell);
        bounds.top = pos + topOffset;
        
        pos = tableView.getRowTop(_bottomCell);
        bounds.bottom = pos + bottomOffset;        
        if (bounds.bottom <= bounds.top)
            bounds.bottom = bounds.top + 1;                        
        
        if (rotated)
        {
            // Once the swap has been applied, later layouts keep applying it while rotated stays
            // true, because rotationAdjusted stays set.
            if (isQuarterTurn() || rotationAdjusted)
            {
                // Swaps width and height about the centre. For example, bounds (0,0,100,40) have
                // centre (50,20) and become left 30, right 70, top -30, bottom 70.
                int centerX = (bounds.left + bounds.right) / 2;
                int centerY = (bounds.top + bounds.bottom) / 2;
                int width = bounds.width();
                int height = bounds.height();
                bounds.left = centerX - height / 2;
                bounds.right = bounds.left + height;
                bounds.top = centerY - width / 2;
                bounds.bottom = bounds.top + width;
                rotationAdjusted = true;
            }
            else
            {
                rotationAdjusted = false;
            }
        }
        
        boundsValid = true;
        
        // Each layout ends by reloading the whole child subtree.
        reloadChildren();
    }
    
    public void setRotation2(int angle, TableView tableView)
    {
        // The quarter-turn state is read before the angle changes so that the old and new states
        // can be compared.
        boolean oldIsQuarterTurn = isQuarterTurn();
        
        // Bounds are laid out under the old angle, because applyCellMapping reads them as the
        // current footprint.
        if (!boundsValid)
            onLayout(tableView);

        hasRotation = true;
        rotation = angle;
        
        // Cells are re-mapped only when the quarter-turn state flips; other angle changes keep the
        // same cells and offsets.
        if (oldIsQuarterTurn != isQuarterTurn()) 
        {
            //apply mapping                 
            applyCellMapping(tableView, bounds);
        }
    }
    
    protected void applyCellMapping(TableView tableView, Rect rect)
    {
        // Every cell, offset and fraction is saved so that any failure below, such as a zero-sized
        // row or column in the divisions, puts the shape back where it was.
        boolean oldRotated = rotated;
        boolean oldAdjusted = rotationAdjusted;
        
        // For a quarter turn, rect is passed through rotateBounds before cells are read from it.
        if (isQuarterTurn())
        {
            rotateBounds(rect);
            rotated = true;
            rotationAdjusted = false;
        }
        else
        {
            rotated = false;
            rotationAdjusted = false;
        }
        
        int oldLeftCell = _leftCell;
        int oldRightCell = _rightCell;
        int oldTopCell = _topCell;
        int oldBottomCell = _bottomCell;

        int oldTopOffset = topOffset;
        int oldLeftOffset = leftOffset;
        int oldBottomOffset = bottomOffset;
        int oldRightOffset = rightOffset;

        int oldTopFraction = topFraction;
        int oldLeftFraction = leftFraction;
        int oldBottomFraction = bottomFraction;
        int oldRightFraction = rightFraction;

        try
        {
            // Each edge maps to the row or column that contains its pixel.
            int row = tableView.getRowAtPixel(rect.top);
            int col = tableView.columnIndexForPixel(rect.left);
            int rowEnd = tableView.getRowAtPixel(rect.bottom);
            int colEnd = tableView.columnIndexForPixel(rect.right);

            // Cleared just before the cells change, so the next reader lays out again. If the
            // lookups above throw, the flag keeps its old value.
            boundsValid = false;

            _leftCell = col;
            _rightCell = colEnd;
            _topCell = row;
            _bottomCell = rowEnd;

            int pos_x = tableView.getColumnLeft(_leftCell);
            int pos_y = tableView.getRowTop(_topCell);

            int pos_x1 = tableView.getColumnLeft(_rightCell);
            int pos_y1 = tableView.getRowTop(_bottomCell);

            leftOffset = rect.left - pos_x;
            topOffset = rect.top - pos_y;
            rightOffset = rect.right - pos_x1;
            bottomOffset = rect.bottom - pos_y1;

            // Offsets become fractions of the cell, on a 1024 scale for columns and a 256 scale
            // for rows. For example, a 64-pixel column with leftOffset 16 gives 256, and a
            // 20-pixel row with topOffset 5 gives 64.
            leftFraction = (1024 * leftOffset)/(tableView.getColumnLeft(_leftCell + 1) - pos_x);
            topFraction = (256 * topOffset)/(tableView.getRowTop(_topCell + 1) - pos_y); 
            rightFraction = (1024 * rightOffset)/(tableView.getColumnLeft(_rightCell + 1) - pos_x1);
            bottomFraction = (256 * bottomOffset)/(tableView.getRowTop(_bottomCell + 1) - pos_y1);
            
            fractional = false;
        }
        catch (Throwable e)
        {
            rotated = oldRotated;
            rotationAdjusted = oldAdjusted;
            _leftCell = oldLeftCell;
            _rightCell = oldRightCell;
            _topCell = oldTopCell;
            _bottomCell = oldBottomCell;

            topOffset = oldTopOffset;
            leftOffset = oldLeftOffset;
            bottomOffset = oldBottomOffset;
            rightOffset = oldRightOffset;

            topFraction = oldTopFraction;
            leftFraction = oldLeftFraction; 
            bottomFraction = oldBottomFraction;
            rightFraction = oldRightFraction;
        }
    }
    
    @Override
    public void resetOffsets()
    {
        super.resetOffsets();
        // Also forces a fresh layout on the next read.
        boundsValid = false;
    }
    
    @Override
    public void invalidate()
    {
        super.invalidate();
        boundsValid = false;
        
        // Invalidation spreads to every non-null child, so the whole subtree lays out again.
        if (_childs != null)
        {
            for (int i = 0, size = _childs.size(); i < size; ++i)
            {
                DrawingShape shape = _childs.get(i);
                if (shape != null) shape.invalidate(); 
            }
        }
    }

    protected void rotateCanvas(Canvas canvas, int x, int y)
    {
        if (hasRotation)
        {
            int centerX = (bounds.left + bounds.right) / 2;
            int centerY = (bounds.top + bounds.bottom) / 2;
            // The pivot is the centre of bounds moved by the drag offset and the x, y origin,
            // which is the same centre drawRect has in drawRotated.
            canvas.rotate(rotation, centerX + offsetX + x, centerY + offsetY + y);
        }
    }
    
    protected void rotateCanvasOn(PdfCanvas canvas, int x, int y)
    {
        if (hasRotation)
        {
            int centerX = (bounds.left + bounds.right) / 2;
            int centerY = (bounds.top + bounds.bottom) / 2;
            canvas.rotate(rotation, centerX + offsetX + x, centerY + offsetY + y);
        }
    }
    
    protected void rotateCanvasAtCenter(Canvas canvas)
    {
        if (hasRotation)
        {
            int centerX = (bounds.left + bounds.right) / 2;
            int centerY = (bounds.top + bounds.bottom) / 2;
            // The pivot has no offset added, for bounds already in canvas coordinates as set by
            // drawOnCanvas.
            canvas.rotate(rotation, centerX, centerY);
        }
    }
    
    protected void rotateCanvasAtCenterOn(PdfCanvas canvas)
    {
        if (hasRotation)
        {
            int centerX = (bounds.left + bounds.right) / 2;
            int centerY = (bounds.top + bounds.bottom) / 2;
            canvas.rotate(rotation, centerX, centerY);
        }
    }
    
    protected int getCenterX(TableView tableView)
    {
        if (!boundsValid)
            onLayout(tableView);
        
        // Centre of the laid-out bounds, without the drag offset.
        return (bounds.left + bounds.right) / 2;
    }
    
    protected int getCenterY(TableView tableView)
    {
        if (!boundsValid)
            onLayout(tableView);
        
        return (bounds.top + bounds.bottom) / 2;
    }
    
    protected void drawRotated(TableView tableView, Canvas canvas, int x, int y)
    {
        // Any exception ends drawing silently, and nothing is reported to the caller.
        try
        {
            if (!boundsValid)
                onLayout(tableView);
        
            drawRect.set(bounds);
            drawRect.offset(offsetX + x, offsetY + y);
            
            clipRect.set(drawRect);
            // Adds one pixel on the right and bottom, because a Rect clip excludes those edges and
            // pixels drawn on them would otherwise be cut off.
            ++clipRect.bottom;
            ++clipRect.right;            
            // The outer save undoes the rotation and the inner one undoes only the clip, so
            // children are drawn rotated but are not clipped to this shape.
            int saveCount = canvas.save();
            rotateCanvas(canvas, x, y);

            int sc2 = canvas.save();
            canvas.clipRect(clipRect, Region.Op.INTERSECT);
            
            drawSelf(canvas, drawRect);
            canvas.restoreToCount(sc2);
            
            drawChildren(canvas, drawRect);            
            canvas.restoreToCount(saveCount);            
        }
        catch (Throwable exc)
        {
        }        
    }
    
    protected void drawRotatedOn(TableView tableView, PdfCanvas canvas, int x, int y)
    {
        // Same steps as drawRotated, but drawing on a PdfCanvas.
        try
        {
            if (!boundsValid)
                onLayout(tableView);
        
            drawRect.set(bounds);
            drawRect.offset(offsetX + x, offsetY + y);
            
            clipRect.set(drawRect);
            ++clipRect.bottom;
            ++clipRect.right;            
            int saveCount = canvas.save();
            rotateCanvasOn(canvas, x, y);

            int sc2 = canvas.save();
            canvas.clipRect(clipRect, Region.Op.INTERSECT);
            
            drawSelfOn(canvas, drawRect);
            canvas.restoreToCount(sc2);
            
            drawChildrenOn(canvas, drawRect);            
            canvas.restoreToCount(saveCount);            
        }
        catch (Throwable exc)
        {
        }        
    }
        
    protected void fillBounds(TableView tableView, int x, int y, Rect r)
    {
        if (r == null)
            return;
        
        try
        {
            // If layout throws, r keeps its previous value.
            if (!boundsValid)
                onLayout(tableView);
        
            r.set(bounds);
            r.offset(offsetX + x, offsetY + y);            
        }
        catch (Throwable exc)
        {
        }               
    }
    
    protected void setBounds(Rect r)
    {
        // Copies r without marking bounds valid.
        bounds.set(r);
    }
    
    @Override
    protected void drawOnCanvas(Rect rect, Rect anchorRect, Canvas canvas)
    {
        try
        {
            // Without an anchor nothing is drawn.
            if (anchor == null)
                return;
            
            // Sizes are widened to long so the products below cannot overflow int before the
            // division.
            long width = rect.width();
            long height = rect.height();
            long anchorWidth = anchorRect.width();
            long anchorHeight = anchorRect.height();

            // The anchor is mapped proportionally from anchorRect into rect. For example, with
            // rect 200 wide, anchorRect spanning 0 to 1000, and an anchor with left 250 and width
            // 500, the result has left 50 and width 100. A zero-sized anchorRect throws, the
            // exception is swallowed, and nothing is drawn.
            int top = (int)(height * ((long)anchor.top - anchorRect.top) / anchorHeight);
            int height_value = (int)(height * anchor.height() / anchorHeight);
            int left = (int)(width * ((long)anchor.left - anchorRect.left) / anchorWidth);
            int width_value = (int)(width * anchor.width() / anchorWidth);

            drawRect.top = rect.top + top;
            drawRect.left = rect.left + left;
            drawRect.bottom = drawRect.top + height_value;
            drawRect.right = drawRect.left + width_value;
            
            // The mapped rectangle replaces bounds, and is swapped for a quarter turn before the
            // canvas is rotated and clipped.
            setBounds(drawRect);
            applyRotationToBounds();
            
            int sc = canvas.save();
            rotateCanvasAtCenter(canvas);

            int sc2 = canvas.save();
            // Unlike drawRotated, the clip is exactly bounds, with no extra pixel.
            canvas.clipRect(bounds, Region.Op.INTERSECT);
            drawSelf(canvas, bounds);
                        
            canvas.restoreToCount(sc2);
                        
            drawChildren(canvas, bounds);
            canvas.restoreToCount(sc);            
        }
        catch (Throwable e)
        {
        }
    }
    
    @Override
    protected void drawOnRenderer(Rect rect, Rect anchorRect, PdfCanvas canvas)
    {
        try
        {
            // Same mapping as drawOnCanvas, drawing to a PdfCanvas.
            if (anchor == null)
                return;
            
            long width = rect.width();
            long height = rect.height();
            long anchorWidth = anchorRect.width();
            long anchorHeight = anchorRect.height();

            int top = (int)(height * ((long)anchor.top - anchorRect.top) / anchorHeight);
            int height_value = (int)(height * anchor.height() / anchorHeight);
            int left = (int)(width * ((long)anchor.left - anchorRect.left) / anchorWidth);
            int width_value = (int)(width * anchor.width() / anchorWidth);

            drawRect.top = rect.top + top;
            drawRect.left = rect.left + left;
            drawRect.bottom = drawRect.top + height_value;
            drawRect.right = drawRect.left + width_value;
            
            setBounds(drawRect);
            applyRotationToBounds();
            
            int sc = canvas.save();
            rotateCanvasAtCenterOn(canvas);

            int sc2 = canvas.save();
            canvas.clipRect(bounds, Region.Op.INTERSECT);
            drawSelfOn(canvas, bounds);
                        
            canvas.restoreToCount(sc2);
                        
            drawChildrenOn(canvas, bounds);
            canvas.restoreToCount(sc);            
        }
        catch (Throwable e)
        {
        }
    }
    
    private void applyRotationToBounds()
    {
        if (isQuarterTurn())
            rotateBounds(bounds);
    }
    
    /**
     * Empty here, so a plain CellShape draws only its children.
     */
    protected void drawSelf(Canvas canvas, Rect rect) 
    {                                 
    }
    
    protected void drawSelfOn(PdfCanvas canvas, Rect rect)
    {
    }
    
    /**
     * Created on first use and reused across draws.
     */
    private Rect childBounds;
    
    protected void drawChildren(Canvas canvas, Rect rect)
    {
        if (_childs != null)
        {
            int size = _childs.size();
            if (childBounds == null)
                childBounds = new Rect();
            
            // Children's anchors are read in the insets space when there are insets, otherwise in
            // this shape's own rectangle; either way they are placed into rect.
            if (hasInsets())
                childBounds.set(insets);
            else
                childBounds.set(rect);
            
            for (int i = 0; i < size; ++i)
            {
                DrawingShape shape = _childs.get(i);
                if (shape != null)                   
                    shape.drawOnCanvas(rect, childBounds, canvas);
            }
        }
    }

    protected void drawChildrenOn(PdfCanvas canvas, Rect rect)
    {
        if (_childs != null)
        {
            int size = _childs.size();
            if (childBounds == null)
                childBounds = new Rect();
            
            if (hasInsets())
                childBounds.set(insets);
            else
                childBounds.set(rect);
            
            for (int i = 0; i < size; ++i)
            {
                DrawingShape shape = _childs.get(i);
                if (shape != null)                   
                    shape.drawOnRenderer(rect, childBounds, canvas);
            }
        }
    }

    protected void reloadChildren()
    {
        if (_childs != null)
        {
            int size = _childs.size();

            for (int i = 0; i < size; ++i)
            {
                DrawingShape shape = _childs.get(i);
                if (shape != null)
                {
                    shape.reload();
                    
                    // CellShape children are reloaded recursively, so the whole subtree is
                    // reloaded; other shapes only get reload().
                    if (shape instanceof CellShape)
                    {
                        ((CellShape)shape).reloadChildren();
                    }
                }
            }
        }
    }    
    
    @Override
    protected void paint(ShapeController shapes, at workbook, int sheetIndex)
    {
        // Painting is delegated entirely to the children.
        paintChildren(shapes, workbook, sheetIndex);
    }
    
    @Override
    protected void paintAt(ShapeController shapes, at workbook, int sheetIndex, int mx, int my)
    {
        paintChildrenAt(shapes, workbook, sheetIndex, mx, my);
    }

    /**
     * Hit test in the same coordinates as drawRotated. Rotation is not applied, and any failure
     * counts as a miss.
     */
    protected boolean containsPoint(TableView tableView, int mx, int my, int x, int y)
    {
        try
        {
            if (!boundsValid)
                onLayout(tableView);
            
            drawRect.set(bounds);            
            drawRect.offset(offsetX + x, offsetY + y);
            
            return (drawRect.contains(mx, my));
        }
        catch (Throwable e)
        {
            return false;
        }
    }
    
    protected void setOffset(int x, int y)
    {
        // Replaces any earlier offset rather than adding to it; bounds are not recomputed.
        offsetX = x;
        offsetY = y;
    }
    
    protected void applyOffset(TableView tableView)
    {
        if (!boundsValid)
            onLayout(tableView);
        
        // The shifted bounds become the new footprint, which applyCellMapping turns back into
        // cells and offsets.
        drawRect.set(bounds);
        drawRect.offset(offsetX, offsetY);                    

        applyCellMapping(tableView, drawRect);
        
        // The offset is cleared even when applyCellMapping fails and restores the old cells, so a
        // failed move discards the drag.
        offsetX = 0;
        offsetY = 0;        
    }
}
