/*
 * Caches page break positions along rows and columns for the viewer it holds weakly. cacheRowsUpTo
 * and cacheColumnsUpTo build the lists lazily, resuming from the last cached break. findRowAt and
 * findColumnAt binary-search them, and the getters read them by page index. Entry i of an index
 * list and entry i of the matching offset list describe the same break: the row or column it falls
 * in and the offset inside it in internal units. The constructor starts an action mode, and close
 * ends it, drops the caches and cancels any pending edit.
 */
package com.fenlerel.office.excel.tableView;

import com.actionbarsherlock.view.ActionMode;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.ui.TableActionModeCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.poi.hssf.usermodel.aj;

public class PageBreakCache
{
	public boolean selectionChanged;
	public boolean autoRefresh;
	public ArrayList<Integer> rowIndexes, colIndexes;
	public ArrayList<Integer> rowOffsets, colOffsets;
	public WeakReference<ExcelViewer> viewerRef;
	public ActionMode actionMode;

	
	public PageBreakCache (ExcelViewer app)
	{
		selectionChanged = false;
		autoRefresh = true;
		
		rowIndexes = colIndexes = null;
		rowOffsets = colOffsets = null;
		// Held weakly, so each cache call returns without work once the viewer is gone.
		viewerRef = new WeakReference<ExcelViewer>(app);
		
		actionMode = app.startActionMode(new TableActionModeCallback(this));
	}
	
	public void clearRowCache()
	{
		if (rowIndexes != null)
			rowIndexes.clear();
		if (rowOffsets != null)
			rowOffsets.clear();
	}
	
	public void clearColumnCache()
	{
		if (colIndexes != null)
			colIndexes.clear();
		if (colOffsets != null)
			colOffsets.clear();
	}
	
	public void close(boolean save)
	{
		rowIndexes = colIndexes = null;
		rowOffsets = colOffsets = null;
		if (viewerRef != null)
		{
	        ExcelViewer app = viewerRef.get();
	        if (app != null)
	        	app.cancelPendingEdit(save);
	        viewerRef.clear();
	        viewerRef = null;
		}
		
		if (actionMode != null)
		{
			actionMode.finish();
			actionMode = null;
		}
	}
	
	@SuppressWarnings("unchecked")
	public void cacheRowsUpTo(int desiredRow)
	{
		if (viewerRef == null) return;
        ExcelViewer app = viewerRef.get();
        if (app == null) return;

        TableView table = app.getTableView();
        if (table == null) return;
        ColumnModel zoom = table.getZoom(); 
        if (zoom == null) return;
        aj cs = table.getCurrentSheet();
        if (cs == null) return;

        // The two row lists are created and filled together and stay the same length.
        if (rowIndexes == null)
        {
        	rowIndexes = new ArrayList<Integer>();
        	rowOffsets = new ArrayList();
        }
        
        // go on with the lower corner of the row
        int prow = rowIndexes.size() - 1;
        int y;
        // With no cache yet, the scan starts at row 0 with offset 0; otherwise it resumes at the
        // last recorded break.
        if(prow < 0) { 
            y = 0;
            prow = 0;
        } else {
            y = rowOffsets.get(prow);
            prow = rowIndexes.get(prow);
        }
        
        if (prow >= desiredRow) return;
        
        // the offsets will be in internal units
        int pageHeight = zoom.scaledSize(app.getDefaultWidth(), 100) -
                        (zoom.scaledSize(app.getHeaderHeight(), 100) << 1);
        // The float factor converts row heights and the stored offset to pixels, and toUnits
        // converts back before storing.
        float zf = zoom.scaledFloat(6.1023F, 100);
        int ph = ColumnModel.toPixels(cs.h(prow, true), zf);
        // The extra pixel applies only to rows with nonzero height, so a zero-height row is
        // skipped without using up page space.
        if (ph > 0)
            ph += 1;
        y = ColumnModel.toPixels(y, zf);
        // y becomes the position of the next break, measured from the top of row prow.
        y += pageHeight;

        boolean nextRow = false;
        // Example with a page extent of 100 and rows of height 30 (31 with the extra pixel): rows
        // 0, 1 and 2 are consumed, leaving y at 7. Row 3 does not fit, so the break is recorded as
        // row 3 at offset 0.
        while (prow < desiredRow)
        {
            // the page continues past this row
            if (y >= ph)
            {
                y -= ph;
                prow += 1;
                ph = ColumnModel.toPixels(cs.h(prow, true), zf);
                if (ph > 0)
                    ph = ph + 1;
                
                nextRow = true;
            }
            else
            {
                // either the first one or a page overflowing in the
                // previous row
                if (nextRow)
                {
                    // After whole rows have been consumed, the break snaps to the top of the row
                    // that does not fit. For a single row taller than a page, y stays put, so
                    // breaks fall inside the row one page extent apart.
                    y = 0;
                    nextRow = false;
                }
                    
                rowIndexes.add(prow);
                rowOffsets.add(ColumnModel.toUnits(y, zf));
                y += pageHeight;
            }
        }
	}
	
	@SuppressWarnings("unchecked")
	public void cacheColumnsUpTo(int desiredColumn)
	{
		if (viewerRef == null) return;
        ExcelViewer app = viewerRef.get();
        if (app == null) return;

        TableView table = app.getTableView();
        if (table == null) return;
        ColumnModel zoom = table.getZoom(); 
        if (zoom == null) return;
        aj cs = table.getCurrentSheet();
        if (cs == null) return;

        if (colIndexes == null)
        {
        	colIndexes = new ArrayList<Integer>();
        	colOffsets = new ArrayList();
        }
        
        // go on with the lower corner of the column
        int pcol = colIndexes.size() - 1;
        int x;
        if(pcol < 0) { 
            x = 0;
            pcol = 0;
        } else {
            x = colOffsets.get(pcol);
            pcol = colIndexes.get(pcol);
        }
        
        if (pcol >= desiredColumn) return;
        
        // the offsets will be in internal units
        int pageHeight = zoom.scaledSize(app.getPageHeight(), 100) -
                        (zoom.scaledSize(app.getHeaderWidth(), 100) << 1);
        int pw = zoom.toPixelsScaled(cs.f(pcol, true), 100);
        if (pw > 0)
            pw += 1;
        // Columns use zoom.toPixelsScaled at 100 in place of the row code's float factor, and
        // toUnitsScaled reverses it.
        x = zoom.toPixelsScaled(x, 100);
        x += pageHeight;

        boolean nextColumn = false;
        while (pcol < desiredColumn)
        {
            // the page continues past this column
            if (x >= pw)
            {
                x -= pw;
                pcol += 1;
                pw = zoom.toPixelsScaled(cs.f(pcol, true), 100);
                if (pw > 0)
                    pw = pw + 1;
                
                nextColumn = true;
            }
            else
            {
                // either the first one or a page overflowing in the
                // previous column
                if (nextColumn)
                {
                    x = 0;
                    nextColumn = false;
                }
                    
                colIndexes.add(pcol);
                colOffsets.add(zoom.toUnitsScaled(x, 100));
                x += pageHeight;
            }
        }
	}

	/**
	 * Returns the list position of the last cached break whose row is below vy, or -1. For
	 * rowIndexes [3, 6, 9], vy 7 gives 1 and vy 6 gives 0.
	 */
	public int findRowAt(int vy)
	{
        if (vy < 0)
        {
            return -1;
        }

        // Force the caching of all pages so that the binary search will work
        cacheRowsUpTo(vy);
        if (rowIndexes == null)
            return -1;

        // Breaks are appended with non-decreasing rows, which keeps the list sorted as
        // binarySearch requires.
        int low = Collections.binarySearch(rowIndexes, vy);

        if (low < 0)
        {
            // if the element wasn't found
            // binarySearch returns -insertion_point - 1
            // otherwise it returns the element index inside the list
            low = -low - 2;
        }
        else
        {
            // no element above this row
            if (low == 0)
                return -1;
            // An exact hit steps back one, so a break that starts at vy itself is not counted.
            --low;
        }

        return low;
	}
	
	public int findColumnAt(int vx)
	{
        if (vx < 0)
        {
            return -1;
        }

        // Same search as findRowAt, over the column breaks.
        cacheColumnsUpTo(vx);
        if (colIndexes == null)
            return -1;

        int low = Collections.binarySearch(colIndexes, vx);

        if (low < 0)
        {
            // if the element wasn't found
            // binarySearch returns -insertion_point - 1
            // otherwise it returns the element index inside the list
            low = -low - 2;
        }
        else
        {
            // no element above this column
            if (low == 0)
                return -1;
            --low;
        }

        return low;
	}

	/**
	 * Returns -1 before any caching, after close, or for an index out of range.
	 */
	public int getRowIndex(int pageIndex)
	{
        if (rowIndexes == null) return -1;
		int rowIndexCount = rowIndexes.size();
		if (pageIndex < 0 || rowIndexCount <= pageIndex) return -1;
		
		return rowIndexes.get(pageIndex);
	}
	
	public int getColumnIndex(int pageIndex)
	{
        if (colIndexes == null) return -1;
		int colIndexCount = colIndexes.size();
		if (pageIndex < 0 || colIndexCount <= pageIndex) return -1;
		
		return colIndexes.get(pageIndex);
	}

	public int getRowOffset(int pageIndex)
	{
        if (rowOffsets == null) return -1;
		int rowOffsetCount = rowOffsets.size();
		if (pageIndex < 0 || rowOffsetCount <= pageIndex) return -1;
		
		return rowOffsets.get(pageIndex);
	}
	
	public int getColumnOffset(int pageIndex)
	{
        if (colOffsets == null) return -1;
		int colOffsetCount = colOffsets.size();
		if (pageIndex < 0 || colOffsetCount <= pageIndex) return -1;
		
		return colOffsets.get(pageIndex);
	}
}
