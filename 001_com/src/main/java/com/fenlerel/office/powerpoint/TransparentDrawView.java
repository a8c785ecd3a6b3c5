/*
 * A transparent overlay that records finger strokes into an offscreen bitmap and stretches that
 * bitmap over the page area on each draw. The page area, viewRect, comes from a CoordinateMapper
 * applied to the page size, and scaleX and scaleY turn touch coordinates into bitmap pixels. While
 * drawing is enabled, DOWN, MOVE and UP events draw line segments. Each point is also passed to an
 * optional second view, after going through this view's toScreen conversion and that view's
 * toSlide conversion. Colour, clear and enable calls are forwarded to that view the same way. The
 * bitmap is created lazily on draw and recycled when the view is hidden, which discards the
 * strokes.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class TransparentDrawView extends View implements
    CoordinateMapper.ChangeListener
{
    private CoordinateMapper coordinateCalculator;

    /**
     * Page size in the mapper's input units; its far corner passed through the mapper gives the
     * right and bottom edges of viewRect.
     */
    Point pageSize;

    private float strokeWidth;

    /**
     * Area of the view the bitmap is drawn to
     */
    RectF viewRect = new RectF();

    /**
     * Bounds of the bitmap in bitmap pixels
     */
    RectF bitmapRect = new RectF();    

    /**
     * Rect of whole bitmap
     */
    private Rect sourceRect;

    /**
     * Null until the first draw with a non-empty viewRect, and again after the view is hidden;
     * canvas draws into it and is null exactly when it is.
     */
    Bitmap bitmap;

    Canvas canvas;

    Paint paint;

    /**
     * Last touch point in view coordinates, the start of the next segment.
     */
    private float lastX;

    private float lastY;

    private boolean drawingEnabled;

    private float scaleX;

    private float scaleY;

    private DisplayMetrics displayMetrics;

    // assoc with another instance of this view
    private TransparentDrawView slave;

    public TransparentDrawView(Context context)
    {
        super(context);
        init();
    }

    public TransparentDrawView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public TransparentDrawView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        setDrawingCacheEnabled(false);

        paint = new Paint();

        paint.setColor(Color.RED);
        DisplayMetrics m = new DisplayMetrics();

        WindowManager wm = (WindowManager) getContext().getSystemService(
            Context.WINDOW_SERVICE);

        if (wm != null && wm.getDefaultDisplay() != null)
            wm.getDefaultDisplay().getMetrics(m);

        // Two density-independent pixels, so density 2.0 gives a 4-pixel stroke. Without a window
        // manager the metrics keep their zero defaults and the width is 0, which Paint draws as a
        // hairline.
        strokeWidth = 2 * m.density;

        paint.setStrokeWidth(strokeWidth);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        updateScale();
    }

    public void updateScale()
    {
        // Without a page size or a mapper, the previous viewRect and scales are kept.
        if (pageSize == null || coordinateCalculator == null)
            return;

        // resize ratio
        viewRect.set(coordinateCalculator.toSlideX(0),
            coordinateCalculator.toSlideY(0), coordinateCalculator
                .toSlideX(pageSize.x), coordinateCalculator.toSlideY(pageSize.y));

        // Bitmap pixels per view pixel: a 1080-wide bitmap over a 540-wide viewRect gives scaleX
        // 2. Before a bitmap exists, bitmapRect is empty and both scales are 0.
        scaleX = bitmapRect.width() / viewRect.width();
        scaleY = bitmapRect.height() / viewRect.height();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // A failed creation leaves bitmap null, so nothing is drawn and creation is tried again on
        // the next draw.
        if(bitmap == null)
            createBitmap();

        if (bitmap != null)
            canvas.drawBitmap(bitmap, sourceRect, viewRect, paint);
    }

    private boolean createBitmap()
    {
        updateScale();

        // Fails while viewRect is empty, for example before a page size and a mapper are both set.
        if (viewRect.width() == 0 || viewRect.height() == 0)
            return false;        

        Bitmap.Config config = Bitmap.Config.ARGB_4444;

        int height = (int) viewRect.height();
        int width = (int)viewRect.width();

        // When display metrics are set, the bitmap takes the display's pixel size instead of
        // viewRect's, and onDraw still stretches it into viewRect.
        if (displayMetrics != null)
        {
            height = displayMetrics.heightPixels;
            width = displayMetrics.widthPixels;
        }        

        bitmap = Bitmap.createBitmap(width, height, config);
        sourceRect = new Rect(0, 0, width, height);
        canvas = new Canvas(bitmap);
        bitmapRect.set(0, 0, width, height);

        scaleX = bitmapRect.width() / viewRect.width();
        scaleY = bitmapRect.height() / viewRect.height();

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning true for ACTION_DOWN makes Android deliver the rest of the gesture to this
        // view; other actions, such as cancel, fall through to the default handling.
        boolean handled = drawingEnabled;

        if (drawingEnabled)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                touchDown(event.getX(), event.getY());
            else if (event.getAction() == MotionEvent.ACTION_MOVE)
                touchMove(event.getX(), event.getY());
            else if (event.getAction() == MotionEvent.ACTION_UP)
                touchUp(event.getX(), event.getY());
            else
                handled = false;
        }

        return !handled ? super.onTouchEvent(event) : handled;
    }

    private void touchUp(float x, float y)
    {
        // Closes the stroke with a segment from the last point; lastX and lastY are left as they
        // were.
        drawSegment(lastX, lastY, x, y);

        if (slave != null && coordinateCalculator != null
            && slave.coordinateCalculator != null)
        {
            // convert from master to screen coords
            float _x = coordinateCalculator.toScreenX(x);
            float _y = coordinateCalculator.toScreenY(y);

            // convert to slave's coords
            _x = slave.coordinateCalculator.toSlideX(_x);
            _y = slave.coordinateCalculator.toSlideY(_y);

            slave.touchUp(_x, _y);
        }
    }

    private void touchMove(float x, float y)
    {
        drawSegment(lastX, lastY, x, y);

        lastX = x;
        lastY = y;

        // The slave is only updated when the master's and slave's calculators are both set.
        if (slave != null && coordinateCalculator != null
            && slave.coordinateCalculator != null)
        {
            // convert from master to screen coords
            float _x = coordinateCalculator.toScreenX(x);
            float _y = coordinateCalculator.toScreenY(y);

            // convert to slave's coords
            _x = slave.coordinateCalculator.toSlideX(_x);
            _y = slave.coordinateCalculator.toSlideY(_y);

            slave.touchMove(_x, _y);
        }
    }

    private void touchDown(float x, float y)
    {
        // Only records the start point, so a tap without movement draws a single segment from here
        // to the up position.
        lastX = x;
        lastY = y;

        if (slave != null && coordinateCalculator != null
            && slave.coordinateCalculator != null)
        {
            // convert from master to screen coords
            float _x = coordinateCalculator.toScreenX(x);
            float _y = coordinateCalculator.toScreenY(y);

            // convert to slave's coords
            _x = slave.coordinateCalculator.toSlideX(_x);
            _y = slave.coordinateCalculator.toSlideY(_y);

            slave.touchDown(_x, _y);
        }
    }

    private float toBitmapX(float x)
    {
        x -= viewRect.left;
        x = x * scaleX;
        return x;
    }

    private float toBitmapY(float y)
    {
        y -= viewRect.top;
        y = y * scaleY;
        return y;
    }

    /**
     * Endpoints arrive in view coordinates and are moved into bitmap pixels for drawing, while the
     * invalidated area stays in view coordinates.
     */
    private void drawSegment(float x1, float y1, float x2, float y2)
    {
        // With no canvas, because it is not yet created or was released while hidden, the segment
        // is dropped, though callers still update the last point.
        if (canvas != null)
        {
            float _x1, _x2, _y1, _y2;
            _x1 = toBitmapX(x1);
            _x2 = toBitmapX(x2);
            _y1 = toBitmapY(y1);
            _y2 = toBitmapY(y2);
            canvas.drawLine(_x1, _y1, _x2, _y2, paint);

            // The area is padded by the stroke width plus a pixel or two: a segment from (10,20)
            // to (30,5) with stroke 4 invalidates left 5, top 0, right 36, bottom 26.
            invalidate(
                (int) (Math.min(x1, x2) - strokeWidth - 1),
                (int) (Math.min(y1, y2) - strokeWidth - 1),
                (int) (Math.max(x1, x2) + strokeWidth + 2),
                (int) (Math.max(y1, y2) + strokeWidth + 2)
                );
        }
    }

    public void clear()
    {
        if (canvas != null) 
        {
            // CLEAR mode sets every pixel to fully transparent whatever the colour argument.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            postInvalidate();
        }

        // Forwarded even when this view has no canvas of its own.
        if (slave != null)
            slave.clear();
    }

    public void setDrawEnabled(boolean drawingEnabled)
    {
        this.drawingEnabled = drawingEnabled;

        if (slave != null) 
            slave.setDrawEnabled(drawingEnabled);
    }

    public boolean isDrawEnabled()
    {
        return drawingEnabled;
    }

    // release the bitmap when the view is hidden
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);

        if (visibility != VISIBLE)
        {
            if (bitmap != null)
            {
                // The canvas is dropped together with the bitmap so drawSegment stops drawing into
                // the recycled bitmap; onDraw builds a fresh, empty one after the view is shown
                // again.
                bitmap.recycle();
                bitmap = null;
                canvas = null;
            }
        }
    }

    public void setColor(int color)
    {
        paint.setColor(color);

        if (slave != null) 
            slave.setColor(color);
    }

    public int getColor()
    {
        return paint.getColor();
    }

    /**
     * Only the colour is copied now. Drawing-enabled state reaches the slave on the next
     * setDrawEnabled call.
     */
    public void setPresentationView(TransparentDrawView slave)
    {
        this.slave = slave;

        if (slave != null)
            slave.setColor(paint.getColor());
    }

    /*
     * Sets proper coordinate converter for this transparent view. use
     * setCoordinateMapper(null) in order to unset current coordinate
     * calculator
     */
    public void setCoordinateMapper(CoordinateMapper calculator)
    {
        // The old calculator first receives null through setChangeListener, and this view then
        // registers with the new one.
        if (coordinateCalculator != null)
            coordinateCalculator.setChangeListener(null);

        if (calculator != null)
            calculator.setChangeListener(this);

        this.coordinateCalculator = calculator;
    }

    public void setPageSize(Point size)
    {
        // Not applied until the next updateScale, which a size change, a mapping change or bitmap
        // creation triggers.
        this.pageSize = size;
    }

    @Override
    public void onMappingChanged()
    {
        updateScale();
        invalidate();
    }

    public void setDisplayMetrics(DisplayMetrics displayMetrics)
    {
        // Only bitmaps created afterwards use these metrics; an existing bitmap keeps its size.
        this.displayMetrics = displayMetrics;
    }
}
