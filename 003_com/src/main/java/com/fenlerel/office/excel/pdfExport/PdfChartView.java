/*
 * Draws the chart onto a PdfCanvas page: when a chartRenderer exists, it sets the page size,
 * renders through drawToPdf and finishes the page; without one, nothing is written.
 */
package com.fenlerel.office.excel.pdfExport;

import android.content.Context;
import android.util.AttributeSet;

import com.fenlerel.office.excel.tableView.ChartPreview;

public class PdfChartView extends ChartPreview
{

	public PdfChartView(Context context)
	{
		super(context);
	}

	public PdfChartView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void drawChart(PdfCanvas canvas, int width, int height, Context context)
	{
		if (chartRenderer != null)
		{
			canvas.setPageSize(width, height, context);
			chartRenderer.drawToPdf(canvas, false);
			canvas.finish();
		}
	}
}
