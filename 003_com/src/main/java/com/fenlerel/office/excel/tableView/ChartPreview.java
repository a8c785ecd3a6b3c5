package com.fenlerel.office.excel.tableView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.excel.chart.ChartDataLoader;
import com.fenlerel.office.ui.ScrollView;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.h;

/**
 * The class <t>ChartPreview</t> is responsible for displaying the chart's current state
 * after data has been made known for it by means of the function <t>setChart</t> .
 * The chart will be rendered accordingly and whenever its content needs to be updated,
 * it can be done so by means of another call to <t>setChart</t>.
 */
public class ChartPreview extends ScrollView 
{
	protected ChartDataLoader chartRenderer = null;
	protected h chart = null;
	protected boolean compactLayout = false;
	protected an sheet = null;

	/**
	 * Constructor when the view is instantiated from Java code.
	 * 
	 * @param context The containing context.
	 */
	public ChartPreview(Context context) {
		super(context);
		// Must be set before initRenderer, because the renderer takes it at construction.
		compactLayout = VersionCompatibilityUtils.isLargeScreen(context);
		initRenderer();
	}
	
	/**
	 * Standard constructor, required by Android when instantiating views from XML
	 * 
	 * @param context The containing context.
	 * @param attrs The view's attributes specified in XML.
	 */
	public ChartPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		compactLayout = VersionCompatibilityUtils.isLargeScreen(context);
		initRenderer();
	}
	
	/**
	 * The bounds may still be empty at construction. onSizeChanged supplies the real ones.
	 */
	protected void initRenderer() {
		chartRenderer = new ChartDataLoader(compactLayout);		
		chartRenderer.setBounds(getVisibleBounds());
		
		invalidate();
	}

	/**
	 * Used to set the chart for displaying within the view.
	 * 
	 * @param chart The model of the chart to be displayed within the view.
	 */
	public void setChart(an sheet, h chart, int sheetIdx) {		
		//After setting the new model for display, trigger a repaint
		this.chart = chart;
		
		boolean chartsheet = false;
		// Any failure in the lookup leaves chartsheet false, so the chart is loaded as a
		// non-chartsheet chart.
		try {
			aj gui_chart = sheet.FP(sheetIdx);
			if (gui_chart != null && gui_chart.Bq()) {
				chartsheet = true;
			}
		} catch (Throwable t) {}
		
		// Bounds are reapplied after new data so the renderer lays out for the current view size.
		chartRenderer.setSourceData(sheet, this.chart, sheetIdx, chartsheet);
		chartRenderer.setBounds(getVisibleBounds());
		
		invalidate();
	}

	/**
	 * Used to redraw the chart preview after it has been refreshed with new data
	 * @param sheet workbook
	 * @param sheetIdx - Sheet
	 */
	
	public void refreshChart(an sheet, int sheetIdx) {
		// Reuses the chart from the last setChart. Before any setChart call this passes null.
		boolean chartsheet = false;
		try {
			aj gui_chart = sheet.FP(sheetIdx);
			if (gui_chart != null && gui_chart.Bq()){
				chartsheet = true;
			}
		} catch (Throwable t) {}
		
		chartRenderer.setSourceData(sheet, this.chart, sheetIdx, chartsheet);
		
		chartRenderer.setBounds(getVisibleBounds());
		
		invalidate();
	}
	
	/**
	 * Draws with false, unlike onDraw which passes true.
	 */
	public void drawChart(Canvas canvas) 
	{
	    if( chartRenderer != null )
	    {
	        chartRenderer.drawOnCanvas(canvas, false);
	    }
	}
	
   /**
     * @return The current horizontal size of the chart
     */
	@Override
	public int getMaxScrollX() {
		// The scroll range follows the renderer's chart size, so it changes whenever data or
		// bounds change.
		return chartRenderer.getMaxScrollX();
	}

   	/**
     * @return The current vertical size of the chart
     */
	@Override
	public int getMaxScrollY() {
		return chartRenderer.getMaxScrollY();
	}
	
	public Rect getVisibleBounds()
	{
	    Rect result = new Rect();
	    this.getDrawingRect(result);
	    
	    return result;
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
		
		if(chartRenderer != null)
		{
			chartRenderer.setBounds(getVisibleBounds());

			invalidate();
		}
	}
	
	/**
	 * Position is clamped first. The renderer is only told, and a redraw posted, when the clamped
	 * position actually changed. postInvalidate lets this be called off the UI thread.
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
