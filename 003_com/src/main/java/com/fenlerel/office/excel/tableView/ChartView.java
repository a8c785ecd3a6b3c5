package com.fenlerel.office.excel.tableView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.excel.chart.ChartDataLoader;
import com.fenlerel.office.ui.ZoomView;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.h;

/**
 * The class <t>ChartView</t> is responsible for displaying the chart's current state
 * after data has been made known for it by means of the function <t>setChart</t> .
 * The chart will be rendered accordingly and whenever its content needs to be updated,
 * it can be done so by means of another call to <t>setChart</t>.
 */
public class ChartView extends ZoomView {

    /**
     * Starting zoom level in percent.
     */
    int zoomPercent = 75;
    
	protected ChartDataLoader chartRenderer = null;
	protected h	chart = null;
	protected boolean	compactLayout = false;
	protected an	sheet = null;
	
	protected boolean backHandled = false;
	protected int row = 0;
	protected int col = 0;

	/**
	 * Standard constructor, required by Android when instantiating views from XML
	 * 
	 * @param context The containing context.
	 * @param attrs The view's attributes specified in XML.
	 */
	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		compactLayout = VersionCompatibilityUtils.isLargeScreen(context);
		initRenderer();
	}
		
	/**
	 * Grid position given to the last showChartAt.
	 */
	public int getRow() 
	{
		return row;
	}
	
	public h getChart() 
	{
	    return chart;
	}
    
	protected void initRenderer() {
		chartRenderer = new ChartDataLoader(compactLayout);		
		chartRenderer.setBounds(getVisibleBounds());
		
		invalidate();
	}
	
	public int getCol() {
		return col;
	}

	/**
	 * rowIndex is stored as the row and is also the index passed to FP and setSourceData.
	 */
	public void showChartAt(an sheet, h chart, int rowIndex, int colIndex) {
		row = rowIndex;
		col = colIndex;
		
		//After setting the new model for display, trigger a repaint
		this.chart = chart;
		
		boolean chartsheet = false;
		// Any failure in the lookup leaves chartsheet false.
		try {
			aj gui_chart = sheet.FP(row);
			if (gui_chart != null && gui_chart.Bq()) {
				chartsheet = true;
			}
		} catch (Throwable t) {}
		
		chartRenderer.setSourceData(sheet, this.chart, row, chartsheet);
        chartRenderer.setBounds(getVisibleBounds());
		
		invalidate();		
	}

	public void setBackHandled(boolean back) {
		backHandled = back;
	}
	
	@Override
	public int getMaxScrollX() {
		return chartRenderer.getMaxScrollX();
	}

	@Override
	public int getMaxScrollY() {
		return chartRenderer.getMaxScrollY();
	}
	
	/**
	 * Returns the value of the flag which determines if the activity associated with the view
	 * should process the user's attempt to press the BACK navigation hardware key.
	 * If the function returns true, the activity will not process the event.
	 * 
	 * @return true if the BACK navigation should NOT be processed by the underlying activity.
	 */
	public boolean handleBack() {
		return backHandled;
	}
	
	public Rect getVisibleBounds()
	{
	    Rect result = new Rect();
	    this.getDrawingRect(result);
	    
	    return result;
	}
	
	/**
	 * Used to set the chart for displaying within the view.
	 * 
	 * @param chart The model of the chart to be displayed within the view.
	 */
	public void setChart(h chart) {		
		//After setting the new model for display, trigger a repaint
		this.chart = chart;

		// Unlike showChartAt, this refreshes the renderer in place and keeps the sheet and index
		// it already holds.
		chartRenderer.refresh(chart);
		chartRenderer.setBounds(getVisibleBounds());
		
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if( chartRenderer != null )
			chartRenderer.drawOnCanvas(canvas, true);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The renderer is null only if construction failed before initRenderer finished.
		if( chartRenderer != null )
		{
			chartRenderer.setBounds(getVisibleBounds());
			invalidate();
		}
	}
	
	/**
	 * Renderer offsets change and a redraw is posted only when clamping leaves a different
	 * position. postInvalidate allows calls off the UI thread.
	 */
	@Override
	public void scrollTo(int x, int y) {
		int sx = _scrollX;
		int sy = _scrollY;
		
		_scrollX = x;
		_scrollY = y;
		clampScroll();
		
		if(_scrollX != sx || _scrollY != sy) {
			chartRenderer.setScrollOffsetX(_scrollX);
			chartRenderer.setScrollOffsetY(_scrollY);
			
			postInvalidate();
		}
	}
	
}
