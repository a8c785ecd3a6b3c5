/*
 * Detects a two-finger pinch from raw MotionEvents and reports its start, changes and end to a
 * ScaleListener. A second finger going down starts a gesture when the two fingers are more than 10
 * pixels apart. Each move then recomputes their distance and sets the scale relative to the
 * starting distance. Lifting a tracked finger ends the gesture, and it restarts at once if at
 * least two fingers remain. Listeners read scale and focus through the getters while being called.
 */
package com.fenlerel.office.ui;

import android.graphics.PointF;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;

public class ScaleGestureHelper
{
	public interface ScaleListener
	{
		void onScaleBegun(ScaleGestureHelper helper);
		void onScaleChanged(ScaleGestureHelper helper);
		void onScaleUnchanged(ScaleGestureHelper helper);
		void onScaleEnded(ScaleGestureHelper helper);
	}
	
	int primaryPointerId = -1;
	int secondaryPointerId = -1;
	ScaleListener listener;
	float initialSpan;
	float _scale;
	float focusX;
	float focusY;
	/**
	 * Span at the last reported change; a move must differ from it by more than 6 pixels before
	 * the scale is updated.
	 */
	float previousSpan;
	PointF focusPoint = new PointF();
	boolean inProgress = false;
	
	public boolean isIdle() { return !inProgress; }
	public PointF getFocusPoint() { return focusPoint; }
	
	/**
	 * Maps a pointer id to its index in this event, or -1 when that pointer is absent.
	 */
	protected int findPointerIndex(int pointerId, MotionEvent ev)
	{
		for (int i = 0; i < ev.getPointerCount(); i++)
			if (pointerId == ev.getPointerId(i))
				return i;
		return -1;
	}
	
	/**
	 * Returns the distance between the two tracked pointers, or 0 if either is absent, and as a
	 * side effect sets focusX and focusY to their midpoint; pointers at (0,0) and (30,40) give 50
	 * with focus (15,20).
	 */
	protected float calculateSpan(MotionEvent ev)
	{
		int idx = findPointerIndex(primaryPointerId, ev);
		if (idx == -1)
			return 0;
		float primX, primY, secX, secY;
		primX = ev.getX(idx);
		primY = ev.getY(idx);
		idx = findPointerIndex(secondaryPointerId, ev);
		if (idx == -1)
			return 0;
		secX = ev.getX(idx);
		secY = ev.getY(idx);
		focusX = (primX + secX) / 2;
		focusY = (primY + secY) / 2;
		float dx = primX - secX;
		float dy = primY - secY;
		return FloatMath.sqrt(dx * dx + dy * dy);
	}
	
	/**
	 * Picks the first two pointers by index, skipping skipIdx; with three pointers and index 0
	 * lifting, the ids at indices 1 and 2 become primary and secondary.
	 */
	public void updatePointers(MotionEvent ev, int skipIdx, int count)
	{
		primaryPointerId = -1;
		secondaryPointerId = -1;
		for (int i = 0; i < count; i++)
			if (i != skipIdx)
			{
				if (primaryPointerId == -1)
					primaryPointerId = ev.getPointerId(i);
				else if (secondaryPointerId == -1)
				{
					secondaryPointerId = ev.getPointerId(i);
					break;
				}
			}
	}
	
	/**
	 * Fills only unset ids from indices 0 and 1, so pointers already tracked are kept; the event
	 * needs at least two pointers.
	 */
	public void initPointers(MotionEvent ev)
	{
		if (primaryPointerId == -1)
			primaryPointerId = ev.getPointerId(0);
		if (secondaryPointerId == -1)
			secondaryPointerId = ev.getPointerId(1);
	}
	
	public void setListener(ScaleListener listener) { this.listener = listener; }
	
	public float getFocusX() { return focusX; }
	public float getFocusY() { return focusY; }
	public float getScale() { return _scale; }
	
	/**
	 * Writes the midpoint into focusPoint, which is set only when a gesture begins, while focusX
	 * and focusY follow every move through calculateSpan.
	 */
	protected void updateFocus(MotionEvent ev)
	{
		int primIdx = findPointerIndex(primaryPointerId, ev);
		int secIdx = findPointerIndex(secondaryPointerId, ev);
		float fx = ev.getX(primIdx) + ev.getX(secIdx);
		float fy = ev.getY(primIdx) + ev.getY(secIdx);
		focusPoint.set(fx / 2, fy / 2);
	}
	
	public boolean onTouchEvent(MotionEvent ev)
	{
	    if (ev == null)
	        return false;
		boolean retval = true;
		try {
    		int action = ev.getAction();
    		int pointerCount = ev.getPointerCount();
    		// Events with fewer than two pointers are ignored, except ACTION_DOWN, which is
    		// compared unmasked and resets the state.
    		if ((pointerCount < 2) && (action != MotionEvent.ACTION_DOWN))
    			return false;
    		switch(action & MotionEvent.ACTION_MASK)
    		{
    		case MotionEvent.ACTION_DOWN:
    		case MotionEvent.ACTION_CANCEL:
    			primaryPointerId = -1;
    			secondaryPointerId = -1;
    			if (inProgress)
    			{
    				inProgress = false;
    				listener.onScaleEnded(this);
    			}
    			retval = false;
    			break;
    		case MotionEvent.ACTION_MOVE:
    			if (!inProgress)
    			{
    				retval = false;
    				break;
    			}
    			initPointers(ev);
    			float span = calculateSpan(ev);
    			if (span > 10)
    			{
        			float deltaSpan = previousSpan - span;
        			// With initialSpan 100, a move to span 150 gives scale 1.5 and a change; a
        			// later move from 150 to 154 only reports unchanged.
        			if ((deltaSpan > 6) || (deltaSpan < -6))
        			{
        				_scale = span / initialSpan;
        				previousSpan = span;
        				listener.onScaleChanged(this);
        			} else
            			listener.onScaleUnchanged(this);
    			}
    			break;
    		case MotionEvent.ACTION_POINTER_DOWN:
    			initPointers(ev);
    			initialSpan = calculateSpan(ev);
    			if (initialSpan > 10)
    			{
    				updateFocus(ev);
        			_scale = 1.0f;
    				inProgress = true;
    				previousSpan = initialSpan;
    				Log.d("ScaleGestureDetector", "Start scaling at (" + focusPoint.x + "," + focusPoint.y + ") distance " + initialSpan);
    				listener.onScaleBegun(this);
    			} else
    				retval = false;
    			break;
    		case MotionEvent.ACTION_POINTER_UP:
    			int index = ev.getActionIndex();
    			int id = ev.getPointerId(index);
    			if (inProgress && ((id == primaryPointerId) || (id == secondaryPointerId)))
    			{
    				Log.d("ScaleGestureDetector", "End scaling");
    				primaryPointerId = -1;
    				secondaryPointerId = -1;
    				inProgress = false;
    				listener.onScaleEnded(this);
        			// continue scaling with the remaining pointers
        			if (pointerCount > 2)
        			{
        				updatePointers(ev, index, pointerCount);
        				initialSpan = calculateSpan(ev);
            			if (initialSpan > 10)
            			{
            				updateFocus(ev);
            				_scale = 1.0f;
            				inProgress = true;
            				previousSpan = initialSpan;
            				listener.onScaleBegun(this);
            			}
        			}
    			} else
    				retval = false;
    			break;
    		default:
    			retval = false;
    			break;
    		}	
		} catch (Throwable e) {
			// Any exception thrown while handling the event is swallowed, and the event is
			// reported as not consumed.
			retval = false;
		}
		return retval;
	}
}
