/*
 * Displays a chart through a ChartSeriesBuilder, which does the drawing and supplies the scroll
 * limits. Each constructor reads compactLayout first and then builds the renderer with it.
 * setChartData and updateChart give the renderer its source, then the current drawing rect, then
 * request a redraw. Resizing pushes a new rect to the renderer, scrollTo clamps and forwards
 * offsets, and onMeasure makes the height 80% of the chosen width.
 */
package com.fenlerel.office.excel.tableView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.excel.chart.ChartSeriesBuilder;
import com.fenlerel.office.ui.BaseSheetView;

import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.l;

public class ChartPreview extends BaseSheetView
{
	protected ChartSeriesBuilder chartRenderer = null;
	protected l chart = null;
	protected boolean compactLayout = false;
	protected at sheet = null;
	
	public
	ChartPreview(Context context) {
		super(context);
		// This must come before initRenderer, because the builder is constructed with this flag.
		compactLayout = VersionCompatibilityUtils.useCompactLayout(context);
		initRenderer();
	}
	
	public
	ChartPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		compactLayout = VersionCompatibilityUtils.useCompactLayout(context);
		initRenderer();
	}
	
	public void
	setChartData(at sheet, l chart, int sheetIndex)
	{	
		this.chart = chart;
		
		boolean gridLines = false;
		
		// Any Throwable from LB or UH is swallowed, so gridLines stays false and the chart is
		// still rendered.
		try {
			am sdata = sheet.LB(sheetIndex);
			if (sdata != null) {
				gridLines = sdata.UH();
			}
		} catch (Throwable tt) {}
		chartRenderer.setSource(sheet, this.chart, sheetIndex, gridLines);
		
		chartRenderer.setViewRect(getRect());
		invalidate();
	}
	
	/**
	 * Only the source and index change here; the chart stored by setChartData is passed along
	 * unchanged.
	 */
	public void
	updateChart(at sh, int sheetIndex)
	{			
		boolean gridLines = false;
		
		try {
			am sdata = sh.LB(sheetIndex);
			if (sdata != null) {
				gridLines = sdata.UH();
			}
		} catch (Throwable tt) {}
		chartRenderer.setSource(sh, chart, sheetIndex, gridLines);
		
		chartRenderer.setViewRect(getRect());
		invalidate();
	}

	public l getChart() {
		return chart;
	}

	protected void
	initRenderer()
	{
		chartRenderer = new ChartSeriesBuilder(compactLayout);
		
		// Before layout the view has no size, so onSizeChanged pushes the real rect later.
		chartRenderer.setViewRect(getRect());
		invalidate();
	}
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Failures during resizing are printed and swallowed, so the view keeps its previous
		// renderer rect.
		try {
			super.onSizeChanged(w, h, oldw, oldh);

			if (chartRenderer != null) {
				chartRenderer.setViewRect(getRect());			
				invalidate();
			}

		} catch (Throwable tt) {
			tt.printStackTrace();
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
    		// Passes false, where ChartView passes true for the same flag.
    		chartRenderer.draw(canvas, false);
    	}
	}

    // Draw chart on the specified canvas.
    public void drawChart(Canvas c) {
    	if  (chartRenderer != null)
    		chartRenderer.draw(c, false);
    }

	public int
	getMaxScrollX() {
		return chartRenderer.getMaxScrollX();		
	}

	public int
	getMaxScrollY() {
		return chartRenderer.getMaxScrollY();
	}

	@Override
	public void
	scrollTo(int x, int y)
	{
		int oldX = _scrollX;
		int oldY = _scrollY;

		_scrollX = x;
		_scrollY = y;
		
		// The position is compared after clamping, so an out-of-range request that lands on the
		// current position causes no renderer update or redraw.
		clampScroll();
		
		if (_scrollX != oldX || _scrollY != oldY) {
			chartRenderer.setScrollX(_scrollX);
			chartRenderer.setScrollY(_scrollY);
			postInvalidate();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		try {
			float density = getContext().getResources().getDisplayMetrics().density;
			
			int maxWidth = 300;
			int measuredWidth = 0;
			
			int specModeW = MeasureSpec.getMode(widthMeasureSpec);
			if (specModeW == MeasureSpec.UNSPECIFIED)
			{
				// A width of 300 dp is converted to pixels and rounded; at density 2.0 this gives
				// 600.
				measuredWidth = (int)(maxWidth*density + 0.5f);
			}
			else if (specModeW == MeasureSpec.AT_MOST)
			{
				measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
			}
			else if (specModeW == MeasureSpec.EXACTLY)
			{
				measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
			}
			
			// Height is always 80% of the width, truncated; a width of 600 gives 480. With
			// AT_MOST, the full allowed width is taken.
			int height = (int)(0.8f*measuredWidth);

			setMeasuredDimension(measuredWidth, height);
		} catch (Throwable tt) {
			// If measuring throws, the default View measurement is used instead.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
			
	}

}
