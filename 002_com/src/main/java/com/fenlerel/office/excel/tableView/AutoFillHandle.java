/*
 * Adds a drag handle near the selection's bottom-right corner to the touch selection helper and
 * forwards its gestures to an AutoFillListener. Each drag callback first lets the base class
 * handle the touch, then falls back to the handle hit test. When either one claims the touch,
 * begin hides the hint, every move cancels the current fill and the end starts a new one.
 */
package com.fenlerel.office.excel.tableView;

public class AutoFillHandle extends TouchSelectionHelper
{
	public interface AutoFillListener
	{
		public void onCancel();
		public void hideHint();
		public void onStart();
	}
	
	public AutoFillListener listener;
	public int handleSize;
	
    public boolean hitsHandle(int x, int y)
    {
    	boolean ret = false;
        // The hit box is not centred on the corner. With handleSize 8 and selectionRect.right 100,
        // centerX is 102, so x is accepted from 94 to 126.
        int centerX = (handleSize >> 2) + selectionRect.right;
        int centerY = (handleSize >> 2) + selectionRect.bottom;

        if (
        	(x >= (centerX - handleSize)) && 
        	(y >= (centerY - handleSize)) &&
            (x <= (centerX + (handleSize << 1) + handleSize)) && 
            (y <= (centerY + (handleSize << 1) + handleSize)))
        {
        	ret = true;
        }
        
        return ret;
    }
    
    public AutoFillHandle(int touchSlop, AutoFillListener listener, int handleSize)
    {
    	super(touchSlop); 
    	this.listener = listener;
    	this.handleSize = handleSize;
    }

	@Override
    public boolean beginTouchDrag(int x, int y, TableView view)
	{
		boolean done = super.beginTouchDrag(x, y, view);
		
		if (!done)
		{
			done = hitsHandle(x, y);
			if (done)
			{		
				Selection activeTouchSelection = view.getActiveTouchSelection();
				if (activeTouchSelection != null)
				{
					// Anchor at the selection's top-left and drag only the right and bottom edges,
					// so the selection grows away from its start.
					anchorX = activeTouchSelection.left;
					anchorY = activeTouchSelection.top;
					
					draggingLeft = false;
					draggingTop = false;
					draggingRight = true;
					draggingBottom = true;
				}
			}
		}
		
		if (done == true && listener != null)
		{
			listener.hideHint();
		}
		
		return done;
	}
	
	@Override
    public boolean moveDrag(int x, int y, TableView table)
    {
    	boolean done = super.moveDrag(x, y, table);
    	
    	if (!done)
    	{
    		done = hitsHandle(x, y);
    	}
    	
    	if (done == true && listener != null)
    	{
    		listener.onCancel();
    	}
    	
    	return done;
    }
    
	@Override
    public boolean endDrag(int x, int y, TableView table, boolean wasDragging)
    {
    	boolean done = super.endDrag(x, y, table, wasDragging);
    	
    	if (!done)
    	{
    		done = hitsHandle(x, y);
    	}
    	
    	if (done == true && listener != null)
    	{
    		listener.onStart();
    	}
    	
    	return done;
    }
}
