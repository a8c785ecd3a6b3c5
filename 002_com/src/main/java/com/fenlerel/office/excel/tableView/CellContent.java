/*
 * Content a table cell measures against given bounds, exposes as text and draws onto a canvas for
 * its TableView.
 */
package com.fenlerel.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public interface CellContent
{
    public int measureWidth(Canvas canvas, Paint paint, Rect bounds);

    public int measureHeight(Canvas canvas, Paint paint, Rect bounds);
    
    public CharSequence getText();

    public void draw(Canvas canvas, Paint paint, Rect bounds, TableView owner);
}
