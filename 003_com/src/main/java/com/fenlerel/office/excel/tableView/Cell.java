package com.fenlerel.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Cell
{
	/**
	 * One instance is shared by all calls, so calls from several threads at once would mix their
	 * metrics.
	 */
	private static Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();

	/**
	 * Draws a text centered in the rect. The offsets are never negative, so a
	 * text larger than the rect starts at its left or top edge.
	 */
	public static void drawText(Canvas canvas, Paint paint, String text,
			Rect box)
	{
		int w = (int) (paint.measureText(text) + 0.5);

		paint.getFontMetricsInt(fontMetrics);
		int h = fontMetrics.descent - fontMetrics.ascent;

		int dx = (box.width() - w + 2) / 2;
		if (dx < 0)
			dx = 0;

		int dy = (box.height() - h + 2) / 2;
		if (dy < 0)
			dy = 0;
		// drawText expects the baseline, so the top offset is moved down by the ascent.
		dy += -fontMetrics.ascent;

		canvas.drawText(text, dx + box.left, dy + box.top, paint);
	}
}
