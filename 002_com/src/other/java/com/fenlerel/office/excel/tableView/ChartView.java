/*
 * Zoomable, scrollable chart display that delegates drawing and scroll limits to a
 * ChartSeriesBuilder created at construction. showChart records both indices and the chart and
 * hands the renderer its source. setChart rebuilds the renderer with a new chart while keeping
 * that source. setZoom keeps the point at the view centre fixed while the zoom level changes
 * between 25 and 150. goBackFlag is only stored and reported by handleBack.
 */
package com.fenlerel.office.excel.tableView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.excel.chart.ChartSeriesBuilder;
import com.fenlerel.office.ui.ZoomableSheetView;

import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.l;

public class ChartView extends ZoomableSheetView
{
	protected ChartSeriesBuilder chartRenderer = null;
	protected l chart = null;
	protected boolean compactLayout = false;
	protected at sheet = null;
	protected boolean goBackFlag = false;
	protected int sheetIndex = 0;
	protected int activeSheetIndex = 0;
	public
	ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Must be set before initRenderer, since the builder is constructed with it.
		compactLayout = VersionCompatibilityUtils.useCompactLayout(context);
		
		initRenderer();
	}
	
	public void
	showChart(at sh, l chart, int sheetIndex, int activeSheetIdx)
	{	
		// Both indices are kept for the getters, but only sheetIndex is used for LB and setSource.
		this.sheetIndex = sheetIndex;
		this.activeSheetIndex = activeSheetIdx;
		this.chart = chart;
		boolean gridLines = false;
		
		try {
			am sdata = sh.LB(sheetIndex);
			if (sdata != null) {
				gridLines = sdata.UH();
			}
		} catch (Throwable tt) {}
		chartRenderer.setSource(sh, this.chart, sheetIndex, gridLines);
		
		chartRenderer.setViewRect(getRect());
		invalidate();
	}

	public l getChart() {
		return chart;
	}

	public void setChart(l chart) {
		this.chart = chart;
		// Only the chart changes; rebuild relies on the source set earlier by showChart.
		chartRenderer.rebuild(this.chart);
		chartRenderer.setViewRect(getRect());
		invalidate();		
	}

	public void setGoBackFlag(boolean goBackFlag) {
		this.goBackFlag = goBackFlag;
	}

	protected void
	initRenderer()
	{
		chartRenderer = new ChartSeriesBuilder(compactLayout);
		
		chartRenderer.setViewRect(getRect());
		invalidate();
	}
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		if (chartRenderer != null) {
			chartRenderer.setViewRect(getRect());			
			invalidate();
		}
    }
    
    public Rect getRect() {
    	Rect rect = new Rect();
    	getDrawingRect(rect);
    	return rect;
    }

    @Override
	protected void
	onDraw(Canvas canvas)
	{
    	super.onDraw(canvas);
    	if (chartRenderer != null) {
    		chartRenderer.draw(canvas, true);
    	}
	}

    public void zoomIn() {
    	// This moves in steps of 25; setZoom ignores an out-of-range level rather than clamping
    	// it, so zoomIn at 150 does nothing.
    	setZoom(zoomLevel+25); 
    }
    
    public void zoomOut() { 
    	setZoom(zoomLevel-25);  
    }
    
    public void setZoom(int level) {
    	if (level > 150)
    		return;
    	if (level < 25) return;
    	if (level != zoomLevel) {
    		final int center_x = getWidth()>>1;
    		final int center_y = getHeight()>>1;
    		
    		// Converts the centre point to 100% content coordinates. For example, at zoom 75 with
    		// _scrollX 150 and center_x 200, (150+200)*100/75 = 466 after integer truncation.
    		int pos_x = (_scrollX+center_x)*100/zoomLevel;
    		int pos_y = (_scrollY+center_y)*100/zoomLevel;
    		
    		zoomLevel = level;    		
    		if (zoomControl != null)
    			zoomControl.setZoom(zoomLevel);
        	
    		// Scales back to the new zoom and re-centres. Continuing the example at zoom 100:
    		// 466*100/100 - 200 = 266. Truncation can shift the result by a pixel.
    		_scrollX = pos_x*zoomLevel/100 - center_x;
    		_scrollY = zoomLevel*pos_y/100 - center_y;

    		// The recomputed offsets can exceed the new limits or go negative, so they are clamped
    		// before being sent to the renderer.
    		clampScroll();    	    	
    		chartRenderer.setScrollX(_scrollX);
    		chartRenderer.setScrollY(_scrollY);
    		
    		invalidate();
    	}
    }

	public int
	getMaxScrollX() {
		return chartRenderer.getMaxScrollX();		
	}

	public int
	getMaxScrollY() {
		return chartRenderer.getMaxScrollY();
	}

	public void
	scrollTo(int x, int y)
	{
		int oldX = _scrollX;
		int oldY = _scrollY;

		_scrollX = x;
		_scrollY = y;
		
		clampScroll();
		
		if (_scrollX != oldX || _scrollY != oldY) {
			chartRenderer.setScrollX(_scrollX);
			chartRenderer.setScrollY(_scrollY);
			postInvalidate();
		}
	}

	public boolean handleBack() {
		// Only reports the flag set by setGoBackFlag and changes no state.
		return goBackFlag;
	}

	protected ScreenMetrics zoomControl;
	/**
	 * Starting zoom is 75, which is inside the 25 to 150 range that setZoom accepts.
	 */
	int zoomLevel = 75;

	public int getSheetIndex()
	{
		return sheetIndex;
	}
	
	public int getActiveSheetIndex()
	{
		return activeSheetIndex;
	}
	
}
