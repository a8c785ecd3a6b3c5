/*
 * Draws a dashed guide line across the view and lets the user drag it along one axis, then reports
 * how far it moved. setPositionAndBounds must be called first to set the start point and the clamp
 * range. After that, onTouchEvent updates position from move events, onDraw paints the line there,
 * and getXYMovement returns the offset from the start.
 */
package com.fenlerel.office.word;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

public class GuideLineView extends View
{
	protected int minPosition;
    protected int maxPosition;
    protected int position;
    protected int initialPosition;
    protected Paint linePaint;
    protected boolean vertical;
    protected int touchSlop;
    /**
     * Static, so every instance shares one dash pattern.
     */
    static final DashPathEffect dashPathEffect = new DashPathEffect(new float[]{5, 5}, 0);

    public GuideLineView(Context context)
	{
        super(context);
        init();
    }

	public void setPositionAndBounds(int pos, boolean vertical, int minPos, int maxPos)
	{
		this.position = pos;
		initialPosition = pos;
		this.vertical = vertical;

		// minPos and maxPos are distances from pos, not absolute coordinates, and -1 leaves that
		// side unbounded. For example, pos 100, minPos 30 and maxPos 50 clamp dragging to the
		// range 70..150.
		if (minPos == -1)
			minPosition = Integer.MIN_VALUE;
		else
			minPosition = pos - minPos;

		if (maxPos == -1)
			maxPosition = Integer.MAX_VALUE;
		else
			maxPosition = pos + maxPos;
	}

    private void init()
	{
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(0);
        linePaint.setColor(Color.BLACK);
        linePaint.setPathEffect(dashPathEffect);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE );
        Display d = wm.getDefaultDisplay();
        d.getMetrics(dm);

        ViewConfiguration vc = ViewConfiguration.get(getContext());
        touchSlop = vc.getScaledTouchSlop();
    }

    protected boolean dragging = false;
    
    @Override
    public boolean onTouchEvent(MotionEvent ev)
	{
    	super.onTouchEvent(ev);
    
        if (ev.getAction() == MotionEvent.ACTION_MOVE)
        {
			int xy;

			if (vertical)
				xy = (int) ev.getY();
			else
				xy = (int) ev.getX();

        	// Once one move passes the slop, dragging stays true, so later small moves still
        	// track; clear() resets it.
        	if (dragging || Math.abs(xy - position) > touchSlop)
			{
				dragging = true;
        		position = xy;

				position = Math.min(position, maxPosition);
				position = Math.max(position, minPosition);
			}

            postInvalidate();
            invalidate();
        }
        
        //consume all events except 'up'
        return ev.getAction() != MotionEvent.ACTION_UP;
    }

    @Override
    protected void onDraw(Canvas canvas)
	{
        super.onDraw(canvas);

		// When vertical is true the pointer's Y drives position, so the line is horizontal at that
		// y. The ±10000 ends reach past any normal view size.
		if (vertical)
			canvas.drawLine(-10000, position, 10000, position, linePaint);
		else
        	canvas.drawLine(position, -10000, position, 10000, linePaint);
    }

	public void clear()
	{
		dragging = false;
	}

	public int getXYMovement()
	{
		// Net signed offset from the position given to setPositionAndBounds: starting at 100 and
		// dragging to 140 returns 40.
		return position - initialPosition;
	}
}
