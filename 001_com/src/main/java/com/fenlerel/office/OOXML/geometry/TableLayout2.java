/*
 * Accumulates a table's rows of cell builders, row heights and column widths while it is parsed,
 * then lays the cells out in build. reset must come first, addRow must come before the cells of
 * each row, and addColumnWidth must be called once per column, since build reads widths by column
 * index. build resolves each cell's style through CellBorderResolver and places cells left to
 * right and rows top to bottom from the stored origin. It grows a row when its text needs more
 * height and sizes the whole table to the final total.
 */
package com.fenlerel.office.OOXML.geometry;

import android.graphics.RectF;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.OOXML.geometry.drawing.CellStyle;
import com.fenlerel.office.OOXML.geometry.drawing.FillInfo;
import com.fenlerel.office.OOXML.geometry.drawing.TableStyle;
import com.fenlerel.office.powerpoint.formats.loader.BorderedShapeBuilder;
import com.fenlerel.office.powerpoint.formats.loader.ShapeBuilder;
import com.fenlerel.office.powerpoint.formats.loader.SlideContext;

import java.util.ArrayList;

import org.apache.poi.hslf.model.TextPainter;
import org.apache.poi.hslf.model.a_2;
import org.apache.poi.hslf.model.ag;
import org.apache.poi.hslf.model.al;
import org.apache.poi.hslf.model.am;
import org.apache.poi.hslf.model.w;

public class TableLayout2 {
	ArrayList<ArrayList<BorderedShapeBuilder>> rows = new ArrayList<ArrayList<BorderedShapeBuilder>>();
	IntArrayList columnWidths = new IntArrayList();
	IntArrayList rowHeights = new IntArrayList();
	
	int columnCount;
	
	int currentRow;
	int startX;
	int startY;
	
	String tableStyleName;
	boolean leftEdge;
	boolean rightEdge;
	boolean topEdge;
	boolean bottomEdge;
	boolean bandRows;
	boolean bandCols;
	
	/**
	 * Appends to the row opened by the latest addRow; before any addRow, currentRow 0 points at no
	 * row and get throws.
	 */
	public void addCell(BorderedShapeBuilder cell) {
		rows.get(currentRow).add(cell);
	}
	
	public void addRow(int height) {
		ArrayList<BorderedShapeBuilder> row = new ArrayList<BorderedShapeBuilder>();
		rows.add(row);
		rowHeights.add(height);
		currentRow = rows.size() - 1;
	}
	
	/**
	 * columnCount is the largest number of cells in any row, not the sum of their spans; it sizes
	 * both the table and the resolver.
	 */
	public void updateColumnCount() {
		columnCount = Math.max(columnCount, rows.get(currentRow).size());
	}
	
	public void reset(ShapeBuilder shape) {
		rows.clear();
		
		columnWidths.clear();
		rowHeights.clear();
		
		columnCount = 0;
		currentRow = 0;
		
		startX = shape.originX;
		startY = shape.originY;
		
		tableStyleName = null;
		leftEdge = false;
		rightEdge = false;
		topEdge = false;
		bottomEdge = false;
		bandRows = false;
		bandCols = false;
	}
	
	public al build(ShapeBuilder shape) {
		int rowCount = rows.size();
		
		SlideContext slide = (SlideContext)shape.getSlide();
		ag sh2 = slide.getCurrentSlide();
		TableStyle tableStyle = null;
		if(tableStyleName != null) {
			tableStyle = slide.getStyle(tableStyleName);
		}
		
		// A null style, from an unset name, makes the resolver return null for every cell.
		CellBorderResolver resolver = new CellBorderResolver(tableStyle, rowCount, columnCount);
		resolver.setFlags(topEdge, leftEdge, bottomEdge, rightEdge, bandCols, bandRows);
		
		al table = new al(rowCount, columnCount, true);
		table.j(sh2);
		int x0 = startX;
		int y0 = startY;
		
		w painter = null;
		if(tableStyle != null) {
			FillInfo fi = tableStyle.getFill();
			
			if(fi != null) {
				painter = new a_2(1, table, false);
				ShapeBuilder.applyFillProperties(painter, fi, slide);
				table.r(painter);
			}
		}
		
		
		int y = y0;
		for(int row = 0; row < rowCount; row ++) {
			ArrayList<BorderedShapeBuilder> cellList = rows.get(row);
			int x = x0;
			int rowHeight = rowHeights.get(row);
			int colCount = cellList.size();
			// i indexes columnWidths and advances by each cell's span, so the spans in a row must
			// not exceed the number of widths added.
			for(int col = 0, i = 0; col < colCount; col ++) {
				BorderedShapeBuilder cell = cellList.get(col);
				CellStyle s = resolver.resolveBorders(row, col);
				cell.setBase(s, table);
				
				am csh = cell.buildShape2(slide);
				
				// a cell spanning several columns takes the sum of their widths
				int w = 0;
				int span = cell.getColumnSpan();
				// For example, span 2 starting at column 1, with widths 100, 200 and 300, gives w
				// 500 and leaves i at 3.
				for(int j = 0; j < span; j ++, i ++) {
					w += columnWidths.get(i);
				}
				
				// The rectangle uses the row height as it stands when this cell is placed.
				RectF r = new RectF(x, y, x + w, y + rowHeight);
				csh.y(r);
				x += w;
				table.a(row, col, csh);
				
				// grow the row to fit the cell text
				TextPainter tp = new TextPainter(csh, 0, 1.0F);
				tp.b(shape.getEnvironment());
				if(!tp.isEmpty()) {
					// The measured height is truncated to int and then scaled by 576/72, a factor
					// of 8, to match rowHeights; for example, 36 becomes 288. The row height only
					// grows.
					rowHeight = Math.max(rowHeight, 
							(int)(tp.f(shape.getEnvironment()) + (csh.bpT() + csh.bpQ())) * 576 / 72);
					
				}
			}
				
			// Only a changed height is passed back, scaled down by the inverse factor.
			if(rowHeight != rowHeights.get(row)) {
				table.an(row, rowHeight * 72 / 576);
			}
			
			y += rowHeight;
		}
		// The width comes from the shape, and the height is the sum of the final row heights.
		RectF sr = new RectF(shape.originX, shape.originY, 
				shape.originX + shape.width, y);
		
		if(painter != null) {
			painter.y(sr);
		}
		
		table.y(sr);
		
		table.Di(shape.getShapeId());
		return table;
	}

	public void addColumnWidth(int width) {
		columnWidths.add(width);
	}
	
	public void setTableStyle(String tableStyle) {
		this.tableStyleName = tableStyle;
	}
	
	public void setLeftEdge(boolean left) {
		leftEdge = left;
	}
	
	public void setTopEdge(boolean top) {
		topEdge = top;
	}
	
	public void setRightEdge(boolean right) {
		rightEdge = right;
	}
	
	public void setBottomEdge(boolean bottom) {
		bottomEdge = bottom;
	}
	
	public void setBandCols(boolean band) {
		bandCols = band;
	}
	
	public void setBandRows(boolean band) {
		bandRows = band;
	}
}
