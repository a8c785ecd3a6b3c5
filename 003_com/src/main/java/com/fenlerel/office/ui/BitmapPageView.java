/*
 * A scrolling page view that draws a pre-rendered bitmap scaled to the current zoom, or centered
 * placeholder text when no bitmap is held. Named zoom indices 0 to 7 map to scales recomputed from
 * view and content size in recalcZoomLevels; setZoom jumps to one, while zoomTo, double tap and
 * pinch reach new scales through applyZoom, which keeps a focus point fixed. ZoomAnimator steps
 * applyZoom every 10 ms for 250 ms. The zooming flag, set during pinches and animations, holds
 * back refreshPage until the scale settles. Subclasses supply the content size and re-render the
 * bitmap when the display scale drifts from the scale the bitmap was rendered at.
 */
package com.fenlerel.office.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.fenlerel.office.AppResources;

import java.util.Arrays;

public abstract class BitmapPageView extends ScrollView implements GestureDetector.OnDoubleTapListener, ScaleGestureHelper.ScaleListener {

    /**
     * Indexed by zoom index, not by resource id.
     */
    public static final int[] zoomLabelIds = new int[]{
    	AppResources.AppStrings.ZOOM_LABEL_1,
    	AppResources.AppStrings.ZOOM_LABEL_2,
    	AppResources.AppStrings.ZOOM_LABEL_3,
    	AppResources.AppStrings.ZOOM_LABEL_4,
    	AppResources.AppStrings.ZOOM_LABEL_5,
    	AppResources.AppStrings.ZOOM_LABEL_6,
    	AppResources.AppStrings.ZOOM_LABEL_7,
    	AppResources.AppStrings.ZOOM_LABEL_8
    };

    /**
     * Each entry of ids is a zoom index into zoomLabelIds, so each must be between 0 and 7.
     */
    public static String[] getZoomLabels(int[] ids, Context context) {
    	String[] s = new String[ids.length];
    	for (int i = 0; i < ids.length; i++)
    		s[i] = context.getString(zoomLabelIds[ids[i]]);
    	return s;
    }


    /**
     * Selected zoom index; 8 means a free scale from pinching, which matches no switch case, so
     * recalcZoomLevels leaves _scale unchanged.
     */
    protected int _zoom = 3;
    /**
     * Screen pixels per content unit; toScreen and toContent convert with it.
     */
    protected float _scale;

    /**
     * The value -1 means no crop column has been set, and isCropped then fails.
     */
    protected int cropLeft = -1;
    protected int cropTop;
    protected int cropRight;
    protected int cropBottom;
    private int edgePadding = 3; // pixels

    protected boolean pendingRedraw = false;
    protected Bitmap bitmap;
    /**
     * Bitmap pixels per content unit at the time the bitmap was rendered.
     */
    protected float bitmapScale;

    /**
     * While true, refreshZoomState does nothing, so intermediate frames stretch the existing
     * bitmap instead of re-rendering.
     */
    private boolean zooming;
    private float zoomAtPinchStart;
    /**
     * Ten slots in which the first sortCount are real levels, sorted by scale so that slot 0 holds
     * the smallest.
     */
    private ZoomLevel[] zoomLevels = new ZoomLevel[10];
    int sortCount;
    String placeholderText;
    int placeholderTextColor;
    int placeholderTextSize;
    OnZoomChangeListener zoomListener;
    ZoomAnimator zoomAnimator;
    ScaleGestureHelper pinchDetector;
    GestureDetector gestureDetector;

    /**
     * Scale for 100 percent zoom; all relative zoom values in this class are multiples of it.
     */
    protected float basePixelScale;

    public static interface OnZoomChangeListener {
		void onZoomChanged(BitmapPageView v);
	}

    protected float getCurrentScale() {
    	return _scale;
    }
    
    private void refreshZoomState() {
    	if (zooming)
    		return;

   		// Asks for a re-render only when the display scale differs from the bitmap's scale by more
   		// than 0.0001.
   		if (Math.abs(_scale-bitmapScale) > 0.0001f) {
    		refreshPage();
    	} else if (bitmap != null){
    		drawPlaceholder();
    	}
    }

    protected abstract void refreshPage();
    protected abstract void drawPlaceholder();
    public abstract int getContentHeight();
    public abstract int getContentWidth();

    public boolean isCropped() {
        // The crop applies only at index 6, and only with a non-empty crop rectangle set.
        return _zoom == 6 && cropLeft != -1 && cropLeft < cropRight && cropTop < cropBottom;
    }


    /*
     * Calculate zoom level information
     */
    protected void recalcZoomLevels() {

    	// Fixed levels are fractions of basePixelScale; for example, with a density of 1.5 the
    	// base is 3.0 and level 2 is 2.25.
    	zoomLevels[0]._scale = 0.25f*basePixelScale;
        zoomLevels[0].zoomIndex = 0;

        zoomLevels[1]._scale = 0.5f*basePixelScale;
        zoomLevels[1].zoomIndex = 1;

        zoomLevels[2]._scale = 0.75f*basePixelScale;
        zoomLevels[2].zoomIndex = 2;

        zoomLevels[3]._scale = 1*basePixelScale;
        zoomLevels[3].zoomIndex = 3;

        // Width fit leaves edgePadding on both sides; for example, a 606-pixel view and 600-unit
        // content give 600 / 600 = 1.0.
        float wZoom = (getWidth()-edgePadding-edgePadding)/(float)getContentWidth();
        zoomLevels[4]._scale = wZoom;
        zoomLevels[4].zoomIndex = 4;

        wZoom = (getWidth()-edgePadding-edgePadding)/(float)getContentWidth();
        float hZoom = (getHeight()-edgePadding-edgePadding)/(float)getContentHeight();
        zoomLevels[5]._scale = (Math.min(wZoom, hZoom));
        zoomLevels[5].zoomIndex = 5;

        // When fit-width and fit-page are the same, only the first five levels are sorted
        sortCount = 5;
        // When the fit-page scale differs, it is included in the sort as a sixth level.
        if (Math.abs(zoomLevels[4]._scale-zoomLevels[5]._scale) >= 0.0001f) {
	        sortCount++;
        }

        _scrollX = toContent(_scrollX + (getWidth() >> 1));
        _scrollY = toContent(_scrollY + (getHeight() >> 1));
        // 0-3: 25% to 100%, 4: fit width, 5: fit page, 6: cropped column or fit page, 7: 200%
        switch (_zoom) {
        case 0:
            _scale = zoomLevels[0]._scale;
            break;
        case 1:
            _scale = zoomLevels[1]._scale;
            break;
        case 2:
            _scale = zoomLevels[2]._scale;
            break;
        case 3:
            _scale = zoomLevels[3]._scale;
            break;
        case 4:
            _scale = zoomLevels[4]._scale;
            break;
        case 5:
            _scale = zoomLevels[5]._scale;
            break;
        case 6:
        	if (isCropped()) {
            	// Fits the crop column's width to the view; for example, a 600-pixel view with
            	// padding 3 and a 297-unit column gives a scale of 2.0.
            	_scale = getWidth()-edgePadding-edgePadding;
            	_scale /= (cropRight-cropLeft);
        	} else {
                float fitWidthRatio = (getWidth()-edgePadding-edgePadding)/(float)getContentWidth();
                float fitHeightRatio = (getHeight()-edgePadding-edgePadding)/(float)getContentHeight();
            	_scale = Math.min(fitWidthRatio, fitHeightRatio);
        	}
        	break;
        case 7:
            _scale = 2.0f*basePixelScale;
        	break;
        }

        _scrollX = toScreen(_scrollX) - (getWidth() >> 1);
        _scrollY = toScreen(_scrollY) - (getHeight() >> 1);

        // Sorting lets slot 0 serve as the minimum zoom for pinch clamping; zoomIndex keeps each
        // level's original index. Slots past sortCount get a high sentinel scale.
        Arrays.sort(zoomLevels, 0, sortCount);
        for (int i = sortCount; i < zoomLevels.length; i++) {
        	zoomLevels[i]._scale = 100000.0f;
        	zoomLevels[i].zoomIndex = 10000;
        }

        clampScroll();

        postInvalidate();
    }

	@Override
	protected void clampScroll() {
		// After the base clamp, content narrower than the view gets a negative scroll that centers
		// it; for example, 400 pixels of content in a 600-pixel view gives _scrollX = -100.
		super.clampScroll();

        int w = toScreen(getContentWidth());
        int h = toScreen(getContentHeight());
        if (w < getWidth())
            _scrollX = (w-getWidth()) >> 1;
        if (h < getHeight())
            _scrollY = (h-getHeight()) >> 1;
	}

    /*
     * Set the view's zoom level
     */
	public void setZoom(int zoom) {
        // Applies the new level at once, without animation, then notifies the listener and
        // refreshes.
        _zoom = zoom;
        recalcZoomLevels();

        if (zoomListener != null)
			zoomListener.onZoomChanged(this);

        refreshZoomState();
    }

    /*
     * Zoom to the given zoom level
     */
    public void zoomTo(int nextZoom, int zoomFocusX, int zoomFocusY) {
        // recalcZoomLevels is used only to learn the target scale. The old scroll and scale are
        // then restored, so the animation starts from what is on screen.
        float oldZoom = _scale/basePixelScale;
        int sx = _scrollX;
        int sy = _scrollY;
        _zoom = nextZoom;
        recalcZoomLevels();
        float newZoom = _scale/basePixelScale;
        _scrollX = sx;
        _scrollY = sy;
        _scale = oldZoom*basePixelScale;
        animateZoom(oldZoom, newZoom, zoomFocusX, zoomFocusY);
    }

    /*
     * Transform a single point from the content to screen domain
     */
    protected int toScreen(int n) {
        return (int) (n*_scale);
    }

    protected int toContent(int n) {
        return (int) (n/_scale);
    }

    protected int toBitmapPixels(int n) {
        // Converts screen pixels to bitmap pixels; for example, with bitmapScale 2 and _scale 4,
        // 100 screen pixels become 50 bitmap pixels.
        return (int)(n*bitmapScale/_scale);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Double tap toggles between level 2 and fit page, focused on the tap point.
        if ( _zoom == 2 )
        	zoomTo(5, (int) e.getX(), (int) e.getY());
        else
        	zoomTo(2, (int) e.getX(), (int) e.getY());
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (bitmap != null) {
            // Content smaller than the view is centered on that axis. When cropped, x is pinned to
            // the crop's left edge plus padding, ignoring horizontal scroll, which getMaxScrollX
            // holds at zero.
            int px = -_scrollX;
            int py = -_scrollY;

            int w = toScreen(getContentWidth());
            int h = toScreen(getContentHeight());

            if (w < getWidth()) {
                px = ((getWidth() - w) >> 1);
            }
            if (h < getHeight()) {
                py = ((getHeight() - h) >> 1);
            }

            if (isCropped()) {
                px = -toScreen(cropLeft) + edgePadding;
                py = -toScreen(cropTop) - _scrollY + edgePadding;
            }

            // Maps the whole displayed content extent, starting at the bitmap's origin, onto the
            // destination rectangle, so the bitmap covers the page from content coordinate zero.
            Rect srcR = new Rect(0, 0, toBitmapPixels(w), toBitmapPixels(h));
            Rect dstR = new Rect(px, py, px+w, py+h);

            canvas.drawBitmap(bitmap, srcR, dstR, null);

        } else if ( placeholderText!=null ) {
	        Paint paint = new Paint();
   			paint.setTextSize(placeholderTextSize);
	        paint.setTypeface(Typeface.DEFAULT);
	        paint.setColor(placeholderTextColor);

	        String str = placeholderText;
			Rect r = new Rect();
			int w = getWidth();
			// Shrinks the text one unit at a time until it is narrower than four fifths of the
			// view or the size reaches 10. The smaller size is kept in the field for later draws.
			do {
				paint.getTextBounds(str, 0, str.length(), r);
				if (r.width() < w*4/5) break;
				placeholderTextSize--;
	   			paint.setTextSize(placeholderTextSize);
			} while (placeholderTextSize > 10);
			int sx = (w-r.width()) >> 1;
			int sy = (getHeight()-r.height()) >> 1;

	        paint.setAntiAlias(true);
	        canvas.drawText(str, sx, sy, paint);
       }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    /*
     * React to the screen dimensions changing
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        recalcZoomLevels();

        if (zoomListener != null)
			zoomListener.onZoomChanged(this);

        refreshZoomState();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The pinch detector gets the event first; when it consumes it, double-tap detection and
        // scrolling are skipped.
        if (pinchDetector != null && pinchDetector.onTouchEvent(e))
        	return true;
        gestureDetector.onTouchEvent(e);
        return super.onTouchEvent(e);
    }

	@Override
	public void onScaleBegun(ScaleGestureHelper sender) {
		zooming = true;
		// Zoom is tracked relative to basePixelScale, so a pinch factor multiplies it directly.
		zoomAtPinchStart = _scale/basePixelScale;
	}

	@Override
	public void onScaleChanged(ScaleGestureHelper sender) {
		PointF p = sender.getFocusPoint();

		// For example, a start of 0.5 and a pinch factor of 3 give 1.5, which is clamped to 1.01.
		// The small overshoot past both bounds is animated back in onScaleEnded.
		float newZoom = zoomAtPinchStart*sender.getScale();

		// restrain zoom; it is brought back into range when the gesture ends
		float minZoom = zoomLevels[0]._scale/basePixelScale;
		if (newZoom < minZoom-0.01f) newZoom = minZoom-0.01f;
		if (newZoom > 1.01f) newZoom = 1.01f;

		// Marks the zoom as free, so a later recalcZoomLevels keeps the pinched scale.
		_zoom = 8;
		applyZoom(newZoom, (int)p.x, (int)p.y);

		invalidate();
	}

	@Override
	public void onScaleUnchanged(ScaleGestureHelper sender) {
	}

	@Override
	public void onScaleEnded(ScaleGestureHelper sender) {
		// Clearing zooming first lets the refresh or the final animation step re-render. An
		// out-of-range zoom is animated back to the nearest bound around the view center;
		// otherwise the page is re-rendered at the current scale.
		zooming = false;
		final float current = _scale/basePixelScale;
		float target = current;
		boolean change = false;

		if (current < zoomLevels[0]._scale/basePixelScale) {
			target = zoomLevels[0]._scale/basePixelScale;
			change = true;
		}
		if (current > 1) {
			target = 1;
			change = true;
		}

		if (change) {
            animateZoom (current, target, getWidth() >> 1, getHeight() >> 1);
		} else
			refreshPage();
	}

	public synchronized void clear() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;

            // After recycling, the bitmap is dropped and garbage collection and finalization are
            // requested to free its memory promptly.
            System.gc();
            System.runFinalization();
            System.gc();
		}
	}

	public void applyZoom(float newZoom, int zoomFocusX, int zoomFocusY) {
		// Keeps the content point under the focus fixed on screen; for example, scroll 100, focus
		// 50 and scale 2 give content 75, and at scale 4 the new scroll is 300 - 50 = 250.
		if (Math.abs(_scale-basePixelScale*newZoom) > 0.0001f) {

            int xbase = _scrollX + zoomFocusX;
            int ybase = _scrollY + zoomFocusY;

            xbase = toContent(xbase);
            ybase = toContent(ybase);
            _scale = basePixelScale*newZoom;

            _scrollX = toScreen(xbase) - zoomFocusX;
            _scrollY = toScreen(ybase) - zoomFocusY;

            clampScroll();

            if (zoomListener != null)
    			zoomListener.onZoomChanged(this);

            refreshZoomState();
		}
	}

	public void animateZoom(float fromZoom, float newZoom, int zoomFocusX, int zoomFocusY) {
		// Only one animation runs at a time; starting a new one stops the previous one's pending
		// steps.
		if (zoomAnimator != null)
			zoomAnimator.cancel();

		zoomAnimator = new ZoomAnimator(fromZoom, newZoom, zoomFocusX, zoomFocusY);
		zoomAnimator.start();
	}

	/**
	 * Linearly interpolates zoom over 250 ms, reposting itself on the view every 10 ms. Zooming
	 * stays true until the last step, which clears it so that applyZoom's refresh can run.
	 */
	class ZoomAnimator implements Runnable {

		long startTime;
		float fromScale;
		float toScale;
		int focusX;
		int focusY;
		boolean _running;

		public ZoomAnimator(float from, float to, int x, int y) {
			fromScale = from;
			toScale = to;
			focusX = x;
			focusY = y;
		}

		public synchronized void cancel() {
			zooming = false;
			// A run already posted still executes but does nothing once _running is false.
			_running = false;
		}

		public synchronized void run() {
			if (_running) {
				long elapsedTime = System.currentTimeMillis() - startTime;
				if (elapsedTime >= 250) {
					zooming = false;
					applyZoom(toScale, focusX, focusY);
				} else {
					// For example, going from 0.5 to 1.0, 125 ms in gives 0.75.
					float animatedZoom = fromScale + (toScale - fromScale)*elapsedTime/250;
					applyZoom(animatedZoom, focusX, focusY);
					invalidate();
					postDelayed(this, 10);
				}
			}
		}

		public synchronized void start() {
			startTime = System.currentTimeMillis();
			zooming = true;
			_running = true;
			postDelayed(this, 10);
		}
	}

    protected synchronized void setBitmap(Bitmap bitmap, float bitmapScale) {
    	// Setting the same bitmap again does nothing; otherwise the old one is recycled before it
    	// is replaced.
    	if (bitmap != this.bitmap) {
    		clear();
    		this.bitmap = bitmap;
    		this.bitmapScale = bitmapScale;
            postInvalidate();
    	}
    }

	@Override
    public synchronized int getMaxScrollX() {
	    // Horizontal scroll is fixed when cropped, because onDraw positions the column itself.
	    if (bitmap != null && !isCropped()) {
            int max;
            max = toScreen(getContentWidth()) - getWidth();
            return max >= 0 ? max : 0;
	    }
        return 0;
    }

    @Override
    public synchronized int getMaxScrollY() {
    	if (bitmap != null) {
            int max;
            if (!isCropped()) {
                max = toScreen(getContentHeight()) - getHeight();
            } else {
                // When cropped, only the crop rectangle's height plus padding at both ends can be
                // scrolled.
                max = toScreen(cropBottom - cropTop) - getHeight() + edgePadding + edgePadding;
            }
            return (max >= 0) ? max : 0;
    	}
        return 0;
    }

    /**
     * Orders levels by scale so that Arrays.sort in recalcZoomLevels arranges them from smallest
     * to largest; the defaults act as a sentinel that sorts last.
     */
    static class ZoomLevel implements Comparable {
    	float _scale = 10000.0f;
    	int zoomIndex = 10000;

    	public int compareScale(ZoomLevel other) {
    		return (other instanceof ZoomLevel) ? Float.compare(_scale, other._scale) : -1;
    	}

    	public int compareTo(Object o) {
    		return compareScale((ZoomLevel) o);
    	}

    	public boolean equals(Object o) {
    		return o instanceof ZoomLevel && compareScale((ZoomLevel) o) == 0;
    	}
    }

	public BitmapPageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Every slot must exist before recalcZoomLevels writes into it.
		for (int i = 0; i < zoomLevels.length; i++)
			zoomLevels[i] = new ZoomLevel();

		pinchDetector = null;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
        gestureDetector.setOnDoubleTapListener(this);

        // Pinch zoom is enabled only on API level 5 and higher; otherwise pinchDetector stays null
        // and onTouchEvent skips it.
        if (isApiLevel5OrHigher()) {
        	pinchDetector = new ScaleGestureHelper();
        	pinchDetector.setListener(this);
        }

        TypedArray a = context.obtainStyledAttributes(new int[] {
				android.R.attr.colorBackground,
				android.R.attr.textColorPrimary
		});

        ColorStateList csl = a.getColorStateList(a.getIndex(0));
        // Falls back to a plain color, with a default, when the attribute is not a color state
        // list.
        int bgcolor = csl != null ? csl.getDefaultColor() : a.getColor(a.getIndex(0), 0xff000001);

        csl = a.getColorStateList(a.getIndex(1));
        placeholderTextColor = csl != null ? csl.getDefaultColor() : a.getColor(a.getIndex(1), 0xfffffffe);

        a.recycle();

        // darken a light background, lighten a dark one
        int r, g, b, max = 384;
        r = (bgcolor & 0xff0000) >> 16;
        g = (bgcolor & 0xff00) >> 8;
        b = (bgcolor & 0xff);
        // A channel sum above 384 counts as light and is scaled to four fifths; darker colors move
        // one fifth of the way toward 255. For example, white becomes 204 per channel and black
        // becomes 51.
        if (r+g+b > max) {
        	r = r*4/5;
        	g = g*4/5;
        	b = b*4/5;
        } else {
        	r = (255+r*4)/5;
        	g = (255+g*4)/5;
        	b = (255+b*4)/5;
        }
        setBackgroundColor(0xff000000 | (r << 16) | (g << 8) | (b));

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        // 100 percent zoom is two physical pixels per content unit per density unit. The
        // placeholder size is 14 dp scaled by the shorter screen side over 320; for example, a
        // density of 2 and 720 pixels give 28 * 720 / 320 = 63.
        basePixelScale = metrics.density*2;
        placeholderTextSize = (int)((14 * metrics.density)*Math.min(metrics.widthPixels, metrics.heightPixels)/320);

        setDrawingCacheEnabled(false);
	}
}
