/*
 * Paints an auto shape itself in dispatchDraw and hosts a text editing child, found by id, on top
 * of it. Zoom, scroll, listener, format, key and focus calls are forwarded to that child when it
 * exists. setShape must run before measuring or drawing: it stores the AutoShape and computes text
 * insets from autoShape.v(), which the child gets as extra margins. Each measure recomputes the
 * insets at the measured size.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.AppResources;
import org.apache.poi.hslf.b.AutoShape;
import org.apache.poi.hslf.b.ab;
import org.apache.poi.hslf.b.w;

public class SlideEditAutoShape extends ViewGroup implements ZoomableView {
	
	private SlideEditTextWithMargins	textView;
	private RectF measuredBounds = new RectF();
		
	private AutoShape autoShape;
	private int shapeIndex;
	private RectF textInsets = new RectF();
	private PointF defaultOffset = new PointF(0, 0);
	
	public SlideEditAutoShape(Context context) {
		super(context);
		init(context);
	}

	public SlideEditAutoShape(Context context, AttributeSet atts) {
		super(context, atts);
		init(context);
	}

	public SlideEditAutoShape(Context context, AttributeSet atts, int deStyle) {
		super(context, atts, deStyle);
		init(context);
	}
	
	/**
	 * The child is cached once found; until it exists, each call searches again and callers get
	 * null.
	 */
	private SlideEditTextWithMargins getTextView() {
		if (textView != null) {
			return textView;
		}
		
		textView = (SlideEditTextWithMargins) findViewById(AppResources.AppViewIds.slide_edit_text);
		
		if (textView != null)
			textView.setExtraMargins(textInsets);
				
		return textView;
	}

    @Override
    public void setZoom(float zoom)
	{
		if (getTextView() != null) {
			getTextView().setZoom(zoom);
		}

	}

	@Override
	public void resetZoom()
	{
		if (getTextView() != null) {
			getTextView().resetZoom();
		}
		
		invalidate();
	}
	
    @Override
    public PointF getScrollOffset()
    {
    	return getTextView() != null ? textView.getScrollOffset() : defaultOffset;
    }

    @Override
    public void setListener(ZoomableView.Listener listener) {
    	if (getTextView() != null) {
			getTextView().setListener(listener);
		}
    }

    public void setTextFormat(BulletTextEditor format) 
    {
    	if (getTextView() != null) {
			getTextView().setTextFormat(format);
		}
    }
    
    public void setShape(w shape, int shapeIndex) {
    	if (getTextView() != null) {
			getTextView().setShape(shape, shapeIndex);
		}
    	
    	// The shape must be an AutoShape.
    	this.autoShape = (AutoShape) shape;
    	this.shapeIndex = shapeIndex;
    	
    	// Passing null measures against TK() and scales by the child's getScale(), so the child
    	// must already exist here.
    	computeTextInsets(null);
    }
    
    @Override
    public void setZoomEnabled(boolean enabled)
    {
    	if (getTextView() != null) {
			getTextView().setZoomEnabled(enabled);
		}
    }
	
	@Override
	public void setScrollEnabled(boolean enabled)
	{
		if (getTextView() != null) {
			getTextView().setScrollEnabled(enabled);
		}
	}
	
	ShapeRenderer renderer = new ShapeRenderer(PptResources.getInstance());
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The renderer and paint are reused for every frame, and nothing is drawn before setShape.
        // The child draws after the shape, so the text sits on top.
        renderer.setAuxValue(shapeIndex);
        renderer.canvas = canvas;
        renderer.paint = paint;
        if (autoShape != null) {
        	autoShape.aJo();
        	ab.paintShapeInBounds(autoShape, renderer, measuredBounds);
        	autoShape.aJp();
        	super.dispatchDraw(canvas);
        }
    }
	
	@Override
	public View getView() 
	{
		return getTextView();
	}
	
	void init(Context context) 
	{
        setBackgroundColor(0);
        setPadding(0, 0, 0, 0);
        VersionCompatibilityUtils.getInstance().setLayerType(this,
                LAYER_TYPE_SOFTWARE);
    }
	
	public void computeTextInsets(RectF bounds) {
		boolean measuring = false;
		if (bounds == null) {
			measuring = true;
			bounds = autoShape.TK();
		}
		
		RectF textBounds = autoShape.v(bounds);
		// Left and right are always the gaps to autoShape.v(bounds); for bounds 0 to 200 wide with
		// text 10 to 190, both are 10, and with a child scale of 2 in the null case, both become
		// 20.
		int left = (int) (textBounds.left - bounds.left);
		int right = (int) (bounds.right - textBounds.right);
		int top = 0;
		int bottom = 0;
		// Top is set only for alignment 0 or 3 and bottom only for 2 or 5; any other value leaves
		// both at 0.
		switch(autoShape.getVerticalAlignment()) {
			// top anchored text
			case 0:
			case 3:
				top = (int) (textBounds.top - bounds.top); 
				break;
			// bottom anchored text
			case 2:
			case 5:
				bottom = (int) (bounds.bottom - textBounds.bottom); 
				break;
		}
		if (measuring) {
			float f = getTextView().getScale();
			textInsets.set(left * f, top * f, right * f, bottom * f);
		} else {
			textInsets.set(left, top, right, bottom);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return getTextView() != null ? getTextView().onKeyDown(keyCode, event) : false;
	}
	
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getTextView() != null) {
			// A group laid out at l 40, t 20, r 240, b 120 gives the child 0,0 to 200,100 in group
			// coordinates.
			int left = getLeft() - l;
			int top = getTop() - t;
			int right = getRight() - l;
			int bottom = getBottom() - t;
			getTextView().layout(left, top, right, bottom);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The spec sizes, not the measured dimension, set the paint area; the insets are
		// recomputed unscaled at that size before the child is measured with the same specs.
		measuredBounds.set(0, 0, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		if (getTextView() != null) {
			computeTextInsets(measuredBounds);
			getTextView().measure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) 
	{
		// When the child exists, its focus result replaces the group's.
		boolean focused = super.requestFocus(direction, previouslyFocusedRect);
		if (getTextView() != null) {
			focused = textView.requestFocus();
		}
		
		return focused;
	}
}
