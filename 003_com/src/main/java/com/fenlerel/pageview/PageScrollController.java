/*
 * Drives scrolling, zooming and drawing for a view that lays document pages side by side, one view
 * width apart at scale 1, and shows them through a pair of offsets scaled by getScale(). Gesture
 * entry points such as beginDrag, dragTo, startFling, onPinchZoom and animateZoomAt compute new
 * offsets, clamp them by scaleMode (FIT_PAGE moves between whole pages, FREE_SCALE pans and zooms
 * one page) and hand them to scrollTo, which changes page or requests visible tiles and
 * invalidates. Animations are Runnables posted to the view that step one of four scrollers per
 * frame, and most of them refuse to start while the bounds, zoom or focus scroller is still
 * running. onDraw translates and scales the canvas by the offsets, then draws the pages, any link
 * highlight and the zoom bubble.
 */
package com.fenlerel.pageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.FloatMath;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * scaleMode, _scale and pageView are not declared here, so they come from PageLayout; scrolling,
 * zooming and drawing are layered on top of them.
 */
public class PageScrollController extends PageLayout {

	/**
	 * Used both for real flings and for the page-to-page scroll animations started by
	 * startScrollAnimation, so starting a page scroll replaces a running fling.
	 */
	final PageScroller flingScroller;
	/**
	 * Animates the view back inside its bounds (clampToBounds); while it runs, drags, pinches,
	 * flings and new zoom animations are refused.
	 */
	final PageScroller boundsScroller;
	/**
	 * Animates centering on a rectangle in focusOnRect; onPageSelected cancels it.
	 */
	final PageScroller focusScroller;
	/**
	 * Interpolates both scale and pivot for animateZoomAt; drags, flings and other animations wait
	 * until it is done.
	 */
	final ZoomScroller zoomScroller;

	/**
	 * Last pointer position seen by beginDrag or dragTo; each dragTo moves the offsets by the
	 * difference from this value.
	 */
	protected float lastFocusX;
	protected float lastFocusY;

	/**
	 * x coordinate where the current drag started.
	 */
	protected float startX;

	/**
	 * y coordinate where the current drag started.
	 */
	protected float startY;

	/**
	 * Set by showBubbleAt and cleared by hideZoomBubble; while true, onDraw adds the zoom
	 * percentage bubble.
	 */
	private  boolean showZoomBubble;

	/**
	 * rectangle on the page that is highlighted, e.g. the area of a link.
	 */
	protected RectF highlightRect;

	/**
	 * the number of the page that needs to be highlighted. This is in fact the
	 * basis to check whether or not the highlight rectangle should be drawn.
	 */
	protected int highlightPage;

	/**
	 * x location the zoom bubble points at.
	 */
	protected float bubbleX;

	/**
	 * y location the zoom bubble points at.
	 */
	protected float bubbleY;

	/**
	 * The page shown in FREE_SCALE mode, chosen by switchToFreeScale or restored from state; it
	 * differs from getCurrentPageIndex(), which is derived from offsetX on every call.
	 */
	private int currentPageIndex;
	/* page position to restore once the page has been loaded */
	PageOffset pendingPosition;
	/**
	 * the absolute scale of the current page in FREE_SCALE mode. It is used to
	 * restore the zoom after a size change or a state restore.
	 */
	protected float savedScale;

	/**
	 * set while the view is moved back into its bounds by the bounds scroller.
	 */
	private boolean isFitPageSettling;
	/**
	 * animation in progress, no tiles should be requested untill the animation
	 * is done.
	 */
	private boolean isAnimating;

	/**
	 * horizontal offset of the view that is used to display the current
	 * rendering on the screen.
	 */
	protected float offsetX = 0;

	/**
	 * vertical offset of the view that is used to display the current
	 * rendering on the screen.
	 */
	protected float offsetY = 0;

	/**
	 * The view point that is kept in place when the size changes.
	 */
	protected PointF focusPoint = new PointF(0, 0);

	protected PointF anchorPoint = new PointF(0, 0);
	/**
	 * a per frame zoom animator
	 */
	protected final ZoomAnimator zoomAnimator = new ZoomAnimator();

	/**
	 * The superclass receives the view, and each scroller is built on the view's context.
	 */
	public PageScrollController(PageView view) {
		super(view);

		flingScroller = new PageScroller(view.getContext());
		boundsScroller = new PageScroller(view.getContext());
		focusScroller = new PageScroller(view.getContext());
		zoomScroller = new ZoomScroller(view.getContext());
	}


	/**
	 * Draws a rounded box holding the preview bitmap with the text to its right, placed above the
	 * bubble point by a dpi-dependent margin; nothing is drawn when there is no preview bitmap.
	 */
	private void drawZoomBubble(Canvas canvas, String text) {
		Bitmap bmp = pageView.getPageSource().getPreview();

		if (bmp == null)
			return;

		// Margin and border grow with getDpiX, so the bubble keeps a similar physical size on
		// screens of different density.
		float margin = pageView.getDpiX() * (1 / 2.54f) * 0.625f;
		float x = bubbleX - bmp.getWidth() / 2.0f;
		float y = bubbleY - (margin + bmp.getHeight());
		float border = pageView.getDpiX() * 0.03937008f;

		Paint textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(bmp.getHeight());
		textPaint.setAntiAlias(true);
		float textWidth = textPaint.measureText(text);

		Paint RectPaint = new Paint();
		RectPaint.setColor(0xC0323232);

		// The box spans border + bitmap + border + text horizontally, plus one border on the left,
		// and bitmap height plus a border above and below.
		RectF bubble = new RectF(x - border, y - border, x + 2 * border
				+ bmp.getWidth() + textWidth, y + bmp.getHeight() + border);
		// Only the left, top and right edges are corrected; each shift moves the whole box back
		// inside the view.
		if (bubble.left < 0)
			bubble.offset(-bubble.left, 0);
		if (bubble.top < 0)
			bubble.offset(0, -bubble.top);
		if (bubble.right > this.getWidth())
			bubble.offset(getWidth() - bubble.right, 0);

		canvas.drawRoundRect(bubble, border, border, RectPaint);
		canvas.drawBitmap(bmp, bubble.left + border, bubble.top + border, null);

		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);

		// The baseline sits at half of bitmap height plus text height below the bitmap top, which
		// centers the text; a 40 px bitmap and 30 px text put the baseline at 35, so the text
		// spans 5..35.
		int height = bounds.bottom - bounds.top;
		canvas.drawText(text, (bubble.left + bmp.getWidth() + 2 * border),
				bubble.top + border + (bmp.getHeight() + height) / 2.0f,
				textPaint);
	}

	/**
	 * savedScale is page scale times view scale, so the absolute zoom survives a change of the
	 * page's own fit scale; the page is currentPageIndex in FREE_SCALE and the offset-derived page
	 * otherwise, and a null page leaves savedScale unchanged.
	 */
	private void updateSavedScale() {
		PageContent page = null;
		if (scaleMode == ScaleMode.FREE_SCALE)
			page = getDocument().getContent(
					currentPageIndex);
		else
			page = getCurrentPage();

		if (page != null)
			savedScale = page.getScale() * _scale;
	}

	/**
	 * Returns maximum X offset
	 * 
	 * @return maximum X offset
	 */
	private float getMaxOffsetX() {
		// Starts from the left edge of the current page's slot, -index * width * scale, then
		// shifts by half the unused width; with width 1000, scale 2, index 1 and a narrow page
		// this gives -2000 - (2000 - 1000) / 2 = -2500.
		PageContent current = getDocument().getContent(
				currentPageIndex);
		float currentScale = current.getScale();
		float width = current.getWidth() * currentScale * getScale();
		float viewWidth = -currentPageIndex * getWidth() * getScale();

		if (width < getContentWidth()) {
			viewWidth -= ((getWidth() * getScale() - getWidth()) / 2);
		} else {
			viewWidth -= (getContentWidth() - current.getWidth() * currentScale)
					/ 2 * getScale();
		}

		return viewWidth;
	}

	/**
	 * Returns minimum X offset
	 * 
	 * @return minimum X offset
	 */
	private float getMinOffsetX() {
		PageContent current = getDocument().getContent(
				currentPageIndex);
		float currentScale = current.getScale();
		float width = current.getWidth() * currentScale * getScale();

		// A page narrower than the content area gets min equal to max, so it cannot move sideways;
		// otherwise the range spans the scaled page width minus the view width plus 6 * scale, for
		// example 3000 px at scale 3 gives min = max - 2018.
		return width < getContentWidth() ? getMaxOffsetX() : getMaxOffsetX()
				- width + getWidth() - 6 * this.getScale();
	}

	/**
	 * Returns maximum Y offset
	 * 
	 * @return maximum Y offset
	 */
	private float getMaxOffsetY() {
		PageContent current = getDocument().getContent(
				currentPageIndex);
		float currentScale = current.getScale();
		float height = current.getHeight() * currentScale * getScale();

		// Mirrors getMaxOffsetX vertically, but without a per-page term, because pages are only
		// laid out horizontally.
		return height < getContentHeight() ? -(getHeight() * getScale() - getHeight()) / 2
				: -(getContentHeight() - current.getHeight() * currentScale)
						/ 2 * getScale();
	}

	/**
	 * Returns minimum Y offset
	 * 
	 * @return minimum Y offset
	 */
	private float getMinOffsetY() {
		PageContent current = getDocument().getContent(
				currentPageIndex);
		float currentScale = current.getScale();
		float height = current.getHeight() * currentScale * getScale();

		// As in getMinOffsetX, a short page is pinned at the max offset and a tall one may scroll
		// by its scaled height minus the view height plus 6 * scale.
		return height < getContentHeight() ? getMaxOffsetY() : getMaxOffsetY()
				- height + getHeight() - 6 * this.getScale();
	}

	/**
	 * highlight a certain rectangle of the given page. This is e.g. used to
	 * signal the location of a link.
	 * 
	 * @param canvas
	 *            canvas to be used
	 * @param page
	 *            page that needs to be highlighted
	 */
	private void drawHighlight(Canvas canvas, PageContent page) {
		// drawPage has already moved the canvas to the page's top-left and scaled it by the view
		// scale, so only the page scale is applied to highlightRect, which is in page units.
		Paint highLightPaint = new Paint();
		
		highLightPaint.setColor(0x400000FF);
		highLightPaint.setStyle(Paint.Style.FILL);
		highLightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

		float scale = page.getScale();
		canvas.drawRect(highlightRect.left * scale, highlightRect.top * scale,
				highlightRect.right * scale, highlightRect.bottom * scale, highLightPaint);
	}

	/**
	 * to be called at the start of a drag or a double tap. It saves the current
	 * focus position and stops any fling operation.
	 * 
	 * @param focusX
	 *            x coordinate in view coordinates
	 * @param focusY
	 *            y coordinate in view coordinates
	 */
	public void beginDrag(float focusX, float focusY) {
		// Stopping the fling keeps it from fighting the drag; startX/startY are later used by
		// computeSwipeDelta to size the overscroll allowance.
		flingScroller.forceFinished(true);
		startX = focusX;
		startY = focusY;
		lastFocusX = focusX;
		lastFocusY = focusY;
	}

	/**
	 * drag the document horizontally only or in both directions, depending on
	 * whether we are in FIT_PAGE or FREE_SCALE mode
	 * 
	 * @param focusX
	 *            x coordinate in view coordinates
	 * @param focusY
	 *            y coordinate in view coordinates
	 */
	public void dragTo(float focusX, float focusY) {
		// The offset moves by the pointer delta since the last call, and lastFocus is updated even
		// when the move is refused, so resuming after an animation does not jump.
		flingScroller.forceFinished(true);
		float newOffsetX = offsetX + focusX - lastFocusX;
		float newOffsetY = offsetY + focusY - lastFocusY;

		lastFocusX = focusX;
		lastFocusY = focusY;

		// only move while no other animation is running
		if (boundsScroller.isScrollDone() && zoomScroller.isScrollDone()
				&& focusScroller.isScrollDone()) {
			// In FIT_PAGE mode only X moves: the clamped Y is computed, but offsetY is passed
			// through unchanged.
			if (scaleMode == ScaleMode.FIT_PAGE) {
				newOffsetX = clampFitPageX(newOffsetX);
				newOffsetY = clampFitPageY(newOffsetY);
				scrollTo(newOffsetX, offsetY);
			} else {
				newOffsetX = clampFreeX(newOffsetX);
				newOffsetY = clampFreeY(newOffsetY);
				scrollTo(newOffsetX, newOffsetY);
			}
		}
	}

	/**
	 * Only FREE_SCALE enforces min/max bounds here; in FIT_PAGE the offsets are stored as given,
	 * relying on callers having used clampFitPageX/Y.
	 */
	protected void clampAndSetOffset(float newOffsetX, float newOffsetY) {
		if (scaleMode == ScaleMode.FREE_SCALE) {
			newOffsetX = newOffsetX < getMinOffsetX() ? getMinOffsetX()
					: newOffsetX;
			newOffsetX = newOffsetX > getMaxOffsetX() ? getMaxOffsetX()
					: newOffsetX;
			newOffsetY = newOffsetY < getMinOffsetY() ? getMinOffsetY()
					: newOffsetY;
			newOffsetY = newOffsetY > getMaxOffsetY() ? getMaxOffsetY()
					: newOffsetY;
		}

		offsetX = newOffsetX;
		offsetY = newOffsetY;
	}

	/**
	 * sets the (clamped) offset and, if it changed, updates the current page
	 * or the requested tiles and redraws the view.
	 */
	public synchronized void scrollTo(float newOffsetX, float newOffsetY) {
		// Integer parts are compared so that sub-pixel moves, such as 10.2 to 10.8, trigger no
		// page change, tile request or redraw.
		int oldX = (int) offsetX;
		int oldY = (int) offsetY;

		clampAndSetOffset(newOffsetX, newOffsetY);

		if (oldX != ((int) offsetX) || oldY != (int) offsetY) {
			if (scaleMode == ScaleMode.FIT_PAGE) {
				// While the bounds scroller settles, page switching is suppressed;
				// FitResetCallback clears the flag when that animation ends.
				if (!isFitPageSettling)
					pageView.goToPage(getCurrentPageIndex());
			}

			else if (scaleMode == ScaleMode.FREE_SCALE) {
				requestVisibleTiles();
			}

			pageView.invalidate();
		}
	}

	/**
	 * animate a fling scroll of views. This is done by feeding the fling scroll
	 * sequence into an animation loop that checks when the scroller is finished
	 * (stops) and that feeds progressive values into the scrollTo method.
	 * 
	 * @param velocityX
	 *            the horizontal initial fling speed
	 * @param velocityY
	 *            the vertical inital fling speed
	 */
	public void startFling(float velocityX, float velocityY) {
		float maxOffsetX = getMaxOffsetX();
		float minoffsetX = getMinOffsetX();
		float maxOffsetY = getMaxOffsetY();
		float minOffsetY = getMinOffsetY();

		// Scroller.fling takes integer bounds, so the offsets and velocities are truncated and the
		// max X is floored.
		flingWithCallback(flingScroller, (int) offsetX, (int) offsetY,
				(int) velocityX, (int) velocityY, (int) minoffsetX,
				(int) FloatMath.floor(maxOffsetX),
				(int) minOffsetY,
				(int) maxOffsetY);
	}

	/**
	 * set the current position of the zoom bubble.
	 * 
	 * @param bubblex
	 *            the new x coordinate of the bubble indicator
	 * 
	 * @param bubbley
	 *            the new y coordinate of the bubble indicator
	 */
	public void setBubblePosition(float bubblex, float bubbley) {
		bubbleX = bubblex;
		bubbleY = bubbley;
		pageView.invalidate();
	}

	@Override
	public void setScale(float scale) {
		// A value within 1% of 1 snaps to exactly 1 and FIT_PAGE only if the current scale is not
		// already 1; from 1.2, a request for 1.005 gives FIT_PAGE, but from 1, it gives FREE_SCALE
		// at 1.005. Any other value, including one below 1, selects FREE_SCALE.
		if (scale == 1 || (Math.abs(scale - 1) < 0.01 && getScale() != 1)) {
			super.setScale(1);
			scaleMode = ScaleMode.FIT_PAGE;
		} else {
			super.setScale(scale);
			scaleMode = ScaleMode.FREE_SCALE;
		}

		updateSavedScale();
	}

	@Override
	public void pageUp() {
		// Animates back to scale 1, keeping the view center in place.
		int midx = getWidth() / 2;
		int midy = getHeight() / 2;

		animateZoomAt(1, midx, midy, midx, midy);
	}

	@Override
	public void pageDown() {
		// Picks the scale at which the page width plus a 6 px margin fills the view: a 1080 px
		// view and a 500-unit page at page scale 2 give 1080 / 1012 ≈ 1.067, and results within 1%
		// of 1 become exactly 1.
		PageContent current = getDocument().getContent(
				currentPageIndex);
		float scale = current.getScale();
		float fitScale = getWidth()
				/ ((current.getWidth() + 6) * scale);

		if (Math.abs(fitScale - 1) < 0.01)
			fitScale = 1;

		int midx = getWidth() / 2;
		int midy = getHeight() / 2;
		animateZoomAt(fitScale, midx, midy, midx, midy);
	}

	@Override
	public void zoomIn() {
		// On the last page the view overscrolls by 1/8 of its width, and SnapCallback scrolls it
		// back; with velocity 5000 and width 800 the 100 px move gets 20 ms, which is raised to
		// the 300 ms minimum.
		if (!hasNextPage()) {
			// there is no next page: move a little and snap back to the
			// current page
			int offsetXd = -getWidth() / 8;
			startScrollAnimation((int) offsetX, (int) offsetY, offsetXd,
					0, 5000, new SnapCallback());
		}
		else if (!flingScroller.isScrollDone()) {
			// The page where the running fling would stop is its final X over the scaled page
			// width, truncated; a final X of -2500 at width 1000 and scale 1 gives page 2, so the
			// target is 3. If that is past the last page, nothing happens and the fling continues.
			int fp = (int) -(flingScroller.getFinalX() / (_scale * getWidth())) + 1;

			if (fp < getDocument().getNumPages()) {
				// cancel the fling scroller
				flingScroller.forceFinished(true);

				// instead continue scrolling with the desired page offset
				int offsetXd = (int) (-fp * getWidth() * _scale - offsetX);
				startScrollAnimation((int) offsetX, (int) offsetY, offsetXd,
						0, 0, null);
			}
		} else {
			// The distance to the start of the next page: with width 1000 and offsetX -2300, the
			// page offset is -300, so dx is -700 and the view lands at -3000.
			int offsetXd = -(getWidth() + getPageOffsetX());

			startScrollAnimation((int) offsetX, (int) offsetY, offsetXd,
					0, 0, null);
		}
	}

	@Override
	public void zoomOut() {
		// Mirror of zoomIn for the previous page: at the first page it overscrolls 1/8 width to
		// the right and snaps back.
		if (!hasPreviousPage()) {
			// there is no previous page: move a little and snap back to the
			// current page
			int offsetXd = getWidth() / 8;
			startScrollAnimation((int) offsetX, (int) offsetY, offsetXd,
					0, 5000, new SnapCallback());
		}
		else if (!flingScroller.isScrollDone()) {
			// Same fling-end page as in zoomIn minus one; if that would be below 0, the fling is
			// left running.
			int fp = (int) -(flingScroller.getFinalX() / (_scale * getWidth())) - 1;

			if (fp >= 0) {
				// cancel the fling scroller
				flingScroller.forceFinished(true);
				// instead continue scrolling with the desired page offset
				int offsetXd = (int) (-fp * getWidth() * _scale - offsetX);
				startScrollAnimation((int) offsetX, (int) offsetY, offsetXd,
						0, 0, null);
			}
		} else {
			// From offsetX -2300, the page offset is -300, so dx is 1300 and the view lands at
			// -1000, the start of page 1.
			int offsetXd = getWidth() - getPageOffsetX();

			startScrollAnimation((int) offsetX, (int) offsetY, offsetXd,
					0, 0, null);
		}
	}

	protected float distance(PointF p1, PointF p2) {
		return FloatMath.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y)
				* (p1.y - p2.y));
	}

	/**
	 * Maps a page point to unscaled content space (page scale, centering margin, slot start), then
	 * multiplies by the view scale; negating the result yields the offset that puts the point at
	 * the view's top-left. For width 1000, a 400-unit page at scale 2, x 50, page 1 and view scale
	 * 1.5: 100 + 100 + 1000 = 1200, times 1.5 = 1800. A null page yields (0,0).
	 */
	public PointF pageToView(PageOffset pointOnPage) {
		PageContent page = getDocument().getContent(
				pointOnPage.getPageIndex());

		if (page != null) {
			float cx = pointOnPage.getPoint().x;
			float cy = pointOnPage.getPoint().y;
			// assuming that the current enlargment is always centered in the
			// page, we can calculate the offests to make the zoom fit the
			// custom places on the screen:
			float changeX = (getWidth() - page.getWidth() * page.getScale()) / 2;
			float changeY = (getHeight() - page.getHeight() * page.getScale()) / 2;

			cx *= page.getScale();
			cy *= page.getScale();

			float newOffsetX = page.getPageIndex() * getWidth() + (cx + changeX);
			float newOffsetY = cy + changeY;

			newOffsetX *= getScale();
			newOffsetY *= getScale();

			return new PointF(newOffsetX, newOffsetY);
		} else
			return new PointF(0, 0);
	}

	/**
	 * The given region is in unscaled content coordinates; the result is the visible part in page
	 * units, or null if the page is off-region. The page origin is read before intersect(),
	 * because intersect() rewrites pageBounds in place.
	 */
	protected RectF computeVisibleRect(PageContent page, float left,
			float top, float right, float bottom) {

		RectF pageBounds = getPageDisplayRect(page);
		float pageOffsetX = pageBounds.left;
		float pageOffsetY = pageBounds.top;

		RectF visibleRegion = new RectF(left, top, right, bottom);

		boolean visible = pageBounds.intersect(visibleRegion);

		if (visible) {
			pageBounds.offset(-pageOffsetX, -pageOffsetY);

			pageBounds.left = pageBounds.left / page.getScale();
			pageBounds.top = pageBounds.top / page.getScale();
			pageBounds.right = pageBounds.right / page.getScale();
			pageBounds.bottom = pageBounds.bottom / page.getScale();
		} else
			pageBounds = null;

		return pageBounds;
	}

	/**
	 * Refused while the bounds, focus or zoom scroller runs; otherwise the fling scroller is
	 * restarted with the new scroll, which replaces any fling in progress.
	 */
	protected void startScrollAnimation(
			int startX, int startY, int dx, int dy, float vel,
			PageView.RedrawListener callback) {

		if (boundsScroller.isScrollDone() && focusScroller.isScrollDone()
				&& zoomScroller.isScrollDone()) {

			// fling/flingscroller is always ok to overrule.
			PageScroller scroller = flingScroller;
			scrollWithCallback(scroller, startX, startY, dx, dy, vel, callback);
		}
	}

	/**
	 * While a zoom animation runs, no scroll happens but the callback fires at once, so
	 * FitResetCallback still clears the settling flag; otherwise any fling is stopped before
	 * scroller s starts.
	 */
	protected void startAnimatedScroll(PageScroller s,
			int startX, int startY,	int dx, int dy, float vel, PageView.RedrawListener callback) {

		if (!zoomScroller.isScrollDone()) {
			if (callback != null)
				callback.onRedraw();
		} else {
			if (!flingScroller.isFinished()) {
				flingScroller.forceFinished(true);
			}

			scrollWithCallback(s, startX, startY, dx, dy, vel, callback);
		}
	}

	/**
	 * Scrolls with the given scroller. The duration follows from the velocity
	 * and is kept between 300 and 1000 ms.
	 */
	protected void scrollWithCallback(final Scroller s, int startX,
			int startY, int dx, int dy, float vel,
			final PageView.RedrawListener callback) {

		// Duration is 1000 * |dx| / |vel| ms, clamped to 300..1000, and zero velocity means 1000;
		// dy is ignored. A dx of 600 at 1200 gives 500 ms, and at 6000 it gives 100, which is
		// raised to 300.
		final int MIN_DURATION = 300;
		final int MAX_DURATION = 1000;

		int time;

		float cvel = Math.abs(vel);
		if (cvel == 0)
			time = MAX_DURATION;
		else {
			time = (int) (1000 * Math.abs(dx) / cvel);
		}

		time = time >= MIN_DURATION ? time : MIN_DURATION;
		time = time <= MAX_DURATION ? time : MAX_DURATION;

		s.startScroll(startX, startY, dx, dy, time);

		// Applying the first step at once makes the first frame already move.
		if (s.computeScrollOffset()) {
			scrollTo(s.getCurrX(), s.getCurrY());
		}

		Runnable anim = new Runnable() {
			
			@Override
			public void run() {
				// Each frame reposts itself until the current position equals the final one; once
				// computeScrollOffset returns false, including after forceFinished, the callback
				// runs exactly once.
				if (s.computeScrollOffset()) {
					scrollTo(s.getCurrX(), s.getCurrY());

					if (s.getCurrX() != s.getFinalX()
							|| s.getCurrY() != s.getFinalY()) {
						pageView.postDelayed(this, 0);
						return;
					}
					assert (s.getCurrX() == s.getFinalX() && s.getCurrY() == s
							.getFinalY());
				}

				if (callback != null)
					callback.onRedraw();
			}
		};

		pageView.post(anim);
	}

	protected void flingWithCallback(final Scroller s, int startX,
			int startY, int velX, int velY, int minX, int maxX, int minY,
			int maxY) {

		// Same guard as startScrollAnimation; unlike scrollWithCallback, a fling has no completion
		// callback.
		if (boundsScroller.isScrollDone() && focusScroller.isScrollDone()
				&& zoomScroller.isScrollDone()) {
			s.fling(startX, startY, velX, velY, minX, maxX, minY, maxY);
			s.computeScrollOffset();

			Runnable anim = new Runnable() {
				
				@Override
				public void run() {
					int oldX, newX, oldY, newY;
					// The loop ends as soon as the scroller reports finished, so forceFinished
					// from another action stops it on the next frame.
					if (s.computeScrollOffset()) {
						oldX = s.getCurrX();
						oldY = s.getCurrY();
						scrollTo(oldX, oldY);

						newX = s.getCurrX();
						newY = s.getCurrY();

						if (newX != s.getFinalX() || newY != s.getFinalY())
							pageView.postDelayed(this, 0);
					}
				}
			};

			pageView.post(anim);
		}

	}

	/**
	 * zooms continuously around a pivot point until stopped.
	 */
	class ZoomAnimator implements Runnable {
		/**
		 * stop() only clears this flag, so the frame already posted returns without zooming and
		 * posts no further frame.
		 */
		private boolean	running;
		private long		lastFrameTime;
		private float		zoomSpeed;
		private float		pivotX;
		private float		pivotY;

		/**
		 * Each frame multiplies the scale by 1 + elapsed seconds * speed and keeps the pivot fixed
		 * via zoomAt; frames are reposted every 42 ms until stop().
		 */
		public void start(float speed, float pivotX, float pivotY) {
			this.pivotX = pivotX;
			this.pivotY = pivotY;
			this.zoomSpeed = speed;
			running = true;
			lastFrameTime = System.currentTimeMillis();
			pageView.postDelayed(this, 0);
		}

		@Override
		public void run() {
			if (running) {
				long now = System.currentTimeMillis();
				// With speed 0.5 and 42 ms elapsed, deltaZoom is 1.021; a negative speed shrinks
				// the scale.
				float deltaZoom = 1.0f + (now - lastFrameTime) / 1000.0f * zoomSpeed;
				float newScale = getScale() * deltaZoom;
				zoomAt(newScale, pivotX, pivotY);
				lastFrameTime = now;
				pageView.postDelayed(this, 42);
			}
		}

		public void stop() {
			running = false;
		}

	}

	/**
	 * Only works in FREE_SCALE on the current page; rect is in page units, and its center is
	 * mapped to content coordinates and compared with the visible center.
	 */
	public void focusOnRect(PageContent page, RectF rect) {
		if (scaleMode != ScaleMode.FREE_SCALE)
			return;

		if (page.getPageIndex() != currentPageIndex)
			return;

		PointF center = new PointF((rect.left + rect.right) / 2,
				(rect.top + rect.bottom) / 2);
		PointF rectCenter = pageToView(new PageOffset(page.getPageIndex(),
				center));
		// -offset plus half the view size is the visible center in the same content coordinates
		// that pageToView returns.
		PointF viewCenter = new PointF(-offsetX + getWidth() / 2, -offsetY
				+ getHeight() / 2);

		float dx = viewCenter.x - rectCenter.x;
		float dy = viewCenter.y - rectCenter.y;

		float newOffsetX = offsetX + dx;
		float newOffsetY = dy + offsetY;

		// The target is clamped first, so the focus animation never asks for an out-of-bounds
		// position; zero velocity gives it the full 1000 ms.
		newOffsetX = clampFreeX(newOffsetX);
		newOffsetY = clampFreeY(newOffsetY);

		startAnimatedScroll(focusScroller, (int) offsetX, (int) offsetY,
				(int) (newOffsetX - offsetX), (int) (newOffsetY - offsetY),
				0.0f, null);

	}

	/**
	 * Ends the continuous zoom, then either returns below-1 scales to 1 or moves the view back
	 * inside its bounds.
	 */
	public void stopZoomAnimation() {
		zoomAnimator.stop();
		settleZoom();
	}

	public void hideZoomBubble() {
		showZoomBubble = false;
		pageView.invalidate();
	}

	protected int getCurrentPageIndex() {
		int width = getWidth();
		// Truncates -offsetX / scaled width: an offset of -2600 at width 1000 and _scale 1 gives
		// page 2, and small positive overscroll offsets give 0. A zero width before layout also
		// yields 0.
		return width == 0 ? 0 : (int) -(offsetX / (width * _scale));
	}

	protected PageContent getCurrentPage() {
		return getDocument().getContent(getCurrentPageIndex());
	}

	/**
	 * Returns the visible area in unscaled document coordinates.
	 */
	protected RectF getVisibleRect() {
		// Divides the view rectangle by the scale, matching the canvas, which drawContent
		// translates by the offset and then scales.
		float scale = getScale();
		float left = -offsetX / scale;
		float top = -offsetY / scale;
		float right = (getWidth() - offsetX) / scale;
		float bottom = (getHeight() - offsetY) / scale;
		return new RectF(left, top, right, bottom);
	}

	/**
	 * Returns how far the view is scrolled away from the start of a page.
	 */
	protected int getPageOffsetX() {
		// Java's % keeps the sign of offsetX, so normal offsets give values <= 0, such as -2300 %
		// 1000 = -300, while a positive overscroll gives a positive remainder.
		return getWidth() == 0 ? 0 : (int) offsetX % (int) (getWidth() * _scale);
	}

	/**
	 * switches to FREE_SCALE mode. When leaving FIT_PAGE mode the page that
	 * covers most of the screen becomes the current page.
	 */
	public void switchToFreeScale() {
		// If the offset-derived page shows less than half the content width and is not the last
		// page, the next page is taken instead: at width 1000, an offset of -2600 leaves page 2
		// with 400 px visible, so page 3 becomes current.
		if (scaleMode != ScaleMode.FREE_SCALE) {
			PageContent current = getCurrentPage();
			if (getVisibleWidth(current) < (getWidth() - 6.0f) / 2
					&& current.getPageIndex() != getDocument().getNumPages() - 1) {
				currentPageIndex = current.getPageIndex() + 1;
			} else {
				currentPageIndex = current.getPageIndex();
			}
			pageView.goToPage(currentPageIndex);
		}
		scaleMode = ScaleMode.FREE_SCALE;
	}

	public boolean isNearPageEdge() {
		// True within 18 px of either page boundary, or always in FREE_SCALE, which is the
		// condition onDoubleTap uses.
		return Math.abs(getPageOffsetX()) <= 18.0f
				|| Math.abs(getPageOffsetX()) >= getWidth() - 18.0f
				|| scaleMode == ScaleMode.FREE_SCALE;
	}

	protected void drawPage(Canvas canvas, PageContent page) {
		if (page == null)
			return;

		// A loaded page is drawn in its slot with a 3 px margin, shrunk to the centered page size;
		// an unloaded one gets the page source's name as a message instead.
		if (page.isLoaded()) {
			float offsetPadding = page.getPageIndex() * getWidth() + 3;
			RectF pageRect = new RectF(offsetPadding, 3, offsetPadding
					+ getContentWidth(), getContentHeight() + 3);

			if (pageRect.width() > page.getWidth() * page.getScale()) {
				float ddx = (pageRect.width() - page.getWidth()
						* page.getScale()) / 2;
				pageRect.left += ddx;
				pageRect.right -= ddx;
			}

			if (pageRect.height() > page.getHeight() * page.getScale()) {
				float ddy = (pageRect.height() - page.getHeight()
						* page.getScale()) / 2;
				pageRect.top += ddy;
				pageRect.bottom -= ddy;
			}

			float left = pageRect.left;
			float top = pageRect.top;
			// Translating to the page's top-left lets the page draw at its own origin; the visible
			// rectangle and the page rect are shifted into the same coordinates before they are
			// intersected.
			canvas.translate(left, top);
			RectF translatedBounds = getVisibleRect();
			translatedBounds.offset(-left, -top);
			pageRect.offset(-left, -top);

			// drawRegion gets the full page rect, the visible part and the view scale, and is
			// skipped when the visible area misses the page.
			if (translatedBounds.intersect(pageRect))
				page.drawRegion(canvas, pageRect, translatedBounds, getScale());

			page.draw(canvas);

			// Only the page whose index matches highlightPage gets the highlight; refresh() sets
			// -1, which matches no page.
			if (highlightRect != null && highlightPage == page.pageIndex) {
				drawHighlight(canvas, page);
			}

			if (page.isVisible() && page.isRendered())
				drawPageCorner(canvas, page);

			// Undoing the translation restores the shared base, so the next page drawn by
			// drawContent starts from the same coordinates.
			canvas.translate(-left, -top);

		} else {
			PageView.PageSource pageSource = pageView.getPageSource();

			if (pageSource != null)
				drawPageMessage(canvas, page, pageSource.getName());
		}
	}

	protected void drawPageMessage(Canvas canvas, PageContent page, String message) {
		// The message starts 6 px into the page's slot; with a null page it starts 6 px into the
		// first slot.
		float offset = page != null ? page.getPageIndex() * getWidth() + 3 : 3;
		offset += 3;
		Paint textPaint = new Paint();
		textPaint.setColor(pageView.getTextColor());
		textPaint.setTextSize(pageView.getTextSize());
		textPaint.setAntiAlias(true);

		if (message == null)
			return;

		float textWidth = textPaint.measureText(message);
		// Text wider than 80% of the content width is shrunk proportionally: a 1000 px message at
		// size 20 in 994 px of content becomes size 15.9.
		if (textWidth > getContentWidth() * 0.8) {
			textPaint.setTextSize((float) (pageView.getTextSize() * ((getContentWidth() * 0.8) / textWidth)));
			textWidth = textPaint.measureText(message);
		}

		canvas.drawText(message,
				offset + (getContentWidth() - textWidth) / 2,
				3 + (getContentHeight()) / 2, textPaint);
	}

	/**
	 * to be called when a zoom gesture ends: below scale 1 the view zooms back
	 * to scale 1, otherwise it is moved back into its bounds and the visible
	 * tiles are requested.
	 */
	public void settleZoom() {
		// Only acts in FREE_SCALE; it clears isAnimating so tile requests resume.
		if (scaleMode != ScaleMode.FREE_SCALE)
			return;

		isAnimating = false;
		if (getScale() < 1) {
			// The pivot is the center of the current page's slot in view coordinates, and the
			// animation carries it to the view center at scale 1.
			float xOffset = offsetX + (currentPageIndex
					* getWidth() + getWidth() / 2)
					* getScale();
			float yOffset = offsetY + getHeight() / 2
					* getScale();

			animateZoomAt(1, xOffset, yOffset, getWidth() / 2, getHeight() / 2);
		} else {
			// Animated rather than instant, so the view visibly glides back inside its bounds.
			clampToBounds(false);

			if (scaleMode == ScaleMode.FREE_SCALE)
				requestVisibleTiles();
		}
	}

	protected float computeSwipeDelta() {
		// Returns the drag distance over 8 (width/8 is integer-divided): at width 800, a 400 px
		// drag to the right gives 50, a drag to the left gives a negative value.
		float dx = (lastFocusX - startX) / getWidth() * (getWidth() / 8);
		return dx;
	}

	/**
	 * Requests the tiles of the current page that are visible
	 */
	protected void requestVisibleTiles() {
		// Skipped at scale 1 and during animations; otherwise the visible area in unscaled content
		// coordinates is intersected with the current page.
		if (getScale() != 1 && (!isAnimating)) {
			float left = -offsetX / getScale();
			float top = -offsetY / getScale();
			float right = (getWidth() - offsetX) / getScale();
			float bottom = (getHeight() - offsetY) / getScale();

			ArrayList<PageTile> list = new ArrayList<PageTile>();
			PageContent page = getDocument().getContent(
					currentPageIndex);
			RectF visibleBounds = computeVisibleRect(page, left, top, right,
					bottom);
			// At most one tile is built, at page scale times view scale, and it replaces the
			// document's requested list; an off-screen page yields an empty list.
			if (visibleBounds != null)
				list.add(new PageTile(page, visibleBounds, getScale()
						* page.getScale()));

			getDocument().setPages(list);
		}
	}

	public void snapToPage() {
		int pageOffset = getPageOffsetX();

		// Only acts in FIT_PAGE when the view is between pages and no bounds, focus or zoom
		// animation runs.
		if (pageOffset != 0 && scaleMode == ScaleMode.FIT_PAGE
				&& boundsScroller.isScrollDone() && focusScroller.isScrollDone()
				&& zoomScroller.isScrollDone()) {
			// Past half a page the view goes on: at width 1000, an offset of -600 moves to the
			// next page and -400 snaps back; a positive overscroll also snaps back.
			if (pageOffset < (-getWidth() / 2)) {
				scrollToNextPage(0.0f);
			} else {
				snapToCurrentPage(0.0f);
			}
		}
	}

	public boolean hasNextPage() {
		return getCurrentPageIndex() != getDocument().getNumPages() - 1;
	}

	public boolean hasPreviousPage() {
		return getCurrentPageIndex() > 0;
	}

	protected void restoreSavedPosition() {
		// pendingPosition must be set, since pageToView reads it; negating puts the saved page
		// point at the view's top-left, and the pending value is then cleared.
		PointF newOffset = pageToView(pendingPosition);

		offsetX = -newOffset.x;
		offsetY = -newOffset.y;
		pendingPosition = null;
	}

	@Override
	protected float getMaxScale() {
		return 20;
	}

	@Override
	protected float getMinScale() {
		return 0.8f;
	}

	@Override
	protected float getContentWidth() {
		// Content is inset by 3 px on each side, matching the +3 offsets in drawPage and
		// getPageDisplayRect.
		return getWidth() - 6;
	}

	@Override
	protected float getContentHeight() {

		return getHeight() - 6;
	}

	@Override
	public void refresh() {
		highlightRect = null;
		highlightPage = -1;
		pageView.invalidate();
	}

	protected float clampFitPageX(float offsetX) {
		float swipeDelta = computeSwipeDelta();
		// The left limit is the swipe allowance when dragging right, otherwise width/8; the right
		// limit is the last page start plus the allowance or minus width/8.
		float maxOffsetLeft = swipeDelta > 0 ? swipeDelta : getWidth() / 8;

		int numPages = getDocument().getNumPages();
		float maxOffsetRight;

		if (swipeDelta < 0.0f) {
			numPages--;
			maxOffsetRight = swipeDelta + -numPages * getWidth();
		} else {
			maxOffsetRight = -(numPages - 1) * getWidth() - getWidth() / 8;
		}

		// With 5 pages at width 800, a 400 px drag to the right gives delta 50 and limits [-3300,
		// 50]; a 400 px drag to the left gives delta -50 and limits [-3250, 100].
		return Math.max(Math.min(offsetX, maxOffsetLeft), maxOffsetRight);
	}

	protected float clampFitPageY(float offsetY) {
		// Pins Y to 0, which is why FIT_PAGE drags never move vertically.
		return Math.max(Math.min(offsetY, 0), 0);
	}

	protected float clampFreeX(float offsetX) {
		float minX, maxX;

		// Below scale 1 a single X centers the shrunk page: index 2, width 1000, scale 0.8 gives
		// -1600 + 100 = -1500.
		if (getScale() < 1) {
			minX = -currentPageIndex
					* getWidth() * getScale() + getWidth()
					* (1 - getScale()) / 2;
			maxX = minX;
		}
		else {
			// At scale 1 or more, X ranges over the page's scaled slot: index 1, width 1000, scale
			// 2 allows -3000 to -2000.
			maxX = -currentPageIndex
					* getWidth() * getScale();
			minX = maxX - getWidth() * getScale() + getWidth();
		}

		return Math.max(Math.min(offsetX, maxX), minX);
	}

	protected float clampFreeY(float offsetY) {
		int maxY;
		int minY;

		// Below scale 1, Y is fixed at the centering value: height 1600 at 0.8 gives 160; above 1
		// it ranges from height * (1 - scale), for example -1600 at scale 2, up to 0.
		if (getScale() < 1) {
			maxY = (int) (getHeight() * (1 - _scale) / 2);
			minY = maxY;
		}
		else {
			minY = (int) (getHeight() * (1 - _scale));
			maxY = 0;
		}

		return Math.max(Math.min(offsetY, maxY), minY);
	}
	
	/**
	 * will scroll the view back to the start of the current page by animating
	 * the scroll gesture.
	 */
	public void snapToCurrentPage(float vel) {
		// Scrolls back to the start of the current page and to the top; like other page scrolls,
		// it is refused while a bounds, focus or zoom animation runs.
		startScrollAnimation(
				(int) offsetX,
				(int) offsetY,
				-getPageOffsetX(),
				(int) -offsetY,
				vel, null);
	}

	/**
	 * will scroll the view to the next page, if there is one, by animating
	 * the scroll gesture.
	 */
	public void scrollToNextPage(float velocityX) {
		if (hasNextPage()) {
			// Same distance as the plain case of zoomIn; on the last page nothing happens.
			int dx = -(getWidth() + getPageOffsetX());

			startScrollAnimation(
					(int) offsetX,
					(int) offsetY,
					dx,
					0,
					velocityX, null);
		}
	}

	public float viewToPageDistance(float viewDistance) {
		PageContent current = null;

		// Divides by page scale times view scale: 100 view px at page scale 2 and view scale 1.5
		// become 33.3 page units; a null page returns the distance unchanged.
		if (scaleMode == ScaleMode.FREE_SCALE)
			current = getDocument().getContent(
					currentPageIndex);
		else
			current = getCurrentPage();

		if (current != null)
			viewDistance /= current.getScale() * getScale();

		return viewDistance;
	}

	@Override
	public void scrollTo(int actualSize, float x, float y) {
		PageContent current = getCurrentPage();
		// The target view scale is actualSize / 100 * dpi / (page scale * 72): 100 at 320 dpi with
		// page scale 2 gives 2.22, and onDraw's bubble reads this back as 100%.
		float scale = actualSize / 100.0f * pageView.getDpiX();
		scale /= current.getScale() * 72;
		animateZoomAt(scale, x, y, x, y);
	}

	@Override
	public void onLinkAction(int pageIndex, LinkInfo2 linkInfo2) {
		// Highlights only a visible page; the link rect stays in page units and is drawn by
		// drawHighlight on the next redraw.
		PageContent page = getDocument().getContent(pageIndex);

		if (isPageVisible(page)) {
			highlightRect = linkInfo2.getLinkRect();
			highlightPage = pageIndex;

			pageView.invalidate();
		}
	}

	public void onDoubleTap(PointF zoomPoint, PointF netto) {
		// Enters FREE_SCALE only near a page edge or when already free; isAnimating stays set,
		// pausing tile requests, until settleZoom or a finished animateZoomAt clears it.
		if (isNearPageEdge()) {
			flingScroller.forceFinished(true);
			switchToFreeScale();
			isAnimating = true;
		}
	}

	public void onPinchZoom(PointF lastSpanner, PointF currentSpanner,
			PointF firstFocusPoint, PointF secondFocusPoint) {
		// Pinches are ignored in FIT_PAGE and while any bounds, zoom or focus animation runs.
		if (scaleMode == ScaleMode.FREE_SCALE && boundsScroller.isScrollDone()
				&& zoomScroller.isScrollDone()
				&& focusScroller.isScrollDone())
			pinchZoom(lastSpanner, currentSpanner, firstFocusPoint,
					secondFocusPoint);
	}

	/**
	 * zooms in two steps: first around the first point, then around the
	 * fourth point, each by the ratio of the distances between the points.
	 */
	protected void pinchZoom(PointF lastSpanner, PointF currentSpanner,
			PointF firstFocusPoint, PointF secondFocusPoint) {
		// Because the scale is divided by firstRatio and then by secondRatio, the product shrinks
		// to the distance from last to current over the distance from second to first; the scale
		// is multiplied by the second distance over the first.
		float firstDistance = distance(lastSpanner, currentSpanner);
		float crossDistance = distance(lastSpanner, secondFocusPoint);
		float firstRatio = firstDistance / crossDistance;
		float firstDx = ((secondFocusPoint.x - lastSpanner.x) * firstRatio - (currentSpanner.x - lastSpanner.x)) / 2;
		float firstDy = ((secondFocusPoint.y - lastSpanner.y) * firstRatio - (currentSpanner.y - lastSpanner.y)) / 2;
		// Each step shifts the offset by half the mismatch between the scaled and actual spans,
		// clamped to free bounds, before zooming around the step's pivot.
		scrollTo(clampFreeX(firstDx + offsetX), clampFreeY(firstDy + offsetY));
		zoomAt(_scale / firstRatio, lastSpanner.x, lastSpanner.y);

		// Example: if first-to-second is 150 and last-to-current is 100, the two steps together
		// multiply the scale by 1.5.
		float secondRatio = crossDistance / distance(secondFocusPoint, firstFocusPoint);
		float secondDx = ((firstFocusPoint.x - secondFocusPoint.x) * secondRatio - (lastSpanner.x - secondFocusPoint.x)) / 2;
		float secondDy = ((firstFocusPoint.y - secondFocusPoint.y) * secondRatio - (lastSpanner.y - secondFocusPoint.y)) / 2;
		scrollTo(clampFreeX(secondDx + offsetX), clampFreeY(secondDy + offsetY));
		zoomAt(_scale / secondRatio, secondFocusPoint.x, secondFocusPoint.y);
	}

	@Override
	public void saveState(Bundle outState) {
		super.saveState(outState);

		// The page index is always saved; the position and absolute scale only in FREE_SCALE.
		outState.putInt("currentScalledPage", currentPageIndex);

		if (scaleMode == ScaleMode.FREE_SCALE) {
			// viewToPage(0,0) yields the page point under the view's top-left, which restoreState
			// turns back into an offset through pageToView.
			PageOffset offset = viewToPage(new PointF(0, 0));
			outState.putFloat("currentXPageOffset", offset.point.x);
			outState.putFloat("currentYPageOffset", offset.point.y);
			outState.putFloat("scale100", savedScale);
		}
	}

	protected void drawPageCorner(Canvas canvas, PageContent page) {
		PageView.PageSource pageSource = pageView.getPageSource();
		if (pageSource != null) {
			Bitmap thumbnail = pageSource.getThumbnail();

			// The canvas is already at the page origin, so this places the thumbnail flush with
			// the page's top-right corner.
			if (thumbnail != null)
				canvas.drawBitmap(thumbnail,
						page.getWidth() * page.getScale()
								- thumbnail.getWidth(), 0, null);
		}
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		super.restoreState(savedInstanceState);
		currentPageIndex = savedInstanceState.getInt("currentScalledPage",
				0);

		// A restored scale other than 1 means free zoom; the position is applied now if the page
		// is loaded, otherwise onContentLoaded applies it later.
		if (getScale() != 1) {
			scaleMode = ScaleMode.FREE_SCALE;

			float currentXPageOffset = savedInstanceState.getFloat(
					"currentXPageOffset", 0);
			float currentYPageOffset = savedInstanceState.getFloat(
					"currentYPageOffset", 0);
			savedScale = savedInstanceState.getFloat("scale100", 1);
			pendingPosition = new PageOffset(currentPageIndex, new PointF(
					currentXPageOffset, currentYPageOffset));

			PageContent current = getDocument().getContent(
					currentPageIndex);
			if (current.isLoaded())
				restoreSavedPosition();
		} else {
			// At scale 1 the view simply starts at the document's current page.
			offsetX = -getDocument().getCurrentContent().getPageIndex() * getWidth();
			offsetY = 0;
		}
	}

	@Override
	public void onContentLoaded(PageContent content) {
		// A pending restore recomputes the view scale as savedScale over the page's scale, never
		// below 1: 3 at page scale 1.5 gives 2, and 1.2 at 1.5 gives 0.8, which is raised to 1.
		if (pendingPosition != null) {
			// setScale() updates savedScale: we need to preserve savedScale.
			float localSavedScale = savedScale / content.getScale();
			setScale(localSavedScale < 1 ? 1 : localSavedScale);

			restoreSavedPosition();
			// An instant clamp, then the free-scale clamp, so the restored position lands inside
			// the bounds of the new scale without animation.
			clampToBounds(true);

			float deltaX = clampFreeX(offsetX);
			float deltaY = clampFreeY(offsetY);
			clampAndSetOffset(deltaX, deltaY);
		}

		invalidateIfVisible(content);

		// Tiles are requested only when the loaded page is the one shown in FREE_SCALE.
		if ((scaleMode == ScaleMode.FREE_SCALE)
				&& (content.getPageIndex() == currentPageIndex)) {
			requestVisibleTiles();
		}

	}

	@Override
	public void onContentUpdated(PageContent params) {
		invalidateIfVisible(params);
	}

	public void animateZoomAt(
			float newScale,
			float originalPivotX,
			float originalPivotY,
			float newCenterX,
			float newCenterY) {

		// Refused while another bounds, zoom or focus animation runs; otherwise it forces
		// FREE_SCALE and pauses tile requests.
		if (boundsScroller.isScrollDone()
				&& zoomScroller.isScrollDone()
				&& focusScroller.isScrollDone()) {
			switchToFreeScale();
			isAnimating = true;

			// The pivot travels from the original point to the new center by the given deltas
			// while the scale moves from the current to the target over 200 units of time.
			zoomScroller.startZoom(
					(int) originalPivotX, (int) originalPivotY,
					getScale(),
					(int) (newCenterX - originalPivotX),
					(int) (newCenterY - originalPivotY),
					newScale,
					200);

			zoomScroller.computeScrollOffset();
			Runnable anim = new Runnable() {

				@Override
				public void run() {
					zoomScroller.computeScrollOffset();
					float previousscale = getScale();

					setScale(zoomScroller.getCurrentScale());

					// Keeps the content under the scroller's current pivot fixed: offset -500,
					// scale 1 to 2, pivot 300 gives -1000 - 300 = -1300, and content x 800 stays
					// under view x 300.
					float newOffsetX = offsetX
							* _scale
							/ previousscale
							+ (previousscale - _scale)
									* zoomScroller.getCurrX() / previousscale;
					newOffsetX = clampFreeX(newOffsetX);

					float newOffsetY = offsetY
							* _scale
							/ previousscale
							+ (previousscale - _scale)
									* zoomScroller.getCurrY() / previousscale;
					newOffsetY = clampFreeY(newOffsetY);

					scrollTo(newOffsetX, newOffsetY);

					pageView.invalidate();
					if (zoomScroller.isScrollDone() == false) {
						pageView.postDelayed(this, 0);
					} else {
						// Setting the exact target removes interpolation error; setScale may snap
						// to 1 and FIT_PAGE, so tiles are requested only if still FREE_SCALE.
						zoomScroller.forceFinished(true);
						setScale(zoomScroller.getTargetScale());
						isAnimating = false;
						if (scaleMode == ScaleMode.FREE_SCALE)
							requestVisibleTiles();
					}
				}
			};

			pageView.post(anim);
		}
	}

	@Override
	public void onContentChanged(PageContent page) {
		// Redraws only a visible page; in FREE_SCALE its tiles are requested again.
		if (isPageVisible(page)) {
			if (scaleMode == ScaleMode.FREE_SCALE)
				requestVisibleTiles();

			pageView.invalidate();
		}
	}

	/**
	 * Inverse of pageToView with the current offset applied: a point relative to the view's
	 * top-left becomes page units on the shown page, or page -1 if there is none.
	 */
	public PageOffset viewToPage(PointF viewPoint) {
		float cx = viewPoint.x;
		float cy = viewPoint.y;

		PageContent page = null;
		if (scaleMode == ScaleMode.FREE_SCALE)
			page = getDocument().getContent(
					currentPageIndex);
		else
			page = getCurrentPage();

		if (page != null) {
			// assuming that the current enlargment is always centered in the
			// page, we can calculate the offests to make the zoom fit the
			// custom places on the screen:
			float changeX = (getWidth() - page.getWidth() * page.getScale()) / 2;
			float changeY = (getHeight() - page.getHeight() * page.getScale()) / 2;

			cx /= getScale();
			cy /= getScale();
			cx -= page.getPageIndex() * getWidth() + (offsetX / getScale());
			cy -= (offsetY / getScale());

			cx -= changeX;
			cy -= changeY;

			cx /= page.getScale();
			cy /= page.getScale();

			return new PageOffset(page.getPageIndex(), new PointF(cx, cy));
		} else
			return new PageOffset(-1, new PointF(0, 0));
	}

	@Override
	public void setSize(int w, int h) {
		PageOffset screenCenter = null;

		// Running bound and fling animations are jumped to their end, so the remembered point
		// below reflects the final position.
		if (!boundsScroller.isFinished()) {
			boundsScroller.forceFinished(true);
			scrollTo(boundsScroller.getFinalX(), boundsScroller.getFinalY());
		}

		if (!flingScroller.isFinished()) {
			flingScroller.forceFinished(true);
			scrollTo(flingScroller.getFinalX(), flingScroller.getFinalY());
		}

		if (scaleMode == ScaleMode.FREE_SCALE) {
			// remember which page point is at the focus point so it can be
			// restored after the size change.
			screenCenter = viewToPage(focusPoint);
		}

		super.setSize(w, h);

		if (scaleMode == ScaleMode.FREE_SCALE) {

			PageContent current = getDocument().getContent(
					currentPageIndex);
			if (current != null) {

				// The page's own fit scale is recomputed for the new content size, and the view
				// scale is then derived from savedScale to keep the absolute zoom.
				current.setScale(current.computeScale(getContentWidth(),
						getContentHeight()));

				if (current.isLoaded()) {

					// setScale() updates savedScale: we need to preserve
					// savedScale.
					float localSavedScale = savedScale / current.getScale();
					setScale(localSavedScale < 1 ? 1 : localSavedScale);

					// setScale may have snapped to 1 and FIT_PAGE, in which case the view simply
					// starts at the page.
					if (scaleMode == ScaleMode.FREE_SCALE) {
						PointF newFocus = pageToView(screenCenter);

						// Negating puts the remembered page point at the view's top-left, then
						// both clamps keep it inside the new bounds.
						offsetX = -newFocus.x;
						offsetY = -newFocus.y;

						clampToBounds(true);

						float deltaX = clampFreeX(offsetX);
						float deltaY = clampFreeY(offsetY);
						clampAndSetOffset(deltaX, deltaY);

						requestVisibleTiles();
					} else {
						offsetX = -current.getPageIndex() * getWidth();
						offsetY = 0;
					}
				}
			}
		} else {
			// in case we are in Fitpage mode the zoom will be kept on 1 always.
			PageContent current = getDocument().getCurrentContent();
			if (current == null)
				return;

			// show the selected page.
			setScale(1);
			offsetX = -current.getPageIndex() * getWidth();
			offsetY = 0;
		}

		// focusPoint is reset to the origin after each size change.
		focusPoint.x = 0;
		focusPoint.y = 0;
	}

	protected void clampToBounds(boolean setOffset) {
		int moveToX = 0;
		int moveToY = 0;

		// The allowed X range is the current page's scaled slot: index 1, width 1000, scale 2
		// allows -3000 to -2000, so offsetX -1900 gives moveToX = -100.
		if (offsetX > -currentPageIndex * getWidth()
				* _scale) { // too far to the right
			moveToX = (int) (-offsetX - (currentPageIndex
					* getWidth() * _scale));
		} else if (offsetX < -currentPageIndex
				* getWidth() * _scale + getWidth() * (1 - _scale)) {
			moveToX = (int) (-currentPageIndex
					* getWidth() * _scale + getWidth()
					* (1 - _scale) - offsetX);
		}

		// Vertically the allowed range is height * (1 - scale) up to 0.
		if (offsetY > 0) { // too far to the bottom
			moveToY = (int) (-offsetY);
		} else if (offsetY < getHeight() * (1 - _scale)) {
			moveToY = (int) (getHeight() * (1 - _scale) - offsetY);
		}

		if (moveToX != 0 || moveToY != 0) {
			// True applies the correction instantly; false animates it with the bounds scroller
			// and marks the view as settling until FitResetCallback runs.
			if (setOffset) {
				offsetX += moveToX;
				offsetY += moveToY;
			} else {
				isFitPageSettling = true;
				startAnimatedScroll(
						boundsScroller,
						(int) offsetX,
						(int) offsetY,
						moveToX,
						moveToY,
						0.0f, new FitResetCallback());
			}
		}
	}

	class FitResetCallback implements PageView.RedrawListener {
		
		@Override
		public void onRedraw() {
			// Clearing the flag re-enables page switching in scrollTo and two-page drawing in
			// drawContent.
			isFitPageSettling = false;
		}
	}

	class SnapCallback implements PageView.RedrawListener {
		
		@Override
		public void onRedraw() {
			// Follows the 1/8-width overscroll at the first or last page with a scroll back to the
			// page start.
			snapToCurrentPage(0.0f);
		}
	}

	@Override
	public void onPageSelected() {
		// A running focus animation would fight the jump to the selected page, so it is cancelled.
		if (focusScroller.isFinished() == false)
			focusScroller.forceFinished(true);

		int pageIndex = getDocument().getCurrentPage();
		assert (pageIndex > -1);

		PageContent selectedPage = getDocument().getContent(
				pageIndex);

		// A page that is not visible is shown by returning to scale 1 (FIT_PAGE) at its start; a
		// page already visible keeps the current zoom.
		if (isPageVisible(selectedPage) == false) {
			setScale(1);
			offsetX = -pageIndex * getWidth() * getScale();
			offsetY = 0;
			pageView.invalidate();
		}

		if (scaleMode == ScaleMode.FREE_SCALE)
			requestVisibleTiles();
	}

	protected boolean isPageVisible(PageContent page) {
		boolean pageVisible;

		// In FREE_SCALE only the current page counts; otherwise a page is visible when its slot
		// start lies within one page width of the view origin: at width 1000 and offset -2300,
		// pages 2 and 3 qualify but not page 1.
		if (scaleMode == ScaleMode.FREE_SCALE) {
			pageVisible = page.getPageIndex() == currentPageIndex;
		} else {
			float pageWidth = getWidth() * getScale();
			float pageStart = page.getPageIndex() * pageWidth + offsetX;
			pageVisible = -pageWidth < pageStart && pageStart < pageWidth;
		}

		return pageVisible;
	}

	protected float getVisibleWidth(PageContent page) {
		RectF pageRect = getPageRect(page);
		RectF screenRect = new RectF(0.0f, 0.0f, getWidth(), getHeight());

		float visibleWidth = 0.0f;
		// intersects() checks first because intersect() rewrites screenRect; the result is 0 when
		// the slot is off screen.
		if (RectF.intersects(pageRect, screenRect)) {
			screenRect.intersect(pageRect);
			visibleWidth = screenRect.width();
		}

		return visibleWidth;
	}

	protected RectF getPageRect(PageContent page) {
		int pageIndex = page.getPageIndex();

		// Uses the whole view-sized slot scaled by the view scale, not the page's own content
		// size.
		float pageWidth = getWidth() * getScale();
		float pageHeight = getHeight() * getScale();

		float left = pageIndex * pageWidth + offsetX;
		float top = offsetY;

		return new RectF(left, top, pageWidth + left, pageHeight + top);
	}

	protected RectF getPageDisplayRect(PageContent page) {
		// Same layout rule as drawPage in unscaled content space: width 1000 gives 994 of content,
		// and a page 800 wide starts at 3 + 97 = 100 on page 0.
		float left = page.getPageIndex() * getWidth() + 3;
		float top = 3;
		float right = left + getContentWidth();
		float bottom = top + getContentHeight();

		float pageWidth = page.getWidth() * page.getScale();
		float pageHeight = page.getHeight() * page.getScale();

		if (getContentWidth() > pageWidth) {
			left += (getContentWidth() - pageWidth) / 2.0;
			right -= (getContentWidth() - pageWidth) / 2.0;
		}

		if (getContentHeight() > pageHeight) {
			top += (getContentHeight() - pageHeight) / 2.0;
			bottom -= (getContentHeight() - pageHeight) / 2.0;
		}

		return new RectF(left, top, right, bottom);
	}

	public void setDragState(float start_x, float start_y,
			float lastFocus_x, float lastFocus_y) {
		// Sets the values that dragTo and computeSwipeDelta read, without stopping a fling as
		// beginDrag does.
		startX = start_x;
		startY = start_y;
		lastFocusX = lastFocus_x;
		lastFocusY = lastFocus_y;
	}

	protected void invalidateIfVisible(PageContent page) {
		if (isPageVisible(page))
			pageView.invalidate();
	}

	public void zoomAt(float newScale, float centerX, float centerY) {
		// Same pivot-keeping formula as animateZoomAt, applied in one step: content under
		// (centerX, centerY) stays in place and the result is clamped to free bounds.
		switchToFreeScale();

		float previousscale = this.getScale();
		setScale(newScale);

		float newOffsetX = offsetX
				* this._scale
				/ previousscale
				+ (previousscale - this._scale)
						* centerX / previousscale;
		newOffsetX = clampFreeX(newOffsetX);

		float newOffsetY = offsetY * this._scale / previousscale;

		newOffsetY = (previousscale - this._scale)
				* centerY / previousscale + newOffsetY;

		newOffsetY = clampFreeY(newOffsetY);

		scrollTo(newOffsetX, newOffsetY);
	}

	@Override
	public void onDraw(Canvas canvas) {
		drawContent(canvas);
	
		if (showZoomBubble) {
			// The percentage is the inverse of scrollTo(int, x, y): page scale 2, view scale 2.22
			// and 320 dpi give 99.9 + 0.5, which rounds to "100%".
			String text = (int) (getDocument().getContent(currentPageIndex).getScale()
					* getScale()
					* 72
					/ pageView.getDpiX() * 100 + 0.5f)
					+ "%";
			drawZoomBubble(canvas, text);
		}
	}

	public void startZoomAnimation(
			float zoomSpeed,
			float pivotX,
			float pivotY) {

		// Entering FREE_SCALE and pausing tile requests before the first frame; stopZoomAnimation
		// ends the zoom and settles it.
		switchToFreeScale();
		isAnimating = true;

		zoomAnimator.start(zoomSpeed, pivotX, pivotY);
	}

	protected void drawContent(Canvas canvas) {
		if (getDocument() != null) {
			PageView.PageSource pageSource = pageView.getPageSource();
			if (pageSource != null) {
				// With a page source, an unloaded document shows its name, an invalid one draws
				// nothing, and one with zero pages shows its file path.
				if (getDocument().getState() == DocumentState.NOT_LOADED) {
					drawPageMessage(canvas, null, pageSource.getName());
					return;
				} else if (getDocument()
						.getState() == DocumentState.INVALID)
					return;

				if (getDocument().getNumPages() == 0) {
					drawPageMessage(canvas, null, pageSource.getFilePath());
					return;
				}
			}

			// After the translation and scale, pages are drawn in unscaled content coordinates,
			// and restore() undoes both.
			canvas.save();
			canvas.translate(offsetX, offsetY);
			canvas.scale(getScale(), getScale());

			if (scaleMode == ScaleMode.FIT_PAGE) {

				// While settling, only currentPageIndex is drawn; otherwise the offset-derived
				// page and, if visible, the next one are drawn, since FIT_PAGE can show two pages
				// mid-swipe.
				if (isFitPageSettling) {
					drawPage(canvas, getDocument().getContent(
							currentPageIndex));
				} else {
					PageContent current = null;

					current = getCurrentPage();
					drawPage(canvas, current);

					PageContent nextPage = getDocument().getContent(
							current.getPageIndex() + 1);
					if (isPageVisible(nextPage)) {
						drawPage(canvas, getDocument()
								.getContent(current.getPageIndex() + 1));
					}
				}

			} else if (scaleMode == ScaleMode.FREE_SCALE) {
				// FREE_SCALE draws only the current page.
				drawPage(canvas, getDocument().getContent(
						currentPageIndex));
			}

			canvas.restore();
		}
	}

	public void showBubbleAt(float x, float y) {
		// Unlike setBubblePosition, this also makes the bubble visible.
		bubbleX = x;
		bubbleY = y;
		showZoomBubble = true;
		pageView.invalidate();
	}

	public void zoomToActualSize(float x, float y) {
		PageContent current = getCurrentPage();
		// Same target as scrollTo(100, x, y): the page is shown at 100% on the bubble scale,
		// pivoting on (x, y).
		float scale = pageView.getDpiX() / (current.getScale() * 72);
		animateZoomAt(scale, x, y, x, y);
	}

}
