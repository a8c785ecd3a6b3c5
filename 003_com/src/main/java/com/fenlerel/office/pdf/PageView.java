/*
 * Displays one document page at a time from a PageProvider and supports pan, pinch and double-tap
 * zoom, fling, D-pad scrolling and a horizontal slide to the neighbouring page. Two PageState
 * objects, currentPage and adjacentPage, carry a shared state counter that drives a request and
 * render cycle. goToPage or preloadAdjacentPage call requestPage, onPageAvailable records the page
 * size, renderAtScale or renderCurrentPage ask the provider to render the visible rectangle, and
 * onTileLoaded stores the returned tile for onDraw. Scale changes are posted to the handler so
 * that _scale is updated before the matching scroll, and onScrollChanged then re-renders at the
 * new scale.
 */
package com.fenlerel.office.pdf;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Scroller;

import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.RangedValue;
import com.fenlerel.office.ui.ScaleGestureHelper;
import com.fenlerel.office.ui.ScrollView;

public class PageView extends View {
	/**
	 * A rendered piece of a page: draw paints it at an offset for a scale, contains tells whether
	 * it covers a view rectangle, and recycle is called when a PageState replaces it.
	 */
	protected interface PageTile{
		public void recycle();
		void draw(Canvas canvas, float x, float y, float renderedScale);
		boolean contains(int left, int top, int right, int bottom);
	}
	/**
	 * Page source: requestPage makes a page current, after which the size getters and
	 * getCurrentPage describe it, and renderPage starts rendering a view rectangle at a scale and
	 * returns a rectangle this view keeps as the pending render area.
	 */
	protected interface PageProvider {
		int pages();
		float getPageWidth();
		float getPageHeight();
		void requestPage(int pageIndex);
		Rect renderPage(int viewLeft, int viewTop, int viewRight, int viewBottom, float scale);
		abstract int getCurrentPage();
	}

    public interface PageReadyListener {
		public void onPageReady();
	}

	public interface TapListener {
		public void onTap();
	}

	/**
	 * state is 0 before any request and 1 after one, and isLoaded treats anything above 1 as
	 * sized. 3 is set while a render is pending and 4 once the size is known with none
	 * outstanding. 2 marks a sized page that has been requested again.
	 */
	public class PageState{
		boolean isLoaded()
		{
			return state > 1;
		}
		int pageIndex;
		PageTile tile = null;
		/**
		 * Recycles the previous tile before taking the new one; passing null just releases the old
		 * tile.
		 */
		void setTile(PageTile tile)
		{
			if (this.tile != null)
				this.tile.recycle();
			this.tile = tile;
		}
		int state = 0;
		/**
		 * Area of the pending render, or null when none is pending; with renderedScale it lets the
		 * render methods skip a request that is already on its way.
		 */
		Rect renderedRect = null;
		float renderedScale;
		float height;
		float width;
	}

	// 0 = custom scale, 1 = fit width, 2 = fit page
	protected int fitMode = 2;
	private TapListener tapListener;
	/**
	 * Page units to screen pixels: a page 500 wide at scale 2 spans 1000 pixels.
	 */
	float _scale = 1f;
	int textColor;
	float textSize;
	/**
	 * goToPage swaps these two objects rather than copying them, so a preloaded neighbour keeps
	 * its size and tile when it becomes current.
	 */
	PageState currentPage = new PageState();
	PageState adjacentPage = new PageState();
	PageProvider pageProvider = null;
	PageReadyListener pageReadyListener;
	protected ScaleGestureHelper scaleHelper= null;

	boolean scrollingEnabled = true;
	Handler _handler = new Handler();
	/**
	 * Horizontal pixel shift of the current page during a slide; positive reveals the previous
	 * page on the left, negative the next page on the right, 0 means at rest.
	 */
	int slideOffset = 0;
	RangedValue rangedValue;
	/**
	 * When set, the pinch listener and double tap do nothing.
	 */
	private boolean interactionLocked;
	ZoomAnimator zoomAnimator = new ZoomAnimator();

	protected ZoomListener zoomListener = null;
	public interface ZoomListener{
		public void onViewportChanged(PageView pageView);
		public void onZoomStart(PageView pageView);
		public void onZoomEnd(PageView pageView);
	};

	/**
	 * Steps the scale by 0.3 every 42 ms. From 1.0 toward 2.0 it applies 1.3, 1.6 and 1.9, then
	 * the remaining 0.1 is under 0.3, so it applies 2.0 exactly and stops.
	 */
	class ZoomAnimator implements Runnable
	{
		float targetScale;
		public void animateTo(float targetScale)
		{
			this.targetScale = targetScale;
			// isIdle turns false at once, which holds back renderAtScale and renderCurrentPage
			// until the animation ends.
			animating = true;
			post(this);
		}

		boolean animating = false;
		public boolean isIdle()
		{
			return !animating;
		}

		public void run() {
			if (currentPage.tile == null)
				return;
			float currentScale = getScale();

			if (Math.abs(targetScale - currentScale) < 0.3f)
			{
				// Cleared before the last applyScale so the render gate is open when the posted
				// zoom scrolls the view and onScrollChanged renders.
				animating = false;
				applyScale(targetScale);
				onScaleChanged(targetScale);
			}
			else
			{
				float scale = currentScale < targetScale ? currentScale + 0.3f : currentScale - 0.3f;
				applyScale(scale);
				postDelayed(this, 42);
			}
		}
		public void stop()
		{
			animating = false;
			// Resetting targetScale and removing the callback leaves the view at whatever step it
			// reached.
			targetScale = getScale();
			removeCallbacks(this);
		}
	}

	/**
	 * Any scale at or below the fit-page scale snaps to it with fit mode 2; a larger one switches
	 * to custom mode 0 and drops the neighbour's tile, since sliding between pages only happens at
	 * fit scale. The result is then capped at getMaxScale.
	 */
	private void applyScale(float scale)
	{
		if (currentPage.isLoaded() && scale <= getFitScale(currentPage))
		{
			scale = getFitScale(currentPage);
			fitMode = 2;
		}

		else
		{
			fitMode = 0;
			adjacentPage.setTile(null);
		}

		final float clamped = scale > getMaxScale() ? getMaxScale() : scale;
		// Read now, before the posted work changes _scale, so zoomTo can keep the view centre
		// fixed while going from oldScale to clamped.
		final float oldScale = getScale();
		// zoomTo runs before _scale is assigned, but it posts its scroll again, so by the time
		// onScrollChanged re-renders, _scale already holds the new value.
		_handler.post(new Runnable()
		{
			public void run() {
				zoomTo(clamped, oldScale, getWidth() / 2f, getHeight() / 2f);
				_scale = clamped;
				onScaleChanged(clamped);
			}
		});
	}

    /**
     * Reads the theme's primary text colour and an 18 sp text size for the loading message. On API
     * level 5 and up it wires pinch zooming through ScaleGestureHelper; below that scaleHelper
     * stays null.
     */
    public PageView(Context context, AttributeSet attrs)
    {
		super(context, attrs);
		final TypedArray appearance = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		final ColorStateList textColors = appearance.getColorStateList(appearance.getIndex(0));	
		// A colour state list yields its default colour; otherwise the attribute is read as a
		// plain colour with a fallback.
		if (textColors != null)
			textColor = textColors.getDefaultColor();		
		else
			textColor = appearance.getColor(appearance.getIndex(0), 0xFFFFFFFE);				
	    appearance.recycle();
	    
	    WindowManager wm = (WindowManager)(context.getSystemService(Context.WINDOW_SERVICE));
	    DisplayMetrics metrics = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(metrics);
	    textSize = metrics.scaledDensity * 18;	    
	    
	    if (ScrollView.isApiLevel5OrHigher()) {
	    	scaleHelper = new ScaleGestureHelper();
	    	ScaleGestureHelper.ScaleListener listener = new ScaleGestureHelper.ScaleListener() {
				// Scale when the pinch began; the helper's getScale is used as a factor on it.
				// focusX and focusY hold the last focus point so each step can pan by how far it
				// moved.
				float pinchStartScale;
				float focusX = 0f;
				float focusY = 0f;
				@Override
				public void onScaleChanged(ScaleGestureHelper sender) {
					if (interactionLocked)
						return;
					
                    float oldScale = getScale();
                    // A pinch that began at 1.5 with a factor of 2 gives 3.0, before snapping to
                    // the fit scale or capping at the maximum.
                    _scale = pinchStartScale * sender.getScale();
                            
                    fitMode = 0;
                    if (_scale <= getFitScale(currentPage)) {
                        _scale = getFitScale(currentPage);
                        fitMode = 2;
                    }
                    else
						adjacentPage.setTile(null);
					if (_scale > getMaxScale())
						_scale = getMaxScale();
                    // Pans for the focus movement first; that call also stores the new focus
                    // point, which zoomTo then uses as its pivot.
                    onScaleUnchanged(sender);
					zoomTo(getScale(), oldScale, focusX, focusY);
				}

				@Override
				public void onScaleUnchanged(ScaleGestureHelper sender) {
					if (interactionLocked)
						return;
					
                    // Moving the fingers right by 30 pixels lowers scrollX by 30 so the content
                    // follows them.
                    float scrollX = getScrollX() + focusX - sender.getFocusX();
                    // If the view isn't as wide as our scale output
                    if (getScaledWidth(getScale()) <= getWidth())
                    	scrollX = getCenterOffsetX(getScale());
					else if (scrollX < getMinScrollX())
						scrollX = getMinScrollX(); 
					else if (scrollX > getScaledWidth(getScale()) - getWidth())
						scrollX = getScaledWidth(getScale()) - getWidth();
					
					float scrollY = getScrollY() + focusY - sender.getFocusY();
					// If the view isn't as tall as our scale output
                    if (getScaledHeight(getScale()) <= getHeight())
						scrollY = getCenterOffsetY(getScale());
					else if (scrollY < getMinScrollY())
						scrollY = getMinScrollY(); 
					else if (scrollY > getScaledHeight(getScale()) - getHeight())
						scrollY = getScaledHeight(getScale()) - getHeight();
					scrollTo((int)(scrollX), (int)(scrollY));
					focusX = sender.getFocusX();
                    focusY = sender.getFocusY();
				}

				@Override
				public void onScaleEnded(ScaleGestureHelper sender) {
 					// Equal old and new scale makes zoomTo only re-centre or clamp the scroll, and
 					// when nothing moves it renders at the final scale directly.
 					PageView.this.zoomTo(getScale(), getScale(), sender.getFocusPoint().x, sender.getFocusPoint().y);
 					if (zoomListener != null)
 						zoomListener.onZoomEnd(PageView.this);
 					PageView.this.onScaleChanged(getScale());
				}

				@Override
				public void onScaleBegun(ScaleGestureHelper sender) {
					if (interactionLocked)
						return;
					
					pinchStartScale = getScale();
					if (zoomListener != null)
						zoomListener.onZoomStart(PageView.this);
					focusX = sender.getFocusPoint().x;
					focusY = sender.getFocusPoint().y;
				}
	    	};
	    								
	    	scaleHelper.setListener(listener);
	    }	    
	}

	/**
	 * Hook for subclasses, called with the final scale after applyScale's posted zoom, at the end
	 * of a pinch and when the zoom animator finishes.
	 */
	protected void onScaleChanged(float newScale)
	{
	}
	
	protected float getScaledWidth(float scale) {
		return (currentPage.width * scale);
	}

	protected float getScaledHeight(float scale) {
		return (currentPage.height * scale);
	}


	/**
	 * Negative scroll that centres a narrower page: a 1000 pixel view showing a 400 pixel wide
	 * page gives -300, leaving 300 pixels on each side.
	 */
	protected float getCenterOffsetX(float scale) {		
		return -(getWidth() - currentPage.width * scale) / 2;
	}

	protected float getCenterOffsetY(float scale) {		
		return -(getHeight() - currentPage.height * scale) / 2;
	}

	/**
	 * Multiplies by 5/4 in double precision, so 2.0 becomes 2.5; applyScale caps the result.
	 */
	public void zoomIn()
	{
		setScale((float)((double)_scale * 5 / 4));
	}
	
	
	/**
	 * 4/5 undoes one zoomIn step, so 2.5 becomes 2.0; anything at or below the fit scale snaps to
	 * it.
	 */
	public void zoomOut()
	{
		setScale((float)((double)_scale * 4 / 5));
	}
	
	/**
	 * Range checks are left to goToPage, which returns false past either end.
	 */
	public boolean goToNextPage()
	{
		return goToPage(currentPage.pageIndex + 1);
	}
	
	public boolean goToPreviousPage() {
		return goToPage(currentPage.pageIndex - 1);			
	}
	
	protected int getPageOffset() {
		return slideOffset;
	}
	
	/**
	 * Matches the provider's current page to currentPage or adjacentPage and records its size; a
	 * page matching neither is ignored. For the current page it marks it ready, notifies the
	 * listener and posts scrollToPage, which applies the fit mode and starts rendering.
	 */
	protected void onPageAvailable() {
        if (rangedValue != null)
        	rangedValue.notifyEnd();
        
		if (pageProvider.getCurrentPage() == currentPage.pageIndex)
		{
			currentPage.height = pageProvider.getPageHeight();
			currentPage.width = pageProvider.getPageWidth();
			currentPage.state = 4;						
			if (pageReadyListener != null)
				pageReadyListener.onPageReady();
			post(new Runnable() {						
				public void run() {
					scrollToPage(true, false);
				}});
			postInvalidate();
		}
		else if (pageProvider.getCurrentPage() == adjacentPage.pageIndex)
		{
			adjacentPage.height = pageProvider.getPageHeight();
			adjacentPage.width = pageProvider.getPageWidth();
			adjacentPage.state = 4;			
			postInvalidate();
			// The neighbour is rendered only while the current page has no render pending, at its
			// own fit-page scale.
			if (currentPage.state == 4)				
			{
				float scale = getFitScale(adjacentPage);
				// A 500 by 800 page in a 1000 by 1200 view has fit scale min(996/500, 1200/800) =
				// 1.5, so the request is 750 by 1200.
				int viewWidth = (int)(adjacentPage.width * scale + 0.5);
				int viewHeight = (int)(adjacentPage.height * scale + 0.5);
				adjacentPage.state = 3;
				this.pageProvider.renderPage(0, 0, viewWidth, viewHeight, scale);
			}
		}
	}
	
	public float getScale() {
		return this._scale;
	}

	/**
	 * Ten times the scale that fits the whole page, using the full view width: a 1000 by 1600 view
	 * and a 500 by 1000 page give min(2, 1.6) * 10 = 16.
	 */
	float getMaxScale() {
		float minScale = Math.min(getWidth() / currentPage.width,
				getHeight() / currentPage.height);
		return minScale * 10f;
	}

	protected void disableScrolling() {
		this.scrollingEnabled = false;		
	}

	protected void enableScrolling() {
		this.scrollingEnabled  = true;
	}

	public void zoomToFit() {
		if (currentPage.isLoaded())
			setScale(getFitScale(currentPage));
		// Assigned even when nothing is loaded yet, so scrollToPage applies the fit once the page
		// arrives.
		fitMode = 2;
	}

	public void zoomToFitWidth() {
		if (currentPage.isLoaded())
			setScale(getFitWidthScale(currentPage));
		// Assigned after setScale, because applyScale sets fitMode to 0 for any scale above the
		// fit-page scale.
		fitMode = 1;
	}

	/**
	 * Advances the neighbour one step, only while the current page is at state 4. An unrequested
	 * neighbour is requested; a sized one with no tile or pending render is requested again when
	 * the provider holds another page, or otherwise rendered at its fit scale.
	 */
	void preloadAdjacentPage() {
		if (currentPage.state == 4 ) {
			if (adjacentPage.state == 0) {
				adjacentPage.state = 1;
				pageProvider.requestPage(adjacentPage.pageIndex);
			}
			else if (adjacentPage.state == 4 && adjacentPage.renderedRect == null  && adjacentPage.tile == null)
			{
				if (adjacentPage.pageIndex != pageProvider.getCurrentPage())
				{
					adjacentPage.state = 1;
					pageProvider.requestPage(adjacentPage.pageIndex);
				}
				else
				{
					float scale = getFitScale(adjacentPage);
					int viewWidth = (int)(adjacentPage.width * scale + 0.5);
					int viewHeight = (int)(adjacentPage.height * scale + 0.5);
					adjacentPage.state = 3;
					adjacentPage.renderedRect = this.pageProvider.renderPage(0, 0, viewWidth, viewHeight, scale);
					// A state other than 3 after the call means something such as onTileLoaded
					// already moved it on during the call, so the returned rectangle is not kept
					// as pending.
					if (adjacentPage.state != 3)
						adjacentPage.renderedRect = null;
				}
			}
		}
	}

	protected int getMinScrollX() {
		return 0;
	}

	protected int getMinScrollY() {
		return 0;
	}

	/**
	 * Negative when the page is narrower than the view.
	 */
	protected int getMaxScrollX() {
		return getMinScrollX() + computeHorizontalScrollRange() - computeHorizontalScrollExtent();
	}

	protected int getMaxScrollY() {
		return getMinScrollY() + computeVerticalScrollRange() - computeVerticalScrollExtent();
	}

	public final GestureDetector.SimpleOnGestureListener getGestureListener() {
		return gestureListener;
	}

	final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,	float distanceY) 
		{
			// Nothing to scroll before the current page has a size.
			if (!currentPage.isLoaded())
				return false;
			boolean handled = true;
			// At or below the fit scale a drag slides pages instead of panning. distanceX is the
			// finger's travel reversed, so dragging right by 30 pixels from rest gives offset 30
			// and picks the previous page.
			if (scrollingEnabled
					&& getScale() <= getFitScale(currentPage))
			{
				scroller.forceFinished(true);
				int offset = slideOffset - (int)distanceX;
				int oldPage = currentPage.pageIndex;
				int newPage = offset > 0 ? oldPage - 1 : oldPage + 1;
				// No neighbour exists before the first page or after the last, so the drag is not
				// taken.
				if (newPage == -1)
					return false;
				if (newPage == pageProvider.pages())
					return false;
				// Reversing direction mid-drag points the neighbour at the other page and discards
				// what was loaded for it.
				if (adjacentPage.pageIndex != newPage)
				{
					adjacentPage.pageIndex = newPage;
					adjacentPage.state = 0;
					adjacentPage.setTile(null);
					adjacentPage.renderedRect = null;
				}
				
				preloadAdjacentPage();					

				slideOffset = offset;
				postInvalidate();
				return true;
			}
			else
			{
				// Each axis moves only when the page overflows the view on it, and stays between
				// the minimum and maximum scroll.
				int newScrollX = computeHorizontalScrollOffset();
				
				if (computeHorizontalScrollRange() - computeHorizontalScrollExtent() > 0) {
					newScrollX = computeHorizontalScrollOffset() + (int) distanceX;
					if (newScrollX < getMinScrollX())
						newScrollX = getMinScrollX();
					else if (newScrollX > getMaxScrollX())
						newScrollX = getMaxScrollX();
				} 
				int newScrollY = computeVerticalScrollOffset();
				if (computeVerticalScrollRange() - computeVerticalScrollExtent() > 0) {
					newScrollY = computeVerticalScrollOffset()
							+ (int) distanceY;
					if (newScrollY < getMinScrollY())
						newScrollY = getMinScrollY();
					else if (newScrollY > getMaxScrollY())
						newScrollY = getMaxScrollY();
				}		
				scrollTo(newScrollX, newScrollY);
			}
			return handled;
		}
		@Override
		public void onLongPress(MotionEvent e) {
			PageView.this.onLongPress(e);
			}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return PageView.this.onSingleTapConfirmed(e);
		}

		// Stops the shared scroller on touch unless fitMode is 2, so in fit-page mode a running
		// slide finishes. Returning true lets onGestureTouch report the down event as handled.
		public boolean onDown(MotionEvent e) {
			if (fitMode != 2)
					scroller.forceFinished(true);
			
			return true;
		}

		public boolean onDoubleTap(MotionEvent e) {
			if (!currentPage.isLoaded())
				return false;

			if (interactionLocked)
				return false;
			
			// From the fit scale it targets twice that, raised to the full-width scale when
			// larger; from any other scale it returns to fit. A 1000 by 1000 view and a 250 by
			// 1000 page have fit 1.0, and 2.0 is below 1000/250 = 4, so the target is 4.
			float fitScale = getFitScale(currentPage);
			float scale = fitScale;

			if (getScale() == fitScale)
            {
				scale = 2 * fitScale;
                if (scale < getWidth() / currentPage.width)
                {
                	fitMode = 1;
                    scale = getWidth() / currentPage.width;
                }
            }
			else
               fitMode = 2;
            
			zoomAnimator.animateTo(scale);
			return true;
		}

		// When the page cannot scroll along the fling, a mostly horizontal fling turns the page,
		// with negative velocity going to the next one. Otherwise the scroller flings and a
		// runnable applies its position every 42 ms until it finishes or the page is unloaded.
		public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX,
				final float velocityY) {
			if (!scrollingEnabled)
				return false;
			int maxX = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
			int minX = 0;
			// When the offset already exceeds the maximum, as with a narrow page centred at -300
			// while maxX is -600, the minimum is raised to the current offset.
			if (maxX < computeHorizontalScrollOffset())
				minX = computeHorizontalScrollOffset();

			int maxY = computeVerticalScrollRange() - computeVerticalScrollExtent();
			int minY = 0;
			if (maxY < computeVerticalScrollOffset())
				minY = computeVerticalScrollOffset();

			if(isAtEdge(maxX, maxY, velocityX, velocityY))
			{
				if (Math.abs(velocityX) < Math.abs(velocityY))
				{
					return false;
				}
				else if (velocityX < 0)
					return goToNextPage();
				else if (velocityX > 0)
					return goToPreviousPage();
				else
				{
					return false;
				}

			}
				
			scroller.fling(computeHorizontalScrollOffset(), computeVerticalScrollOffset(),
					(int) -velocityX, (int) -velocityY, minX, maxX, minY, maxY);

			Runnable run = new Runnable() {
				public void run() {
					if (currentPage.isLoaded() && scroller.computeScrollOffset()) {
						int newX = scroller.getCurrX();
						int newY = scroller.getCurrY();
						scrollTo(newX, newY);
						postDelayed(this, 42);
					}
				}
			};
			post(run);
			return true;
		}}; 
	
	
	/**
	 * True when neither axis can scroll, or when one cannot and the fling has no speed along the
	 * other; maxX 0, maxY 500 and velocityY 0 count as an edge.
	 */
	protected boolean isAtEdge(int maxX, int maxY, float velocityX, float velocityY) {
		return (maxX <= 0 || velocityX == 0) && maxY <= 0 ||
			(maxY <= 0 || velocityY == 0) && maxX <= 0;
	}

	/**
	 * Clamps a requested scroll to the page, centres an axis whose maximum is negative, and calls
	 * scrollTo only when the position changes.
	 */
	public void clampScroll(int newScrollX, int newScrollY)
	{
		int minX = getMinScrollX();
		int maxX = computeHorizontalScrollRange()
				- computeHorizontalScrollExtent();
		if (maxX < computeHorizontalScrollOffset())
			minX = computeHorizontalScrollOffset();
		int minY = getMinScrollY();
		int maxY = computeVerticalScrollRange()
				- computeVerticalScrollExtent();
		if (maxY < computeVerticalScrollOffset())
			minY = computeVerticalScrollOffset();
		if (newScrollX < minX)
			newScrollX = minX;
		if (maxX < 0)
			newScrollX = (int)getCenterOffsetX(_scale); // if we need to center smaller pages
		else if (newScrollX > maxX)
			newScrollX = maxX;
		if (newScrollY < minY)
			newScrollY = minY;
		if (maxY < 0)
			newScrollY = (int)getCenterOffsetY(_scale); // if we need to center smaller pages
		else if (newScrollY > maxY)
			newScrollY = maxY;
		
		
		if (getScrollX() != newScrollX || getScrollY() != newScrollY)
			scrollTo(newScrollX, newScrollY);		
	}

	/**
	 * Field initialisers run after View's constructor, so getContext() is already set. The
	 * scroller is shared by flings and slide animations.
	 */
	final GestureDetector gestureDetector = new GestureDetector(getContext(), gestureListener);
	protected final Scroller scroller = new Scroller(getContext());
	
	/**
	 * Smaller of the fit-width and fit-height scales, so the whole page is visible.
	 */
	protected float getFitScale(PageState page) {
		float fitWidthScale = getFitWidthScale(page);
		float fitHeightScale = (float)getHeight() / page.height;
		return (fitHeightScale < fitWidthScale) ? fitHeightScale : fitWidthScale;
	}

	/**
	 * Keeps the pivot over the same page point while going from oldScale to scale. With scrollX
	 * 100, pivot 200, old 1 and new 2, newX = 300 * 2 - 200 = 400. An axis that fits the view is
	 * centred instead, and the result is clamped.
	 */
	protected void zoomTo(float scale, float oldScale,
			float pivotX, float pivotY) {
		
		float newX = 0;
		
		// If the view isn't as wide as our scale output		
		if (getScaledWidth(scale) <= getWidth()) {			
			newX = getCenterOffsetX(scale);
		}
		else
		{
			newX = (getScrollX() + pivotX) * scale / oldScale - pivotX;
			
			if (newX < getMinScrollX())
				newX = getMinScrollX();
			else if (newX > getScaledWidth(scale) - getWidth())
				newX = getScaledWidth(scale) - getWidth();		
		}

		// If the view isn't as tall as our scale output								
		float newY = 0;		
		if (getScaledHeight(scale) <= getHeight()) {
			newY = getCenterOffsetY(scale);
		}
		else
		{
			newY = (getScrollY() + pivotY) * scale / oldScale - pivotY;			

			if (newY < getMinScrollY())
				newY = getMinScrollY();
			else if (newY > getScaledHeight(scale) - getHeight())
				newY = getScaledHeight(scale) - getHeight();
		}
		
		final int targetX = (int)(newX + .5);
		final int targetY = (int)(newY + .5);
		// An unchanged scroll fires no onScrollChanged, so rendering starts here; otherwise the
		// posted scrollTo triggers it.
		if (getScrollX() == targetX && getScrollY() == targetY)
			renderAtScale(scale);
		else
			_handler.post(new Runnable() {
				public void run() {
					scrollTo(targetX, targetY);
				}
			});
		if (zoomListener != null)
			zoomListener.onViewportChanged(this);
	}
    
    /**
     * White page and grid are drawn under the tile, so areas without a tile show the grid on a
     * blank page.
     */
    protected void drawPageBackground(Canvas canvas, PageState page, float scale,
			int offsetX, int offsetY) {
		Paint pagePaint = new Paint();
		pagePaint.setColor(Color.WHITE);
        Rect screenRect = new Rect(offsetX, offsetY, offsetX + (int)(page.width * scale + .5), offsetY + (int)(page.height * scale + .5));
        canvas.drawRect(screenRect, pagePaint);
        drawGrid(canvas, screenRect);
	}

	/**
	 * Locking snaps to the fit-page scale about the view centre; unlocking only clears the flag.
	 */
	public void setInteractionLocked(boolean locked)
	{
		if (locked)
		{
			fitMode = 2;
			float originalScale = _scale;
			_scale = getFitScale(currentPage);						
			zoomTo(_scale, originalScale, getWidth() / 2f, getHeight() / 2f );
		}
		interactionLocked = locked;
	}

	public boolean canZoomIn() {
		return currentPage.isLoaded() && _scale < getMaxScale();
	}

	public boolean canZoomOut() {
		return currentPage.isLoaded() && _scale > getFitScale(currentPage);
	}
	
	/**
	 * Before the page is sized the View defaults apply; after, the range is the scaled page width
	 * rounded to pixels, which the scroll limits and onFling rely on.
	 */
	@Override
	protected int computeHorizontalScrollRange() {
		if (!currentPage.isLoaded())
			return super.computeHorizontalScrollRange();
		return (int)(getScaledWidth(_scale) + .5);
	}
	
	@Override
	protected int computeVerticalScrollRange() {
		if (!currentPage.isLoaded())
			return super.computeVerticalScrollRange();
		return (int)(getScaledHeight(_scale) + .5);
	}
    /**
     * Pinch input is ignored during a slide and when no ScaleGestureHelper exists.
     */
    public boolean onScaleTouch(MotionEvent event) {

		if (slideOffset == 0 && scaleHelper != null)
		{
			if (scaleHelper.onTouchEvent(event))
			{
				return true;				
			}
		}
		return false;
	}

	static final int TILE_SIZE = 16;
	/**
	 * drawLines takes four floats per line. leftToRight, from the height, counts horizontal lines:
	 * a 100 by 50 rectangle gets three across at 16, 32 and 48 and six down at 16 to 96, 36 floats
	 * in all.
	 */
	protected void drawGrid(Canvas canvas, Rect pageRect) {
		int leftToRight = (pageRect.height() - 1) / TILE_SIZE;
		int topToBottom = (pageRect.width() - 1) / TILE_SIZE;
		int gridLines = (leftToRight + topToBottom) * 4;
		if (gridLines > 0)
		{			
			float[] grid = new float[gridLines];
			int gridIndex = 0;
			for (int i = pageRect.top + TILE_SIZE; i < pageRect.bottom; i += TILE_SIZE)
			{
				grid[gridIndex++] = pageRect.left;
				grid[gridIndex++] = i;
				grid[gridIndex++] = pageRect.right;
				grid[gridIndex++] = i;
			}
			for (int i = pageRect.left + TILE_SIZE; i < pageRect.right; i += TILE_SIZE)
			{
				grid[gridIndex++] = i;
				grid[gridIndex++] = pageRect.top;
				grid[gridIndex++] = i;
				grid[gridIndex++] = pageRect.bottom;
			}
			Paint gridPaint = new Paint();
			gridPaint.setColor(0xffcccccc);
			canvas.drawLines(grid, gridPaint);
		}
	}
    /**
     * Reapplies the fit mode unless keepScale is set or the mode is custom above fit; in those
     * cases it keeps the scale and fixes the scroll, starting from the origin when resetScroll is
     * set. Nothing happens before the page is sized and the view laid out.
     */
    protected void scrollToPage(boolean resetScroll, boolean keepScale)
    {
    	if (!currentPage.isLoaded())
    		return;

    	int viewWidth = getWidth();
    	int viewHeight = getHeight();
    	if (viewWidth <= 0 || viewHeight <= 0)
    		return;
    	
    	if (!keepScale && fitMode == 2)
    		zoomToFit();
    	else if (!keepScale && fitMode == 1)
    		zoomToFitWidth();
    	else if (!keepScale && _scale <= getFitScale(currentPage))
    		zoomToFit();
    	
    	else
    	{
			int top = resetScroll ? 0 : getScrollY();
			int left = resetScroll ? 0 : getScrollX();
			int pageHeight = (int)(_scale * currentPage.height + 0.5);
			if (pageHeight < getHeight())
				top = - (getHeight() - pageHeight) / 2;
			else if (top + getHeight() > pageHeight)
				top = pageHeight - getHeight();
			else if (top < 0)
				top = 0;

			int pageWidth = (int)(_scale * currentPage.width + 0.5);
			if (pageWidth < getWidth())
				left = -(getWidth() - pageWidth) / 2;
			else if (left + getWidth() > pageWidth)
				left = pageWidth - getWidth();
			else if (left < 0)
				left = 0;
			// A changed position is posted and re-renders through onScrollChanged; an unchanged
			// one renders here.
			if (getScrollX() != left || getScrollY() != top)
			{
				final int targetX = left;
		    	final int targetY = top;
				_handler.post(new Runnable() {
					public void run() {
						scrollTo(targetX, targetY);					
					}
				});
			}			
			else
				renderAtScale(_scale);
    	}
    }

	public boolean onGestureTouch(MotionEvent event) {
		if (gestureDetector.onTouchEvent(event)) 
		{
			return true;
		}		
		return false;
	}

	/**
	 * On lift or cancel mid-slide the page slides back: the scroller runs slideOffset to 0 over
	 * 1000 ms, polled every 42 ms, and releases the neighbour's tile at the end.
	 */
	public void onPanRelease(MotionEvent event) {		
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			if (slideOffset != 0)
			{	
				scroller.startScroll(slideOffset, 0, -slideOffset, 0, 1000);
				post(new Runnable(){
					public void run() {
						if (pageProvider == null) return;
						if (scroller.computeScrollOffset()) {
							slideOffset = scroller.getCurrX();
							postInvalidate();
							postDelayed(this, 42);
						}
						else
							adjacentPage.setTile(null);
					}});
			}
		}
	}

	/**
	 * Refuses while scrolling is disabled, without a provider, out of range, or when the page is
	 * already current at state 4. In a fit mode the old page becomes the neighbour and the view
	 * slides to the new one; the new page is then requested, or reported available at once if the
	 * provider already holds it.
	 */
	public boolean goToPage(int pageIndex) {
		if (!scrollingEnabled)
			return false;
		if (pageProvider == null)
			return false;
		if (pageIndex < 0 || pageIndex >= pageProvider.pages())
			return false;
		if (currentPage.pageIndex == pageIndex && currentPage.state == 4)
			return false;
		
		zoomAnimator.stop();
		
		if ( (fitMode == 2 || fitMode == 1) 
				&& currentPage != null && currentPage.state != 0 && currentPage.pageIndex != pageIndex)
		{
			// Going forward in a 1000 pixel view sets slideOffset to 1000, so the new page starts
			// at the right and slides to 0 while onDraw shows the old one on its left.
			if (pageIndex > currentPage.pageIndex) 
				slideOffset += getWidth();
			else
				slideOffset -= getWidth();
			// Swapping keeps whatever onScroll already loaded into adjacentPage for the target
			// page.
			PageState tempPage = adjacentPage;
			adjacentPage = currentPage;
			adjacentPage.renderedRect = null;
			// The old page's pending render is dropped: a loaded page falls back to 4, an unloaded
			// one to 0.
			if (adjacentPage.state > 1)
				adjacentPage.state = 4;
			else
				adjacentPage.state = 0;
			currentPage = tempPage;

			scroller.startScroll(slideOffset, 0, -slideOffset, 0, 1000);
			post(new Runnable(){
				public void run() {
					if (pageProvider == null) return;
					if (scroller.computeScrollOffset()) {
						slideOffset = scroller.getCurrX();
						postDelayed(this, 42);
					}
					else
					{	
						// Set to 0 explicitly, and invalidate runs on every step, so the last
						// frame shows the page at rest.
						slideOffset = 0;
						adjacentPage.setTile(null);
					}
					invalidate();
				}});
		}
		else	
			slideOffset = 0;		
		
		// Cleared so the next render request for this page is not skipped as already pending.
		currentPage.renderedRect = null;
		if (currentPage.pageIndex != pageIndex) {
			currentPage.pageIndex = pageIndex;
			currentPage.state = 1;
			currentPage.setTile(null);
		}
		else if (currentPage.isLoaded())
		{
			// With the provider still on this page nothing needs requesting; otherwise state 2
			// marks it to be fetched again.
			if (pageProvider.getCurrentPage() == currentPage.pageIndex)
			{
				onPageAvailable();
				return true;
			}
			else
				currentPage.state = 2;
		}
		else
			currentPage.state = 1;		
			
		pageProvider.requestPage(pageIndex);
		postInvalidate();
		return true;
	}
	
	public void setLoadingMessage(int resId)
	{
		loadingMessageResource = resId;
		postInvalidate();
	}
	private int loadingMessageResource = AppStrings.loadingMessage;
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// During a slide the neighbour is drawn first at the scale its fit mode gives, centred
		// vertically against the current page; then the current page at slideOffset, or a loading
		// message before it is loaded.
		super.onDraw(canvas);

		if (adjacentPage.isLoaded() && slideOffset != 0)
		{
			float scale = _scale;
			if (fitMode == 2)
				scale = getFitScale(adjacentPage);
			else if (fitMode == 1)
				scale = getFitWidthScale(adjacentPage);

			int adjacentWidth = (int)(adjacentPage.width * scale + .5);
			int currentWidth = adjacentWidth;
			float y = 0;
			if (currentPage.isLoaded())				
			{
				currentWidth = (int)(_scale * currentPage.width + .5);
				y = (_scale * currentPage.height - adjacentPage.height * scale) / 2;
			}
			
			// Gap between the two pages: a 1000 pixel view with two 800 pixel pages gives 200, so
			// at slideOffset -300 the next page starts at -300 + 800 + 200 = 700.
			int offset = (getWidth() - (currentWidth + adjacentWidth) / 2);
			int animOffset = slideOffset;
			if (animOffset < 0 )
				animOffset += currentWidth + offset;
			else
				animOffset -= adjacentWidth + offset;
			drawPage(canvas, adjacentPage, scale, animOffset, (int)y);
		}
		
		if (currentPage.isLoaded()) {
			
			drawPage(canvas, currentPage, _scale, slideOffset, 0);
		} else if (currentPage.state != 4) {
			// Resetting the matrix places the message in view coordinates regardless of scroll,
			// shifted only by slideOffset.
			canvas.setMatrix(new Matrix());
			Paint textPaint = new Paint();
			textPaint.setColor(textColor);
			textPaint.setTextSize(textSize);
			textPaint.setAntiAlias(true);
			String loading = getContext().getString(loadingMessageResource);
			float messageWidth = textPaint.measureText(loading);
			// Keeps the text within 80% of the view width, and the shrunk textSize stays in the
			// field for later draws; a 1000 pixel message in a 1000 pixel view scales textSize by
			// 0.8.
			if (messageWidth > (double)getWidth() * .8) {
				// shrink the textSize, to fit on screen
				textSize *= (double)getWidth() * .8 / messageWidth;
				textPaint.setTextSize(textSize);
				// and recalc width
				messageWidth = textPaint.measureText(loading);
			}
			float xPosition = slideOffset + (getWidth() - messageWidth) / 2;

			canvas.drawText(loading, xPosition, getHeight() / 2, textPaint);
		}
	}

	protected void drawPage(Canvas canvas, PageState page, float scale,
			int offsetX, int offsetY) {
		drawPageBackground(canvas, page, scale, offsetX, offsetY);
		if (page.tile != null)
			page.tile.draw(canvas, offsetX, offsetY, scale);
	}
	
	/**
	 * Adopts the provider's current page as currentPage at state 4, or leaves state 0 when there
	 * is no provider or no page. Without a laid-out size it stops before scrolling; onSizeChanged
	 * does that later.
	 */
	public synchronized void setPageProvider(PageProvider pageProvider) {
		this.pageProvider = pageProvider;
		currentPage.state = 0;
		if (pageProvider != null && pageProvider.pages() > 0) {
			currentPage.state = 4;
			currentPage.height = pageProvider.getPageHeight();
			currentPage.width = pageProvider.getPageWidth();
			currentPage.pageIndex = pageProvider.getCurrentPage();
			if (getWidth() <= 0 || getHeight() <= 0)
				return;
			scrollToPage(true, false);				
		}
		postInvalidate();
	}
	
	public void setTapListener(TapListener tapListener) {
		this.tapListener = tapListener;
	}
	
	public synchronized void setPageReadyListener(PageReadyListener pageReadyListener) {
		this.pageReadyListener = pageReadyListener;
	}

	public synchronized void setRangedValue(RangedValue rangedValue) {
		this.rangedValue = rangedValue;
	}

	public void setZoomListener(ZoomListener listener)
	{
		zoomListener = listener;
	}

	/**
	 * Returns false even after notifying the listener, so the tap is not reported as consumed.
	 */
	protected boolean onSingleTapConfirmed(MotionEvent e)
	{
		if (tapListener != null)
			tapListener.onTap();
		return false;
		
	}
	
	/**
	 * D-pad keys pan 20 pixels times one more than the repeat count, so a repeat count of 3 moves
	 * 80, clamped to the scroll range. Left and right turn the page when the page is not wider
	 * than the view, and unused keys go to View.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		int dist;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if( computeHorizontalScrollRange() - computeHorizontalScrollExtent() > 0){
				dist = computeHorizontalScrollOffset() - (20*(event.getRepeatCount()+1));
				if( dist<0 ) dist = 0;
				int diff = computeHorizontalScrollOffset() - dist;
				scrollBy(-diff,0);
				return true;
			}else{
				if (goToPreviousPage())
					return true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:

			if( computeHorizontalScrollRange() - computeHorizontalScrollExtent() > 0){
				dist = (20*(event.getRepeatCount()+1)) + computeHorizontalScrollOffset();
				if( dist>(computeHorizontalScrollRange() - computeHorizontalScrollExtent()) ) 
					dist = (computeHorizontalScrollRange() - computeHorizontalScrollExtent());
				int diff = dist - computeHorizontalScrollOffset();
				scrollBy(diff,0);
				return true;
			}else
			{
				if (goToNextPage())
					return true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			if( computeVerticalScrollRange() - computeVerticalScrollExtent() > 0){
				dist = computeVerticalScrollOffset() - (20*(event.getRepeatCount()+1));
				if( dist<0 ) dist = 0;
				int diff = computeVerticalScrollOffset() - dist;
				scrollBy(0,-diff);
				return true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if( computeVerticalScrollRange() - computeVerticalScrollExtent() > 0){
				dist = (20*(event.getRepeatCount()+1)) + computeVerticalScrollOffset();
				if( dist>(computeVerticalScrollRange() - computeVerticalScrollExtent()) ) 
					dist = (computeVerticalScrollRange() - computeVerticalScrollExtent());
				int diff = dist - computeVerticalScrollOffset();
				scrollBy(0,diff);
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Only the tiles are released; states and sizes stay.
	 */
	public void clearPages() {
		currentPage.setTile(null);
		adjacentPage.setTile(null);
	}

	/**
	 * An empty provider resets the view to an unrequested first page; otherwise a loaded page
	 * without a tile is rendered again at the current scale.
	 */
	public void refreshPages() {
		if (pageProvider != null)
		{
			if (pageProvider.pages() == 0)
			{
				clearPages();
				currentPage.pageIndex = 0;
				currentPage.state = 0;
			}
			else if (currentPage.isLoaded() && currentPage.tile == null)
				renderAtScale(_scale);
		}
	}

	protected void onLongPress(MotionEvent e)
	{
		
	}

	/**
	 * Every scroll, including those posted by zoomTo and scrollToPage, re-renders the visible area
	 * unless it is already covered.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (currentPage.isLoaded())
			renderAtScale(_scale);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Keeps the scroll and reapplies the fit mode for the new size.
		scrollToPage(false, false);
	}
	
	/**
	 * The pinch detector sees every event first; while it is mid-gesture, or when the gesture
	 * detector leaves the event unhandled, a slide is released and View handles the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {			
		onScaleTouch(event);			
		if (!scaleHelper.isIdle() || !onGestureTouch(event)) 					
		{
			onPanRelease(event);
			return super.onTouchEvent(event);					
		}			
		
		return true;
		
	}

	/**
	 * Same visible rectangle as renderAtScale at the current scale, but it skips only when the
	 * pending render covers it, so an existing tile does not prevent a new request.
	 */
	public void renderCurrentPage() {
		if (zoomAnimator.isIdle() && (scaleHelper == null || scaleHelper.isIdle()) && currentPage.state >= 3)
		{
			int height = (int)(_scale * currentPage.height + 0.5);
			int viewTop;
			if (getHeight() < height)
			{
				height = getHeight();
				viewTop = getScrollY();
			}
			else
				viewTop = 0;
					
			int width = (int)(_scale * currentPage.width + 0.5);
			int viewLeft;
			if (getWidth() < width)
			{
				width = getWidth();
				viewLeft = getScrollX();
			}
			else
				viewLeft = 0;
			int viewRight = viewLeft + width;
			int viewBottom = viewTop + height;
				
			// are we happy with the current rendering / is another one in progress?			
			if (currentPage.renderedRect == null || 
					currentPage.renderedScale != _scale 				
					|| !currentPage.renderedRect.contains(viewLeft, viewTop, viewRight, viewBottom))
			{						
				// A render for the current page cancels the neighbour's pending one: it drops back
				// to 4 if loaded, else 0.
				if (adjacentPage.state > 1)
					adjacentPage.state = 4;
				else
					adjacentPage.state = 0;
				adjacentPage.renderedRect = null;
				currentPage.state= 3;
					
				if (rangedValue != null)
			        rangedValue.notifyBegin();
				currentPage.renderedScale = getScale();
    	    	currentPage.renderedRect = pageProvider.renderPage(viewLeft, viewTop, viewRight, viewBottom, getScale());
				if (currentPage.state != 3)
					currentPage.renderedRect = null;
			}
		}
	}

	/**
	 * Requests the visible part of the current page unless a pending render or the tile at this
	 * scale covers it. On an axis where the page is larger than the view, the request is a
	 * view-sized window at the scroll position; a view of 1000 by 1600 and a 500 by 1000 page at
	 * scale 3 ask for scrollX to scrollX+1000 by scrollY to scrollY+1600.
	 */
	protected void renderAtScale(float scale) {
		if (zoomAnimator.isIdle() && (scaleHelper == null || scaleHelper.isIdle()) && currentPage.state >= 3)
		{
			int height = (int)(currentPage.height * scale + 0.5);
			int viewTop;
			if (getHeight() < height)
			{
				height = getHeight();
				viewTop = getScrollY();
			}
			else
				viewTop = 0;

			int width = (int)(currentPage.width * scale + 0.5);
			int viewLeft;
			if (getWidth() < width)
			{
				width = getWidth();
				viewLeft = getScrollX();
			}
			else
				viewLeft = 0;
			int viewRight = viewLeft + width;
			int viewBottom = viewTop + height;

			// render only if neither the pending rendering nor the current tile covers the visible area at this scale
			if ((currentPage.renderedRect == null
					|| currentPage.renderedScale != scale
					|| !currentPage.renderedRect.contains(viewLeft, viewTop, viewRight, viewBottom))
				&& (currentPage.tile == null
					|| currentPage.renderedScale != scale
					|| !currentPage.tile.contains(viewLeft, viewTop, viewRight, viewBottom)))
			{
				if (adjacentPage.state > 1)
					adjacentPage.state = 4;
				else
					adjacentPage.state = 0;
				adjacentPage.renderedRect = null;
				currentPage.state = 3;

				if (rangedValue != null)
					rangedValue.notifyBegin();
				currentPage.renderedScale = scale;
				currentPage.renderedRect = pageProvider.renderPage(viewLeft, viewTop, viewRight, viewBottom, scale);
				// A state other than 3 after the call means the tile arrived during it, so no
				// render is left pending.
				if (currentPage.state != 3)
					currentPage.renderedRect = null;
			}
		}
	}
	
	/**
	 * Ignored without a provider; stopping the animator keeps a running zoom from overriding this
	 * scale.
	 */
	public void setScale(float value) {
		if (pageProvider == null)
			return;
		zoomAnimator.stop();
		applyScale(value);
	}
	
	public int getFitMode() {
		return fitMode;
	}
	
	public int getCurrentPageIndex()
	{
		return currentPage.pageIndex;
	}

	/**
	 * Leaves 4 pixels of the width unused: a 1004 pixel view and a 500 wide page give 2.0.
	 */
	protected float getFitWidthScale(PageState page)
	{		
		return (float)(getWidth() - 4) / page.width;				
	}

	/**
	 * A tile for the current page replaces its old one. A tile for the neighbour is stored, and
	 * the current page, if loaded, goes to state 2 and is requested again so its onPageAvailable
	 * triggers a fresh render. A tile for neither page is not kept.
	 */
	protected void onTileLoaded(int pageIndex, PageTile tile) {
        if (rangedValue != null)
        	rangedValue.notifyEnd();
        
		// Any delivered tile ends the pending renders of both pages, so both rects are cleared and
		// a page still marked as rendering returns to 4.
		currentPage.renderedRect = null;
		if (currentPage.state == 3)
			currentPage.state = 4;
		adjacentPage.renderedRect = null;
		if (adjacentPage.state == 3)
			adjacentPage.state = 4;
		if (pageIndex == currentPage.pageIndex)
		{
			currentPage.setTile(tile);
			postInvalidate();
		}
		else if (pageIndex == adjacentPage.pageIndex)
		{
			adjacentPage.setTile(tile);
			if (currentPage.state > 1)
				currentPage.state = 2;						
			pageProvider.requestPage(currentPage.pageIndex);
			postInvalidate();
		}
	}
}
