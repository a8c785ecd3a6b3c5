package com.fenlerel.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A thumb on the right edge of a long scrolling view. It shows where the view stands in its
 * range, and dragging it scrolls the view there at once.
 */
public class FastScroller {
	private final FastScrollHost host;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF thumbRect = new RectF();
	private final int thumbWidth;
	private final int thumbHeight;
	private int viewWidth;
	private int viewHeight;
	private int scrollY;
	private int range;
	private boolean dragging;
	private float dragOffset;

	public FastScroller(Context context, FastScrollHost host) {
		this.host = host;
		float density = context.getResources().getDisplayMetrics().density;
		thumbWidth = (int) (8 * density + 0.5f);
		thumbHeight = (int) (48 * density + 0.5f);
		paint.setColor(0x80606060);
	}

	/**
	 * Takes the view's scroll position, height and scroll range (content height plus one view),
	 * and places the thumb.
	 */
	public void updateScroll(View view, int scrollY, int viewHeight, int range) {
		this.scrollY = scrollY;
		this.viewHeight = viewHeight;
		this.range = range;
		this.viewWidth = view.getWidth();
		placeThumb();
	}

	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewWidth = w;
		viewHeight = h;
		placeThumb();
	}

	/**
	 * Drawn only while the content is at least two views high, where dragging pays off.
	 */
	public void draw(Canvas canvas) {
		if (isScrollable())
			canvas.drawRoundRect(thumbRect, thumbWidth / 2f, thumbWidth / 2f, paint);
	}

	/**
	 * A touch down on the thumb starts a drag; moves scroll the host until the finger is lifted.
	 * Returns whether the event was taken.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (isScrollable() && event.getX() >= thumbRect.left - thumbWidth
						&& event.getY() >= thumbRect.top && event.getY() <= thumbRect.bottom) {
					dragging = true;
					dragOffset = event.getY() - thumbRect.top;
					return true;
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				if (!dragging)
					return false;
				float track = viewHeight - thumbHeight;
				float top = Math.max(0, Math.min(track, event.getY() - dragOffset));
				int maxScroll = range - viewHeight;
				host.setScrollPosition(track > 0 ? (int) (top / track * maxScroll) : 0);
				host.invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!dragging)
					return false;
				dragging = false;
				return true;
		}
		return dragging;
	}

	private boolean isScrollable() {
		return viewHeight > 0 && range >= 2 * viewHeight;
	}

	private void placeThumb() {
		int maxScroll = range - viewHeight;
		float track = viewHeight - thumbHeight;
		float top = maxScroll > 0 ? track * Math.max(0, Math.min(scrollY, maxScroll)) / maxScroll : 0;
		thumbRect.set(viewWidth - thumbWidth, top, viewWidth, top + thumbHeight);
	}
}
