/*
 * A view group that draws a slide auto shape itself and hosts a SlideEditTextWithMargins child,
 * found by id, for the shape's text. Most SlideViewController calls are passed on to that child
 * and do nothing when it is missing. The margins RectF, which holds the gap between the shape
 * bounds and its text area, is handed to the child once, when the child is first found;
 * updateMargins then rewrites that same object.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.R;

import org.apache.poi.hslf.model.ac;

public class SlideEditAutoShape extends ViewGroup implements SlideViewController
{
    private RectF bounds = new RectF();
    private RectF margins = new RectF();
    private org.apache.poi.hslf.model.a_2 shape;
    private SlideEditTextWithMargins editText;
    ShapeRenderer shapeRenderer;
    Paint paint;
    /**
     * Passed to the child with the shape, and given to shapeRenderer.setOpacity on each draw.
     */
    private int zOrder;

    /**
     * Empty rect returned by getCurrentPosition when there is no text child.
     */
    private RectF defaultPosition = new RectF();

    public SlideEditAutoShape(Context context)
    {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        shapeRenderer = new ShapeRenderer(PowerPointResources.getInstance());
        init(context);
    }
    
    public SlideEditAutoShape(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        shapeRenderer = new ShapeRenderer(PowerPointResources.getInstance());
        init(context);
    }

    public SlideEditAutoShape(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        shapeRenderer = new ShapeRenderer(PowerPointResources.getInstance());
        init(context);
    }
    
    /**
     * Transparent background, zero padding and a software layer, set through the compatibility
     * helper, apply to every constructor.
     */
    void init(Context context)
    {
        setBackgroundColor(Color.TRANSPARENT);
        setPadding(0, 0, 0, 0);
        VersionCompatibilityUtils.getInstance().setLayerType(this,
                View.LAYER_TYPE_SOFTWARE);
    }

    /**
     * Caches the child once found. Until it exists, each call repeats the lookup and returns null.
     */
    private SlideEditTextWithMargins getEditText()
    {
        if (editText != null)
            return editText;
        editText = (SlideEditTextWithMargins) findViewById(R.id.pp_slide_edit_text_with_margins);
        if (editText != null)
            editText.setExtraMargins(margins);
        return editText;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // bounds holds the measured size in view pixels; margins computed from it are not scaled,
        // unlike those from setShape.
        bounds.set(0, 0, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        if (getEditText() != null)
        {
            updateMargins(bounds);
            getEditText().measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // The shape is drawn under the child views, and the children are drawn only when a shape
        // is set. bnY and bnZ bracket the ac.a call.
        shapeRenderer.setOpacity(zOrder);
        shapeRenderer.canvas = canvas;
        shapeRenderer.paint = paint;
        if (shape != null)
        {
            shape.bnY();
            ac.a(shape, shapeRenderer, bounds);
            shape.bnZ();
            
            super.dispatchDraw(canvas);
        }
    }

    @Override
    public void setInScaleMode(boolean inScaleMode)
    {
        if (getEditText() != null)
            getEditText().setInScaleMode(inScaleMode);
    }

    public org.apache.poi.hslf.model.w getShape()
    {
        return shape;
    }

    @Override
    public void setScale(float scale)
    {
        if (getEditText() != null)
            getEditText().setScale(scale);
    }

    public void setTextFormatter(ShapeTextWatcher textWatcher)
    {
        if (getEditText() != null)
            getEditText().setTextFormatter(textWatcher);
    }

    /**
     * The child gets the shape before the cast, so a shape that is not an a_2 throws
     * ClassCastException after the child is already updated. Margins are then recomputed from the
     * shape's own rect.
     */
    public void setShape(org.apache.poi.hslf.model.w shape2, int zOrder)
    {
        if (getEditText() != null)
            getEditText().setShape(shape2, zOrder);
        shape = (org.apache.poi.hslf.model.a_2)shape2;
        this.zOrder = zOrder;
        updateMargins(null);
    }

    /**
     * Left and right gaps are always taken from the rect that shape.t returns. The top gap is set
     * only for vertical alignments 0 and 3, the bottom gap only for 2 and 5, and other cases stay
     * 0. Example: bounds left 10 and right 110, with a text rect from 15 to 100, give left 5 and
     * right 10. With bounds2 null and a child scale of 2, they become 10 and 20.
     */
    public void updateMargins(RectF bounds2)
    {
        RectF bounds;
        int left = 0;
        int right = 0;
        int top =  0;
        int bot = 0;
        boolean multiply = false;
        
        if (bounds2 == null)
        {
            bounds = shape.asn();
            multiply = true;
        }
        else
            bounds = bounds2;
        
        RectF margins = shape.t(bounds);
        
        left = (int) (margins.left - bounds.left);
        right = (int) (bounds.right - margins.right);
        
        switch (shape.getVerticalAlignment())
        {
        case 0:
        case 3:
            top = (int) (margins.top - bounds.top);
            break;
        case 2:
        case 5:
            bot  =  (int) (bounds.bottom - margins.bottom);
            break;
        }
        
        if (!multiply)
            this.margins.set(left, top, right, bot);
        else
        {
            float scale = getEditText().getScale();
            this.margins.set(left*scale, top*scale, right*scale, bot*scale);
        }
    }

    @Override
    public void resetView()
    {
        if (getEditText() != null)
            getEditText().resetView();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (getEditText() != null)
        {
            // View.layout sets the frame before calling onLayout, so getLeft() equals l and the
            // child spans the whole view. Example: l=50, t=20, r=250, b=120 gives (0, 0, 200,
            // 100).
            int ll = (int) (getLeft() - l);
            int tt = (int) (getTop() - t);
            int rr = (int) (getRight() - l);
            int bb = (int) (getBottom() - t);
            
            getEditText().layout(ll, tt, rr, bb);
        }
    }
    
    @Override
    public boolean onKeyDown(int arg0, KeyEvent arg1)
    {
        return (getEditText() != null) ? getEditText().onKeyDown(arg0, arg1) : false;
    }
    
    @Override
    public void setOnChangeEvent(ScaleChangeListener listener)
    {
        if (getEditText() != null)
            getEditText().setOnChangeEvent(listener);
    }

    @Override
    public void setTouchEnabled(boolean arg0)
    {
        if (getEditText() != null)
            getEditText().setTouchEnabled(arg0);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect)
    {
        // This group takes focus first; when the child exists, its own requestFocus result is
        // returned instead.
        boolean ret = super.requestFocus(direction, previouslyFocusedRect);
        return (getEditText() != null) ? getEditText().requestFocus() : ret;
    }

    @Override
    public View getView()
    {
        // Returns the text child, which is null when it is missing.
        return getEditText();
    }
    
    @Override
    public RectF getCurrentPosition()
    {
        return (getEditText() != null) ? editText.getCurrentPosition() : defaultPosition;
    }
}
