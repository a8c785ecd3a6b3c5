/*
 * Each method sets up the given Paint for one kind of table element before it is drawn; only
 * applyActiveStyle and applyStyle also receive a rectangle.
 */
package com.fenlerel.office.excel.tableView;

import android.graphics.Paint;
import android.graphics.Rect;

/** Abstracts the interface to visual representation of the data.
 *
 */
public interface RenderOptions {
	
	/**
	 * These two get the drawn area along with the paint, so an implementation can make the style
	 * depend on that area.
	 */
	void applyActiveStyle(Paint p, Rect r);
	void applyStyle(Paint p, Rect r);
	
    public void applyHighlight(Paint p);
    public void applyGridLineStyle(Paint p);
    public void applyTextStyle(Paint p);
    public void applyBackground(Paint p);
    public void applyHeaderFill(Paint p);
    public void applySelectionBorder(Paint p);
    public void applyHeaderBorderStyle(Paint p);
    public void applyCursorOuter(Paint p);
    
    public void applyActiveHighlight(Paint p);
    public void applySelectionFill(Paint p);
    public void applyDragBorder(Paint p);
    public void setCommentPaint(Paint p);
    public void applyGridStyle(Paint p);
    
    public void applySelectionStyle(Paint p);
}
