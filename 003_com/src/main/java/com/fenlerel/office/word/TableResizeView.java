/*
 * Draws a dashed guide line across the view at position and lets the user drag it along one axis
 * within limits set by configure; getDragDelta reports the distance from the starting position.
 * When vertical is true the line is horizontal at a y, otherwise vertical at an x, and touch moves
 * read the matching coordinate. A drag starts only once the finger is more than the system touch
 * slop from the line; after that the line follows the finger, clamped to the range.
 */
package com.fenlerel.office.word;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

public class TableResizeView extends View
{

    /**
     * Dashes of 5 on and 5 off.
     */
    static final DashPathEffect dashEffect = new DashPathEffect(new float[] {
        5F, 5F
    }, 0.0F);
    protected boolean vertical;
    protected int position;
    protected int startPosition;
    /**
     * Once set by a move, it stays true until clear is called.
     */
    protected boolean dragging;
    protected int maxPosition;
    protected int minPosition;
    protected int touchSlop;
    protected Paint paint;

    public TableResizeView(Context context)
    {
        super(context);
        dragging = false;
        init();
    }

    public TableResizeView(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        dragging = false;
        init();
    }

    public TableResizeView(Context context, AttributeSet attributeset, int i)
    {
        super(context, attributeset, i);
        dragging = false;
        init();
    }

    private void init()
    {
        paint = new Paint();
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        // A stroke width of 0 draws a one-pixel hairline.
        paint.setStrokeWidth(0.0F);
        paint.setColor(0xff000000);
        paint.setPathEffect(dashEffect);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager windowmanager = (WindowManager)getContext().getSystemService("window");
        windowmanager.getDefaultDisplay().getMetrics(displaymetrics);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public int getDragDelta()
    {
        return position - startPosition;
    }

    /**
     * below and above limit how far the line may move below and above initialPosition, and -1 leaves that side
     * unbounded. For example, 100, 30, 50 allows 70 to 150.
     */
    public void configure(int initialPosition, boolean isVertical, int below, int above)
    {
        position = initialPosition;
        startPosition = initialPosition;
        vertical = isVertical;
        if(below == -1)
            minPosition = Integer.MIN_VALUE;
        else
            minPosition = initialPosition - below;
        if(above == -1)
            maxPosition = Integer.MAX_VALUE;
        else
            maxPosition = initialPosition + above;
    }

    public void clear()
    {
        dragging = false;
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The line runs from -10000 to 10000 on the other axis, so it spans the view.
        if(vertical)
            canvas.drawLine(-10000F, position, 10000F, position, paint);
        else
            canvas.drawLine(position, -10000F, position, 10000F, paint);
    }

    public boolean onTouchEvent(MotionEvent motionevent)
    {
        super.onTouchEvent(motionevent);
        if(motionevent.getAction() == MotionEvent.ACTION_MOVE)
        {
            int i;
            if(vertical)
                i = (int)motionevent.getY();
            else
                i = (int)motionevent.getX();
            // Example: with a slop of 16 and the line at 100, a touch at 110 does not start a drag
            // but one at 120 does.
            if(dragging || Math.abs(i - position) > touchSlop)
            {
                dragging = true;
                position = i;
                // Clamped after the move, so the line stops at the limit while the finger goes on.
                position = Math.min(position, maxPosition);
                position = Math.max(position, minPosition);
            }
            postInvalidate();
            invalidate();
        }
        // True for every action except ACTION_UP, so the view keeps getting the gesture after
        // ACTION_DOWN.
        return motionevent.getAction() != MotionEvent.ACTION_UP;
    }
}
