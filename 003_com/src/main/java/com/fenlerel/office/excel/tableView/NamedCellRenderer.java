/*
 * Draws one labelled cell. setLabel stores the text plus highlighted and active flags, and draw
 * turns those two flags into one of four RenderOptions styles, fills the clip rectangle, then
 * writes the label over it when one is set.
 */
package com.fenlerel.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class NamedCellRenderer implements CellRenderer
{
	public NamedCellRenderer (RenderOptions ro)
	{
		painter = ro;
	}
	
	@Override
	public int getFillColor(Canvas canvas, Paint paint, Rect cliparea)
	{
		// Always 0, because draw paints its own background with the chosen style.
		return 0;
	}

	@Override
	public void draw(Canvas canvas, Paint paint, Rect cliparea,
			TableView applicant)
	{
        if (active)
        {
        	if (highlighted)
        		painter.applyActiveHighlight(paint);
        	else
        		painter.applyActiveStyle(paint, cliparea);
        }
        else if (highlighted)
        	painter.applyHighlight(paint);
        else
        	painter.applyStyle(paint, cliparea);
        
        // The fill goes down before applyTextStyle reconfigures the same Paint for the label.
        canvas.drawRect(cliparea, paint);
        
        if (_name != null)
        {
        	painter.applyTextStyle(paint);
            Cell.drawText(canvas, paint, _name, cliparea);
        }
	}

	public void setLabel(String name, boolean highlighted, boolean active)
	{
		_name = name;
		this.highlighted = highlighted;
		this.active = active;
	}
	
	@Override
	public CharSequence getText()
	{
		return _name;
	}
	
	RenderOptions painter;
	String _name;
	boolean highlighted, active;
}
