package com.fenlerel.office.excel.tableView;

import android.graphics.Paint;
import android.graphics.Rect;

/** Abstracts the interface to visual representation of the data.
 *
 */
public interface CellPainter {
	
	/**
	 * The draw calls take the paint and rectangle for each frame. The setters below supply the
	 * paint used for each kind of element.
	 */
	void drawSelectionFrame(Paint p, Rect r);
	void drawHeaderFrame(Paint p, Rect r);
	
    public void setHeaderPaint(Paint p);
    public void setGridPaint(Paint p);
    public void setTextPaint(Paint p);
    public void setBackgroundPaint(Paint p);
    public void setBorderPaint(Paint p);
    public void setSelectionPaint(Paint p);
    public void setHandlePaint(Paint p);
    public void setShadowPaint(Paint p);
    
    public void setErrorPaint(Paint p);
    public void setLinkPaint(Paint p);
    public void setFilterPaint(Paint p);
    public void setCommentPaint(Paint p);
    public void setFrozenPaint(Paint p);
    
    public void setHighlightPaint(Paint p);
}
