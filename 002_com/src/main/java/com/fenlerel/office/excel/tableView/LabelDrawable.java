/*
 * Draws a header-style label cell. It prepares the shared Paint according to two flags and fills
 * the cell rectangle with it. Then, if a name is set, it switches the same Paint to text settings
 * and centres the name in that rectangle.
 */
package com.fenlerel.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class LabelDrawable implements CellDrawable
{
    boolean highlighted, bordered;
    String _name;
    CellPainter style;

    public LabelDrawable(CellPainter s)
    {
        style = s;
    }

    public void setLabel(String name, boolean hl, boolean border)
    {
        _name = name;
        highlighted = hl;
        bordered = border;
    }

    @Override
    public void draw(Canvas canvas, Paint painter,
        Rect position, TableView c)
    {
        // The four flag pairs choose among grid paint, selection frame, header paint and header
        // frame; only the frame calls receive the rectangle, and whatever paint results is what
        // drawRect uses.
        if (bordered)
            if (highlighted)
                style.setGridPaint (painter);
            else
                style.drawSelectionFrame(painter, position);
        else if (highlighted)
            style.setHeaderPaint(painter);
        else
            style.drawHeaderFrame(painter, position);

        canvas.drawRect (position, painter);
        if (_name != null) {
            style.setTextPaint(painter);
            CenteredTextDrawer.drawCenteredText(
                        canvas, painter, _name, position);
        } // endif
    }

    /**
     * Both measure methods ignore their arguments and report 0.
     */
    @Override
    public int measureHeight(Canvas for_calculus,
                    Paint paint, Rect bounds)
    { return 0; }

    @Override
    public int measureWidth(Canvas for_calculus,
                    Paint paint, Rect bounds)
    { return 0; }

    @Override
    public CharSequence getText()
    { return _name; }
}
