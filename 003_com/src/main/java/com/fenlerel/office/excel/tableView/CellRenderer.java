package com.fenlerel.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws one cell of the table: first its background, then its borders and content.
 */
public interface CellRenderer
{
	/**
	 * Fills the background of the cell; returns the colour painted, or 0 when nothing was painted.
	 */
	public int getFillColor(Canvas canvas, Paint paint, Rect r);

	public void draw(Canvas canvas, Paint paint, Rect r, TableView tableView);

	public CharSequence getText();
}
