package com.fenlerel.android.ui;

/**
 * A view that a {@link FastScroller} scrolls: it tells the scroll range and takes the position the
 * thumb was dragged to.
 */
public interface FastScrollHost {
	int computeVerticalScrollRange();

	/**
	 * Scrolls to the vertical position (0 to range minus the view height) the thumb stands for.
	 */
	void setScrollPosition(int position);

	void invalidate();
}
