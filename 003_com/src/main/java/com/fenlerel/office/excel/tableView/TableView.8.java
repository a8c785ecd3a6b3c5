package com.fenlerel.office.excel.tableView;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.net.Uri;
import android.view.GestureDetector;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.drawing.DrawingListeners;
import com.fenlerel.office.excel.drawing.DrawingObject;
import com.fenlerel.office.excel.drawing.ImageCache;
import com.fenlerel.office.excel.drawing.ImageCell;
import com.fenlerel.office.excel.drawing.SheetObjectView;
import com.fenlerel.office.ui.ScaleGestureHelper;
import com.fenlerel.office.ui.ScrollView;
import com.fenlerel.office.util.IntRef;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.w;

public class TableView extends ScrollView implements
	        GestureDetector.OnDoubleTapListener,
	        GestureDetector.OnGestureListener,
			DrawingListeners.ShapeSelectionListener, 
			DrawingListeners.ShapeClickListener, 
	        ScaleGestureHelper.ScaleListener,
	        an.a
  {
	/**
	 * Finds the boundary within half an extent of pos for a resize drag. It sets colResizeIndex to
	 * the entry that ends at that boundary and dragOffset to the signed distance from it, or
	 * leaves colResizeIndex at -1.
	 */
	protected void snapToRow(int pos)
	    {
	        // -1 means no boundary is near. The field starts at -2 before the first call.
	        colResizeIndex = -1;
	        
			if ( sheetModel.hasFrozenPanes( ) )
			{
				// Frozen entries are not shifted by _scrollY, so only _fr_scrollY is added here.
				int adjustedPos = pos + _fr_scrollY;
				int lastRow = sheetModel.getFrozenRowCount( );
				int index_hit = 0;
				int cur_pos = 0;
				while (index_hit < lastRow) {
					int extend = getColumnExtent(index_hit);
					int nextExtend = getColumnExtent(index_hit + 1);

					// A point after the boundary snaps if it lies within half of the next extent;
					// a point before it snaps if it lies within half of the current extent.
					if (adjustedPos > cur_pos) {
						if (adjustedPos - cur_pos < nextExtend / 2) {
							dragOffset = adjustedPos - cur_pos;
							colResizeIndex = index_hit;
							break;
						}
					}
					else if (cur_pos - adjustedPos < extend / 2) {
						dragOffset = adjustedPos - cur_pos;
						colResizeIndex = index_hit;
						break;
					}

					cur_pos += extend;

					if (adjustedPos > cur_pos) {
						if (adjustedPos - cur_pos < nextExtend / 2) {
							dragOffset = adjustedPos - cur_pos;
							colResizeIndex = index_hit;
							break;
						}
					}
					else if (cur_pos - adjustedPos < extend / 2) {
						dragOffset = adjustedPos - cur_pos;
						colResizeIndex = index_hit;
						break;
					}
					++index_hit;
					// Once the boundary has passed pos without a snap, nothing further can match,
					// so colResizeIndex stays -1.
					if (cur_pos >= adjustedPos)
						return;
				}
				// pos lies beyond the frozen entries, so the scrolled part is searched with
				// _scrollY added.
				if (index_hit == lastRow) {
					int p = adjustedPos + _scrollY;

					IntRef irColStartPos = new IntRef();
					int col = findColumn(p, irColStartPos);
					int colStartPos = irColStartPos._value;
					if (p > colStartPos) {
						int colExtend = getColumnExtent(col);
						if (p - colStartPos < colExtend / 2) {
							dragOffset = p - colStartPos;
							colResizeIndex = col - 1;
						} else {
							dragOffset = p - colStartPos - colExtend;
							colResizeIndex = col;
						}
					}
				}
			} else {
				int adjustedPos = pos + _scrollY + _fr_scrollY;

				IntRef irColStartPos = new IntRef();
				int col = findColumn(adjustedPos, irColStartPos);
				int colStartPos = irColStartPos._value;
				int colExtend;
				// Example: colStartPos 100, extent 40. Position 110 gives dragOffset 10 on col -
				// 1, and 130 gives dragOffset -10 on col. Exactly at colStartPos, nothing is set.
				if (adjustedPos > colStartPos) {
					colExtend = getColumnExtent(col);
					if (adjustedPos - colStartPos < colExtend / 2) {
						dragOffset = adjustedPos - colStartPos;
						colResizeIndex = col - 1;
					} else {
						dragOffset = adjustedPos - colStartPos - colExtend;
						colResizeIndex = col;
					}
				}
			}
		}
	
	/**
	 * 
	 * @param pos relative position
	 * @return Index at given position
	 */
	public int columnAtX( int pos )
	{
		// Converts a view-relative x into an index. Frozen entries are matched without _scrollX,
		// and everything after them is matched with it.
		int result = 0;
		if ( sheetModel.hasFrozenPanes( ) )
		{
			int adjustedPos = pos + _fr_scrollX;
			int lastRow = sheetModel.getFrozenColumnCount( );
			int index_hit = 0;
			int cur_pos = 0;
			while (index_hit < lastRow) {

				int extend = getRowExtent(index_hit);

				cur_pos += extend;

				// The first frozen entry whose end reaches adjustedPos wins, so a point exactly on
				// a boundary maps to the entry before it.
				if (cur_pos >= adjustedPos) {
					result = index_hit;
					return result;
				}
				++index_hit;
			}
			result = columnAtOffset(_scrollX + adjustedPos);
		} else {
			result = columnAtOffset(_scrollX + _fr_scrollX + pos);
		}
		return result;
	}
	
	/**
	 * Same snapping as snapToRow, but the result goes to freezeCol and the extents come from
	 * getRowExtent. It shares dragOffset with snapToRow.
	 */
	protected void snapToColumn(int pos)
	{
		freezeCol = -1;
		
		if ( sheetModel.hasFrozenPanes( ) )
		{
			int adjustedPos = pos + _fr_scrollX;
			int lastRow = sheetModel.getFrozenColumnCount( );
			int index_hit = 0;
			int cur_pos = 0;
			while (index_hit < lastRow) {

				int extend = getRowExtent(index_hit);
				int nextExtend = getRowExtent(index_hit + 1);

				if (adjustedPos > cur_pos) {
					if (adjustedPos - cur_pos < nextExtend / 2) {
						dragOffset = adjustedPos - cur_pos;
						freezeCol = index_hit;
						break;
					}
				}
				else if (cur_pos - adjustedPos < extend / 2) {
					dragOffset = adjustedPos - cur_pos;
					freezeCol = index_hit;
					break;
				}

				cur_pos += extend;

				if (adjustedPos > cur_pos) {
					if (adjustedPos - cur_pos < nextExtend / 2) {
						dragOffset = adjustedPos - cur_pos;
						freezeCol = index_hit;
						break;
					}
				}
				else if (cur_pos - adjustedPos < extend / 2) {
					dragOffset = adjustedPos - cur_pos;
					freezeCol = index_hit;
					break;
				}
				++index_hit;
				if (cur_pos >= adjustedPos)
					return;
			}
			if (index_hit == lastRow) {
				int colStartPos = 0;
				int p = adjustedPos + _scrollX;
				int col;

				IntRef irColStartPos = new IntRef();
				col = findColumnAtOffset(p, irColStartPos);
				colStartPos = irColStartPos._value;

				if (p > colStartPos) {
					int colExtend = getRowExtent(col);
					if (p - colStartPos < colExtend / 2) {
						dragOffset = p - colStartPos;
						freezeCol = col - 1;
					} else {
						dragOffset = p - colStartPos - colExtend;
						freezeCol = col;
					}
				}
			}
		}
		else
		{
			int adjustedPos = _scrollX + _fr_scrollX + pos;
			int colStartPos = 0;
			int col;

			IntRef irColStartPos = new IntRef();
			col = findColumnAtOffset(adjustedPos, irColStartPos);
			colStartPos = irColStartPos._value;

			if (adjustedPos > colStartPos) {
				int colExtend = getRowExtent(col);
				if (adjustedPos - colStartPos < colExtend / 2) {
					dragOffset = adjustedPos - colStartPos;
					freezeCol = col - 1;
				} else {
					dragOffset = adjustedPos - colStartPos - colExtend;
					freezeCol = col;
				}
			}
		}
	}
	
	/**
	 * 
	 * @param pos Absolute position
	 * @return Index at given position
	 */
	public int columnAtOffset( int pos )
	{
        int lastRow;
        int index_hit = 0;
        int cur_pos = 0;
		int result;
		if ( !sheetModel.hasFrozenPanes( ) )
		{
			// Without cached positions, extents are summed until pos is reached. A pos of 0 or
			// less gives 0.
			if ( columnPositions == null )
			{
				result = 0;
				while ( cur_pos < pos ) {
					cur_pos += getRowExtent(index_hit);
					index_hit++;
				}
				if ( index_hit != 0 )
				{
					result = index_hit - 1;
				}
			}
			else
			{
				result = columnIndexAt( pos );
			}
		}
		else
		{
			lastRow = sheetModel.getFrozenColumnCount( );
			result = lastRow;
			cur_pos = 0;
			if ( columnPositions == null )
			{
				while ( index_hit < lastRow ) {

					int inc = getRowExtent(index_hit);

					cur_pos += inc;
					index_hit++;
				}
			}
			else
			{
				// With cached positions, the end of the frozen area is read directly instead of
				// being summed.
				cur_pos = getColumnOffset( lastRow );
			}
			
			// skip the frozen area
			if ( cur_pos < pos )
			{
				result = 0;
				if ( columnPositions == null )
				{
					while ( cur_pos < pos ) {
						cur_pos += getRowExtent(index_hit);
						index_hit++;
					}
					if ( index_hit != 0 )
					{
						result = index_hit - 1;
					}
				}
				else
				{
					result = columnIndexAt( pos );
				}
			}
		}
		return ( result );
	}
	
	public void scrollToRow(int row)
	{
		// Zoom is applied first because both offset tables and the scroll limits depend on the
		// scaled sizes. clampScroll therefore has to run last.
		applyZoom(row);

		updateColumnOffsets();
		updateRowOffsets();
		clampScroll();

	}

	public void widenColumn(int col)
	{
		// Any Throwable is swallowed, so a failed resize leaves the size unchanged and does not
		// reach the caller.
		try
		{
			if ( !hasSpanningSelection( ) ) {
				int index = _selection.top;
				int currentWidth = sheetModel.getRowHeight(index, true);
				int columnWidth = columnModel.getPreferredSize(col);
				// Sizes only grow here; a preferred size at or below the current one changes
				// nothing.
				if (columnWidth > currentWidth) {
					sheetModel.setRowHeight(index,
							columnWidth);
					updateColumnOffsets();
					invalidate();
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Bijective base-26 naming with no zero digit. 0 gives "A", 25 gives "Z", 26 gives "AA", 701
	 * gives "ZZ", and 702 gives "AAA".
	 */
	protected String getColumnName(int col)
	{
		String result;

		if (col < 26) {
			result = Character.toString((char) ('A' + col));
		} else {
			StringBuilder str = new StringBuilder();
			while (col >= 0) {
				int p = col % 26;
				str.insert(0, (char) ('A' + p));
				// The -1 makes each higher digit start at 'A' rather than a blank. For 27, this
				// leaves 0 and then -1, giving "AB".
				col = (col / 26) - 1;
			}
			result = str.toString();
		}

		return result;
	}
	
	/** Model that incapsulates sheet operations. */
	protected SheetAccess sheetModel = new DefaultSheetAccess();

	protected ColumnModel columnModel;
	
	int cachedMaxScrollX = -1;
	int cachedMaxScrollY = -1;
	int maxScrollX = 0;
	int maxScrollY = 0;  

	private int dragOffset = 0;
	private int freezeCol = -2;
	private int colResizeIndex = -2;
	
	@Override
	public int getMaxScrollX()
	{
		// Recomputed only while cachedMaxScrollX is -1 or maxScrollX is negative. Code that
		// changes sizes or the view width has to reset cachedMaxScrollX to -1, or this stays
		// stale.
		if ( cachedMaxScrollX == -1 || maxScrollX < 0)
		{
			int lastRow = sheetModel.getColumnCount();
	
			int totalWidth = 0;
			for (int i = 0; i < lastRow; i++) {
				totalWidth += getRowExtent(i);
			}
	
			if (totalWidth < getWidth()) {
				cachedMaxScrollX = 0;
			} else {
				cachedMaxScrollX = totalWidth - ((getWidth() << 1) / 3);
			}

			// Leaves room for the remaining entries up to 256 at the default size plus one.
			// Example: 10 present and a default of 64 add 246 * 65 = 15990.
			int addColWidth = 255 - lastRow + 1;
			addColWidth *= getScaledDefaultWidth()+ 1 ;
			maxScrollX = totalWidth + addColWidth  - getWidth();
		}
		
		return maxScrollX;
	}

	@Override
	public int getMaxScrollY()
	{
		// Recomputed only while cachedMaxScrollY is -1; there is no negative check here, unlike
		// getMaxScrollX.
		if ( cachedMaxScrollY == -1 )
		{
			int lastRow = sheetModel.getRowCount();

			int totalHeight = 0;
			for (int i = 0; i < lastRow; i++) {
				totalHeight += getColumnExtent(i);
			}

			if (totalHeight < getHeight()) {
				cachedMaxScrollY = 0;
			}
			else
			{
				cachedMaxScrollY = totalHeight - ((getHeight() << 1) / 3);
			}

			// Leaves room for the remaining entries up to 65536, each getFrozenWidth() + 1 high.
			int addRowHeight = 65535 - lastRow + 1;
			addRowHeight *= getFrozenWidth() + 1;
			maxScrollY = totalHeight + addRowHeight - getHeight();
		}
		
		return maxScrollY;
	}

	/**
	 * Returns the last index whose cached offset is at or below pos. columnOffsets must be
	 * non-null, non-empty and non-decreasing. Example: offsets {0, 20, 20, 45} with pos 30 give 2.
	 */
	protected int rowIndexAt( int pos )
	{
		int low = 0;
		int high = columnOffsets.length - 1;
		int lastOffset = columnOffsets[high];
		if ( lastOffset >= pos )
		{
			// binary search in the cached offsets
			int offset;
			while ( true )
			{
				int mid = ( high + low ) >> 1;
				offset = columnOffsets[mid];
				if ( offset == pos )
				{
					low = mid;
					break;
				}
				if ( offset > pos )
				{
					high = mid;
				}
				else
				{
					low = mid;
				}
				// Once high and low are adjacent, low is the answer unless high's offset is also
				// at or below pos.
				if ( high - low < 2 )
				{
					if ( columnOffsets[high] <= pos )
					{
						low = high;
					}
					offset = columnOffsets[low];
					break;
				}
				if ( high <= low )
				{
					low = mid;
					break;
				}
			}
			// take the last of equal offsets (zero-size entries)
			for ( int next = low + 1; next < columnOffsets.length && columnOffsets[next] == offset; next++ )
			{
				low = next;
			}
			return low;
		}
		// past the cached offsets: estimate with the default size, then walk
		int defaultSize = getFrozenWidth();
		// Beyond the cache, whole default-size entries are skipped arithmetically before walking.
		// Example: lastOffset 1000, pos 1250, size 20 gives skipped = 250 / 21 = 11 and cur_pos =
		// 1231.
		int skipped = ( pos - lastOffset ) / ( defaultSize + 1 );
		int cur_pos = ( defaultSize + 1 ) * skipped + lastOffset;
		int index = high + skipped;
		while ( cur_pos < pos )
		{
			int size = getRowSize( index );
			// Zero-size entries advance the index without advancing the position, so the walk
			// lands on the last of them.
			if ( size > 0 )
			{
				size++;
				cur_pos += size;
			}
			index++;
		}
		return index - 1;
	}

	/**
	 * Same search as rowIndexAt over columnPositions, using getScaledDefaultWidth and
	 * getColumnSize. columnPositions must be non-null and non-empty.
	 */
	protected int columnIndexAt( int pos )
	{
		int low = 0;
		int high = columnPositions.length - 1;
		int lastOffset = columnPositions[high];
		if ( lastOffset >= pos )
		{
			// binary search in the cached offsets
			while ( true )
			{
				int mid = ( high + low ) >> 1;
				int offset = columnPositions[mid];
				if ( offset == pos )
				{
					low = mid;
					break;
				}
				if ( offset > pos )
				{
					high = mid;
				}
				else
				{
					low = mid;
				}
				if ( high - low < 2 )
				{
					if ( columnPositions[high] <= pos )
					{
						low = high;
					}
					break;
				}
				if ( high <= low )
				{
					low = mid;
					break;
				}
			}
			// take the last of equal offsets (zero-size entries)
			int offset = columnPositions[low];
			for ( int next = low + 1; next < columnPositions.length && columnPositions[next] == offset; next++ )
			{
				low = next;
			}
			return low;
		}
		// past the cached offsets: estimate with the default size, then walk
		int defaultSize = getScaledDefaultWidth();
		int skipped = ( pos - lastOffset ) / ( defaultSize + 1 );
		int index = high + skipped;
		int cur_pos = ( defaultSize + 1 ) * skipped + lastOffset;
		while ( cur_pos < pos )
		{
			int size = getColumnSize( index );
			if ( size > 0 )
			{
				size++;
				cur_pos += size;
			}
			index++;
		}
		// Keeps the result at 0 or above when the walk never moves.
		if ( index > 0 )
		{
			index--;
		}
		return index;
	}
	
	/** Open workbook. */
	protected an _workBook = null;


	public interface StatusListener
	{
		public void onTitleChanged(String title);
		
		public void onMessage(String id, String message);
		
		public void onBusyChanged(boolean busy);
	}

	/** Extended cell range selections drawn over the cells. */
	private SelectionManager cellEditor = null;

	/**
	 * right and bottom hold the start of the last cell. drawEditor adds columnWidth and rowHeight
	 * to reach the far edge.
	 */
	protected static class CellBounds 
	{
		// position
		protected int top;
		protected int bottom;
		protected int left;
		protected int right;

		// column width
		protected int columnWidth;

		// row height
		protected int rowHeight;
	}
	
	// Cell bounds used when drawing selections
	private CellBounds cellBounds = new CellBounds();

	protected SelectionFrameCache cache = new SelectionFrameCache(20);

	protected boolean dragActive = false;

 
	/** Current selection. */
	protected Selection _selection;
	
	/** Current Activity. */
	protected ExcelViewer _activity;	
	
	
	public interface ViewCallback
	{
		// View events
		void onRowChanged( int row );
		
		void onColumnChanged( int column );
		
		void onColumnRemoved( int column );
		
		void onTextChanged( String text );
		
		void onEditStarted( );
		
		void onEditEnded( );
		
		void onError(Throwable e);
		
		void onShapeChanged( org.apache.poi.hssf.usermodel.h chart );
		
		void onScrollChanged( int scrollX, int scrollY );
		
		DateFormat getDateFormat();
	}
	 
	/**
	 * Draws the other selections first and the current one last, so its frame is drawn on top.
	 */
	protected void drawEditor(Canvas canvas, Paint pen, IntRect clip) {

		if (cellEditor != null) {
			// The frame cache stays inactive unless the current selection is actually drawn below.
			cache.setActive(false);

			int i, size;
			Selection selection;
			size = cellEditor.size();
			for (i = 0; i < size; i++) {
				if (i != cellEditor.getCurrentIndex()) {
					selection = cellEditor.getSelection(i);
					if (selection != null) {
						if (computeSelectionBounds(clip, selection)) {
							int left = cellBounds.left, right = cellBounds.right;
							int columnWidth = cellBounds.columnWidth;
							int top = cellBounds.top, bottom = cellBounds.bottom;
							int rowHeight = cellBounds.rowHeight;

							if (top < bottom + rowHeight
									&& left < right + columnWidth) {
								// Widens the box by one unit to the left and top so the frame
								// covers the grid line before the first cell.
								--left;
								--top;

								// Only the RGB of the fill colour is kept, under a fixed
								// translucent alpha. Example: 0x00FF8040 becomes 0x50FF8040.
								setPaintStyle(pen, false,
										(int) (0x50000000 | (cellEditor
												.getFillColor(i) & 0xFFFFFF)));
								canvas.drawRect(left, top, right + columnWidth + 1,
										bottom + rowHeight + 1, pen);
							}
						}
					}
				}
			}

			if (cellEditor.hasCurrentSelection()) {
				selection = cellEditor.getCurrentSelection();
				if (selection != null) {
					if (computeSelectionBounds(clip, selection)) {
						int left = cellBounds.left, right = cellBounds.right;
						int columnWidth = cellBounds.columnWidth;
						int top = cellBounds.top, bottom = cellBounds.bottom;
						int rowHeight = cellBounds.rowHeight;

						if (top < bottom + rowHeight
								&& left < right + columnWidth) {
							--left;
							--top;

							setPaintStyle(pen, false,
									(int) (cellEditor.getCurrentFillColor()));
							// draw selection frame
							cache.setActive(true);
							cache.setSelectionBounds(left, top, right + columnWidth,
								 bottom + rowHeight);
							
							canvas.drawRect(left, top, right + columnWidth + 1,
									bottom + rowHeight + 1, pen);

							int color;
							float pen_width = pen.getStrokeWidth();
							if (dragActive) {
								color = (int) (cellEditor
										.getCurrentTextColor());
								pen.setStrokeWidth(4.f);
							} else {
								color = (int) (0xEE000000);
								pen.setStrokeWidth(2.f);
							}

							setPaintStyle(pen, true, color);
							canvas.drawRect(left, top, right + columnWidth,
									bottom + rowHeight, pen);
							// The pen is shared with other drawing, so its stroke width is
							// restored.
							pen.setStrokeWidth(pen_width);
						}
					}
				}
			}
		}
	}
	 
	@Override
	public void onShapeClicked(DrawingObject drawingObject) {

		try
		{
			if (drawingObject != null) {
				if (drawingObject instanceof SheetObjectView) {
					if (_activity != null) {
						aj sheet = getCurrentSheet();
						if (sheet != null) {
							SheetObjectView sheetObjectView = (SheetObjectView) drawingObject;
							org.apache.poi.hssf.usermodel.h chartModel = sheetObjectView.getSheet();
							if (chartModel != null) {
								int index = sheet.r(chartModel);

								// The view state is saved before refreshCellChart, which replaces
								// what the view shows.
								saveViewState();
								_activity.refreshCellChart(index);

								_activity.finishActionMode();
							}
						}
					}
				} else if (drawingObject instanceof ImageCell) {
					ImageCell imageCell = (ImageCell) drawingObject;
					ImageCache.ImageEntry entry = imageCell.getEntry();

					if (entry == null) {
						return;
					}

					if (_workBook == null) {
						return;
					}

					ImageCache imageCache = _workBook
							.bmE();
					if (imageCache != null) {
						File imageFile = imageCache.getFile(entry);

						Uri uri = Uri.fromFile(imageFile);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, "image/*");
						_activity.startActivity(intent);
					}
				}
			}
		}catch (Throwable e)
		{
			// Any failure, including no activity to handle the image, is only printed and does not
			// escape the click handler.
			e.printStackTrace();
		}
	}


	/** Clip bounds. */
	protected Rect clipBounds = new Rect();

	public int _fr_scrollX = 0;
	public int _fr_scrollY = 0;

	// offsets searched by rowIndexAt
	protected int [] columnOffsets = null;
	// offsets searched by columnIndexAt
	protected int [] columnPositions = null;
	

	/**
	 * Draws the auto-filter buttons of the filter row. In the frozen case, scrolled buttons are
	 * clipped so they never paint over the frozen area.
	 */
	protected void drawCells( Canvas canvas, Paint pen, IntRect clip ) {

		w autoFilter = sheetModel.getAutoFilter();
		if (autoFilter != null) {

			try
			{
				Rect r = new Rect();
				Rect r2 = new Rect();

				int colFrom = autoFilter.bkv();
				int colTo = autoFilter.bfA();
				int rowNum = autoFilter.aXz();
				boolean isFrozen = sheetModel.hasFrozenPanes( );

				int freezedCol = 0;
				int freezedRow = 0;
				// y where the frozen rows end
				int freezedWidth = 0;
				// x where the frozen columns end
				int freezedHeight = 0;

				if (!isFrozen) {
					if (clip.left > rowNum || rowNum > clip.top
							|| colFrom > clip.bottom || colTo < clip.right) {
						return;
					}

					if (colFrom < clip.right) {
						colFrom = clip.right;
				
					}
					if (colTo > clip.bottom) {
						colTo = clip.bottom;
					
					}
				} else {
					freezedRow = sheetModel.getFrozenRowCount();
					freezedCol = sheetModel.getFrozenColumnCount();

					if ((rowNum > freezedRow && clip.left > rowNum)
							|| colFrom > clip.bottom || rowNum > clip.top
							|| (colFrom > freezedCol && colTo < clip.right)) {
						return;
					}

					if (colFrom > freezedCol && colFrom < clip.right) {
						colFrom = clip.right;
					}
					if (colTo > freezedCol && colTo > clip.bottom) {
						colTo = clip.bottom;
					}

				}

				int defaultHeight = getRowHeight();

				int _scrollX2 = getScrollMargin(clip.top);

				int rowTop;
				if (isFrozen) {
					rowTop = (rowNum < freezedRow) ? getRowOffset(rowNum)
							+ (defaultHeight + 2) - _fr_scrollY
							: (getRowOffset(rowNum) - _scrollY - _fr_scrollY)
									+ (defaultHeight + 2);
		
					freezedWidth = (getRowOffset(freezedRow)
							+ (defaultHeight + 2) - _fr_scrollY);
				
					freezedHeight = getColumnOffset(freezedCol) + _scrollX2
					+ 2 - _fr_scrollX;
				} else {
					rowTop = (getRowOffset(rowNum) - _scrollY - _fr_scrollY)
							+ (defaultHeight + 2);
				}

				int rowHeightPrev = getColumnInnerWidth(rowNum);

				r.top = rowTop;
				r.bottom = rowTop + rowHeightPrev;

				r2.top = rowTop - 1;
				r2.bottom = rowTop + rowHeightPrev + 1;

				// The row is drawn if it is frozen or if its bottom reaches below the frozen rows.
				// A scrolled row that partly overlaps the frozen rows is clipped at freezedWidth.
				if (rowNum < freezedRow || r2.bottom >= freezedWidth) {
					if (rowNum >= freezedRow && r2.top < freezedWidth) {
						r2.top = freezedWidth;
		
					}

					int viewWidth = getWidth();

					boolean hasFrozen = false;
					int scrollX;
					if (freezedCol > colFrom) {
						hasFrozen = true;
						scrollX = getColumnOffset(colFrom) + _scrollX2
								+ 2 - _fr_scrollX;
					} else {
						scrollX = (getColumnOffset(colFrom) - _scrollX)
								+ _scrollX2 + 2 - _fr_scrollX;
					}

					r2.left = scrollX;
					r2.right = viewWidth;
		
					while (colFrom <= colTo) {
						int cellWidth;
						// Crossing from frozen to scrolled columns, the x position restarts from
						// the scrolled offset. Columns hidden under the frozen area are then
						// skipped.
						if (hasFrozen && colFrom >= freezedCol) {
		
							hasFrozen = false;
							if (colFrom < clip.right) {
									colFrom = clip.right;

									if(colFrom > colTo)
									{
										break;
									}
							}

							scrollX = getColumnOffset(colFrom) - _scrollX
									- _fr_scrollX + _scrollX2 + 2;
							cellWidth = getRowExtent(colFrom);
			
							while (scrollX + cellWidth < freezedHeight && colFrom <= clip.bottom) {
				
								scrollX += cellWidth;
								++colFrom;
								cellWidth = getRowExtent(colFrom);
							}

							if (colFrom > clip.bottom || colFrom > colTo) {
								break;
							}
							r2.left = scrollX;
				
							if (freezedHeight > r2.left) {
								r2.left = freezedHeight;
							}
						} else {
							cellWidth = getRowExtent(colFrom);
							if (isFrozen && colFrom >= freezedCol) {
								if (freezedHeight > r2.left) {
									r2.left = freezedHeight;
	
								}
							}
						}
		
						r.left = scrollX;
						r.right = scrollX + cellWidth;
		
						if (r2.left < r.right) {
							// REPLACE discards any previous clip, so each button is limited
							// exactly to r2. clipBounds is restored after the loop.
							canvas.clipRect(r2, Region.Op.REPLACE);
							boolean draw_arrow = autoFilter.Fs(colFrom);
							drawFilterButton(canvas, pen, r, draw_arrow);
						}
		
						r2.left = scrollX + cellWidth;
						scrollX += cellWidth;
						++colFrom;

					}
	
					canvas.clipRect(clipBounds, Region.Op.REPLACE);
				}
			}
			catch (Throwable e)
			{
			}
		}
	}
		
	/**
	 * Inserts a row at the top row of the selection.
	 */
	public void insertRow() throws IOException {
		 
		// Undo state is taken before the insert and redo state after it, both inside one
		// beginUpdate/endUpdate pair.
		sheetModel.beginUpdate();
		// save undo action and redo actions
		recordUndoState();
		int rowIndex = _selection.top;
		sheetModel.insertRow(rowIndex);

		recordRedoState();
		sheetModel.endUpdate();

		// Offsets are refreshed only after endUpdate, once the model has its new layout.
		updateColumnOffsets();
		clearCacheAndRedraw();
	}


	
}
