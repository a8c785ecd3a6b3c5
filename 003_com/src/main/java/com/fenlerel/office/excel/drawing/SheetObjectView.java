/*
 * Shows an object of type h as a cell shape whose painting is delegated to a ChartDataLoader.
 * Painting is two-phase: drawTree or drawTreeWithBounds first give the renderer its source data
 * and set drawn. Only after that do drawContent and drawPdfContent paint, at the origin of the
 * bounds they receive. Bounds reach the renderer through bounds2 and the needsRedraw flag, which
 * onLayout clears and which reload or a deferred drawTreeWithBounds sets. setSheet clears drawn so
 * nothing paints until data is loaded again.
 */
package com.fenlerel.office.excel.drawing;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.fenlerel.office.excel.chart.ChartDataLoader;
import com.fenlerel.office.excel.pdfExport.PdfCanvas;
import com.fenlerel.office.excel.tableView.TableView;

import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.h;
import org.apache.poi.hssf.usermodel.j;

public class SheetObjectView extends CellShape {

	protected ChartDataLoader renderer = null;
	protected h sheet = null;
	
	// drawing state
	private boolean drawn = false;
	/**
	 * Starts true so the first setBoundsRect passes its bounds to the renderer.
	 */
	private boolean needsRedraw = true;
	
	public SheetObjectView(h drawingSheetDrawingObject) {
	    sheet = drawingSheetDrawingObject;
	    renderer = new ChartDataLoader(false);
	    visible = false;
	    flags = 0xc9;
	}

	public h getSheet() {
		return sheet;
	}
	
	@Override
	public boolean isVisible() {
		return hasRotation;
	}
	
	@Override
	public void writeRecords() {
		writeChartRecords();
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	protected void drawContent(Canvas canvas, Rect bounds) {
		// Nothing paints until a drawTree call has given the renderer source data.
		if (!drawn) 
			return;

        renderer.setPosition(bounds.left, bounds.top);
        renderer.drawOnCanvas(canvas, false);
	}
	
	@Override
	protected void drawTree(ShapeSelector ss, an workbook, int sheetIx) {
		if (null != sheet) {
	    	renderer.setSourceData(workbook, sheet, sheetIx, false);
	    	drawn = true;
		}
	}
	
	@Override
	protected void drawTreeWithBounds(ShapeSelector ss,
		an workbook, int sheetIx, int row, int col)
	{
        if (null == sheet || null == renderer)
            return;
        try {
	        int N = sheet.bjm();
	        boolean draw = true;
	        // With both row and col other than -1, data is loaded only if fC(row, col) is true for
	        // one of the bjm() entries read through EG; otherwise it is loaded unconditionally.
	        if (-1 != row && -1 != col) {
		        draw = false;
		        j forma = null;
		        for (int i = 0; i < N; i++) {
		            forma = sheet.EG(i);
		            if (  null != forma && null != forma
		                && forma.fC(row, col))
		            {
		                draw = true;
		                break;
		            }
		        }
	        }
	
	        if (draw) {
            	if (null != renderer) {
		        	renderer.setSourceData(workbook, sheet, sheetIx, false);
		        	// When layoutValid is false the bounds are deferred, and needsRedraw makes the
		        	// next setBoundsRect pass them on.
		        	if (layoutValid) {
			        	renderer.setBounds(bounds2);
		        	}
		        	else {
		        		needsRedraw = true;
		        	}
            	}
		        drawn = true;
	        }
        }
        catch (Throwable t) {}
	}	
	@Override
	protected void drawPdfContent(PdfCanvas canvas, Rect bounds) {
		if (!drawn) 
			return;

        renderer.setPosition(bounds.left, bounds.top);
        renderer.drawToPdf(canvas, false);
	}

	@Override
	protected void onLayout(TableView view) {
    	super.onLayout(view);
    	renderer.setBounds(bounds2);
    	needsRedraw = false;
	}
	
	@Override
	protected void setBoundsRect(Rect bounds) {
		bounds2.set(bounds);
		// bounds2 is always updated, but the renderer receives it here only while needsRedraw is
		// set.
		if (needsRedraw) {
			renderer.setBounds(bounds2);
			needsRedraw = false;
		}
	}
	
	public void setSheet(h sheet) {
		this.sheet = sheet;
		// Cleared so the previous sheet's data isn't painted until a drawTree call loads the new
		// one.
		drawn = false;
	}

	@Override
	public void reload() {
		// Only marks the bounds for re-sending; the renderer's source data is left as it is.
		needsRedraw = true;
	}
}
