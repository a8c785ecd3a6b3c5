/*
 * Turns touch drags near the current selection's screen bounds into range resizes.
 * setSelectionBounds supplies the rectangle, and startDrag picks which edges lie within hitMargin
 * of the touch and anchors the opposite ones. beginFullDrag instead grabs all four edges from the
 * top-left corner. continueDrag and endDrag pass each point to updateDrag, which maps it to a cell
 * and calls table.selectRange. A drag can start only while both enabled and active are set, and
 * the edge flags persist until endDrag clears them.
 */
package com.fenlerel.office.excel.tableView;

import android.graphics.Rect;

public class SelectionResizer
{
    // screen distance where we must interpret dragging as resizing
    private int hitMargin = 10;
    // default for hitMargin
    private static int defaultHitMargin = 25;
    private Rect lastSelectionBounds, selectionBounds;
    
    private boolean draggingLeft, draggingRight, draggingTop, draggingBottom;
    private boolean enabled;
    private int anchorCol;
    private int anchorRow;
    private boolean active;
    
    // minimum size of the hit area around the selection
    private int handleSize = 20;

    /**
     * The pending column and row offsets are subtracted before the point is turned into a cell.
     * Example: rows 5 to 8 and columns 2 to 4, dragging right with anchorCol 2, pointer at row 10
     * column 6. That turns on draggingBottom with anchorRow 5, then the vertical block sets top 5
     * and bottom 10, giving selectRange(5, 2, 10, 6, 10, 6).
     */
    private void updateDrag(int x, int y, TableView table)
    {
        int col = table.columnAtX(x - table.getPendingCol());
        int row = table.getRowIndexAt(y - table.getPendingRow());

        Selection sel = table.getCurrentSelection();
        int top = sel.top;
        int left = sel.left;
        int right = sel.right;
        int bot = sel.bottom;
        
        if (draggingRight || draggingLeft)
        {
            // Only the anchored side is fixed and the other follows the pointer, so right can end
            // up less than left when the pointer crosses the anchor.
            left = anchorCol;
            if (!draggingTop && !draggingBottom)
            {
                // on the same vertical band, but still we don't know
                // where the resize'll go to
                if (row < top)
                {
                    draggingTop = true;
                    top = row;
                    anchorRow = bot;
                }
                else if (row > bot)
                {
                    draggingBottom = true;
                    bot = row;
                    anchorRow = top;
                }
                right = col;
            }
            else
            {
                right = col;
            }
        }
        // Runs even when the block above has just set a vertical flag, so top and bottom are
        // rebuilt from anchorRow in the same call.
        if (draggingTop || draggingBottom)
        {
            top = anchorRow;
            if (!draggingLeft && !draggingRight)
            {
                if (col < left)
                {
                    draggingLeft = true;
                    left = col;
                    anchorCol = right;
                }
                else if (col > right)
                {
                    draggingRight = true;
                    right = col;
                    anchorCol = left;
                }
                bot = row;
            }
            else
            {
                bot = row;
            }
        }
        table.selectRange(top, left, bot, right, row, col);
    }
    
    public boolean isDragging()
    {
        return draggingLeft || draggingRight || draggingTop || draggingBottom;
    }
    
	/**
	 * hitMargin stays 10 without a zoom model; otherwise it is the zoom-scaled default of 25.
	 */
	public void setMetrics(ColumnModel zoom)
	{
		hitMargin = 10;
		
		if (zoom != null)
			hitMargin = zoom.scaleSize(defaultHitMargin);
	}
	
    public boolean startDrag(int x, int y, TableView table)
    {
    	if (!enabled || !active)
    		return false;
    	
    	if (table == null)
    		return false;
    	
    	anchorCol = anchorRow = -1;
        Selection sel = table.getCurrentSelection();
        if (sel == null)
            return false;

        boolean colSelection = sel.isAllColumns();
        boolean rowSelection = sel.isAllRows();
        
        // no drags possible if whole selection...
        if (rowSelection && colSelection)
            return false;
        
        // no drags if not near or inside selection
        if (x < selectionBounds.left - hitMargin ||
            x > selectionBounds.right + hitMargin ||
            y < selectionBounds.top - hitMargin ||
            y > selectionBounds.bottom + hitMargin)
            return false;

        boolean started = true;
        
        // Edges are tried left, top, right, bottom, and the first match wins, with corners adding
        // the crossing edge. With bounds 100 to 300 by 50 to 150 and margin 10, a touch at (105,
        // 145) drags left and bottom. A touch at (200, 100) starts nothing.
        if (!colSelection)
        {
            if (x < selectionBounds.left + hitMargin)
            {
                draggingLeft = true;
                anchorCol = sel.right;
                
                if (!rowSelection)
                {
                    // check also for top/bottom
                    if (y < selectionBounds.top + hitMargin)
                    {
                        draggingTop = true;
                        anchorRow = sel.bottom;
                    }
                    else if (y > selectionBounds.bottom - hitMargin)
                    {
                        draggingBottom = true;
                        anchorRow = sel.top;
                    }
                }
            }
            else if (!rowSelection && y < selectionBounds.top + hitMargin)
            {
                draggingTop = true;
                anchorRow = sel.bottom;
                if (!colSelection &&
                        x > selectionBounds.right - hitMargin)
                {
                    anchorCol = sel.left;
                    draggingRight = true;
                }
            }
            else if (!colSelection && x > selectionBounds.right - hitMargin)
            {
                draggingRight = true;
                anchorCol = sel.left;
                
                if (!rowSelection)
                {
                    // also check for bottom
                    if (y > selectionBounds.bottom - hitMargin)
                    {
                        draggingBottom = true;
                        anchorRow = sel.top;
                    }
                }
            }
            else if (!rowSelection && y > selectionBounds.bottom - hitMargin)
            {
                draggingBottom = true;
                anchorRow = sel.top;
            }
            else
                started = false;
        }
        else if (!rowSelection && y < selectionBounds.top + hitMargin)
        {
            draggingTop = true;
            anchorRow = sel.bottom;
        }
        else if (!rowSelection && y > selectionBounds.bottom - hitMargin)
        {
            draggingBottom = true;
            anchorRow = sel.top;
        }
        else
            started = false;
        
        if (started)
            lastSelectionBounds.set(selectionBounds);
        return started;
    }

    // for the first position contact
    public boolean beginFullDrag(TableView table)
    {
    	if (!enabled || !active)
    		return false;
    	
    	if (table == null)
    		return false;
    	
    	anchorCol = anchorRow = -1;
        Selection sel = table.getCurrentSelection();
        if (sel == null)
            return false;
        
        // All four flags make updateDrag keep top-left at the anchor and move bottom-right to the
        // pointer.
        draggingLeft = draggingRight = draggingTop = draggingBottom = true;
        anchorCol = sel.left;
        anchorRow = sel.top;
            
        lastSelectionBounds.set(selectionBounds);
        
        return true;
    }
    
    public boolean endDrag(int x, int y, TableView table, boolean commit)
    {
        if (!isDragging())
            return false;
        
        // Without commit the last point is not applied, but the drag state is still cleared.
        if (table != null && commit)
            updateDrag(x, y, table);
        draggingLeft = draggingRight = draggingTop = draggingBottom = false;
        anchorCol = anchorRow = -1;
        return true;
    }

	// check whether a point hits the selection handle
    public boolean isInHandle(int x, int y)
    {
        if (selectionBounds == null)
            return false;
        else
        {
            int centerx, centery, length;
            int width = selectionBounds.width();
            int height = selectionBounds.height();
            
            // A selection narrower or shorter than handleSize gets a hit box at least handleSize
            // across, centred on it. With width 8 and handleSize 20, x must lie within the centre
            // plus or minus 10. This box includes its far edges, while Rect.contains below
            // excludes right and bottom.
            if (width < handleSize || height < handleSize)
            {
                int yc = (selectionBounds.top + selectionBounds.bottom) / 2;
                int xc = (selectionBounds.left + selectionBounds.right) / 2;
                    
                centerx = width < handleSize ? handleSize / 2 : width / 2;
                centery = height < handleSize ? handleSize / 2 : height / 2;

                
                if (x < xc - centerx || x > xc + centerx ||
                    y < yc - centery || y > yc + centery)
                    return false;

                return true;
            }

            return selectionBounds.contains(x, y);
        }
    }
	
    public boolean continueDrag(int x, int y, TableView table)
    {
        if (!isDragging())
            return false;

        // capture and updates the data
        if (table != null)
            updateDrag(x, y, table);
        
        return true;
    }
    
    public void setActive (boolean active)
	{
		this.active = active;
	}
	
	public void setHandleSize (int handleSize)
	{
		this.handleSize = handleSize;
	}
    
    public void setSelectionBounds(int left, int top, int right, int bottom)
	{
		selectionBounds.set(left, top, right, bottom);
	}
    
    public SelectionResizer (int handleSize)
	{
		this.handleSize = handleSize;
		
        lastSelectionBounds = new Rect();
        selectionBounds = new Rect();
        draggingLeft = draggingRight = draggingTop = draggingBottom = false;
        enabled = true;
        anchorCol = anchorRow = -1;
        active = false;
	}

	public void setEnabled (boolean enabled)
	{
		this.enabled = enabled;
	}
}
