/*
 * Shows slide thumbnails in a grid inside a ScrollView and lets the user reorder them by
 * long-press dragging, when drag was enabled in the constructor, or from the keyboard by toggling
 * a move mode with DPAD center. A long press takes a tinted copy of the pressed thumbnail; each
 * move into another cell calls adapter.moveSlide at once, and draw paints the copy under the
 * finger. While dragging, the parent ScrollView is told not to intercept touches and is scrolled
 * near its edges. setListAdapter must run before touches or keys arrive, since the handlers call
 * adapter directly.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ScrollView;

public class DragGridView extends GridView implements GestureDetector.OnGestureListener
{
	/**
	 * In the 4x5 ColorMatrix layout the first three rows pass red, green and blue through, while
	 * the last row drops source alpha and uses the constant in its last column, so the drag copy
	 * is drawn partly transparent.
	 */
	static final private float[] DRAG_TINT_MATRIX = new float[] {1.0f, 0, 0, 0, 0,
			0, 1.0f, 0, 0, 0,
			0, 0, 1.0f, 0, 0,
			0, 0, 0, 0, 158};
	private ScrollView scrollView;
	private boolean dragEnabled;
	SlideListAdapter adapter;
	private int dragPosition;
	/**
	 * 0 idle, 1 touch drag running after a long press, 2 touch went down outside every item, 3
	 * keyboard move mode toggled by DPAD center.
	 */
	private int dragState = 0;
	private int startPosition;
	/**
	 * True right after a swap; draw hides the floating copy until the finger moves more than 50 px
	 * from lastX/lastY.
	 */
	private boolean pendingMove = false;
	private int lastX, lastY;
	private int downX, downY;
	private int dragX, dragY;
	private Bitmap dragBitmap;
	GestureDetector gestureDetector;

	public DragGridView(Context context, ScrollView parentScrollView, boolean dragNdropEnabled)
	{
		super(context);

		init(context, parentScrollView, dragNdropEnabled);
	}

	private void init(Context context, ScrollView parentScrollView, boolean dragNdropEnabled)
	{
		scrollView = parentScrollView;
		gestureDetector = new GestureDetector(context, this);
		dragEnabled = dragNdropEnabled;
	}

	public void setListAdapter(SlideListAdapter slideListAdapter)
	{
		adapter = slideListAdapter;
		setAdapter(adapter);
	}

	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return false;
	}

	public void onLongPress(MotionEvent e)
	{
		// Starts only from idle, so state 2 blocks a drag; dragPosition was already set by the
		// ACTION_DOWN handling before the detector's long-press timer fires.
		if (dragState == 0) {
			dragState = 1;
			pendingMove = false;
			dragBitmap = getDragBitmap();
			dragX = (int)e.getX();
			dragY = (int)e.getY();
			invalidate();
			scrollView.requestDisallowInterceptTouchEvent(true);
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		}
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	public void onShowPress(MotionEvent e)
	{
	}

	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean rv;
		int x, y, position;

		if (dragState == 3)
			dragState = 0;

		// While dragging the detector is skipped, so no new long press starts; its callbacks all
		// return false, so it does not claim the event and the switch below still runs.
		if (!dragEnabled || dragState != 1 && gestureDetector.onTouchEvent(event))
		{
			rv = super.onTouchEvent(event);
		}
		else
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					downX = (int)event.getX();
					downY = (int)event.getY();
					startPosition = pointToPosition(downX, downY);
					if (startPosition < 0 || startPosition >= adapter.getCount())
					{
						dragState = 2;
						break;
					}

					dragPosition = startPosition;
					dragState = 0;
					break;

				case MotionEvent.ACTION_UP:
					dragBitmap = null;
					invalidate();

					// The slide was already moved during ACTION_MOVE, so ending a drag only
					// selects its final cell; returning true keeps GridView from handling the
					// release.
					if (dragState == 1)
					{
						setSelection(dragPosition);
						dragState = 0;
						return true;
					}

					dragState = 0;

					scrollView.requestDisallowInterceptTouchEvent(false);
					break;

				case MotionEvent.ACTION_CANCEL:
					// A cancelled drag puts the slide back, e.g. dragged from 2 to 5 gives
					// moveSlide(5, 2).
					if (dragState == 1 && dragPosition != startPosition)
					{
						adapter.moveSlide(dragPosition, startPosition);
						setSelection(startPosition);
						invalidateViews();
					}

					dragState = 0;

					scrollView.requestDisallowInterceptTouchEvent(false);
					dragBitmap = null;
					invalidate();
					break;

				case MotionEvent.ACTION_MOVE:
					if (dragState == 1)
					{
						x = (int)event.getX();
						y = (int)event.getY();

						// Example: after a swap at (100, 100), a move to (130, 125) covers 30 + 25
						// = 55 > 50 and shows the copy again.
						if (pendingMove && Math.abs(lastX - x) + Math.abs(lastY - y) > 50)
							pendingMove = false;

						position = pointToPosition(x, y);

						// Over empty space the target is the start cell, so the slide returns to
						// where the drag began.
						if (position < 0)
							position = startPosition;

						if (position != dragPosition)
						{
							/* Item has been dragged over another one */
							adapter.moveSlide(dragPosition, position);
							dragPosition = position;
							invalidateViews();

							/* Allow swapping only once (avoids endless swapping) */
							pendingMove = true;
							lastX = x;
							lastY = y;
							performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
						}

						dragX = x;
						dragY = y;
						invalidate();

						// Handle scrolling if necessary
						int yRel = y - scrollView.getScrollY(); // y coord in the scrollview's coordinate system
						// Within 20 px of the scroll view's top or bottom edge, each move event
						// scrolls it by 10 px.
						if (yRel < scrollView.getTop() + 20)
							scrollView.scrollBy(0, -10);
						else if (yRel > scrollView.getBottom() - 20)
							scrollView.scrollBy(0, 10);

						return true;
					}
					break;

				default:
					break;
			}

			rv = super.onTouchEvent(event);
		}

		return rv;
	}

	private Bitmap getDragBitmap()
	{
		Bitmap orig = adapter.getThumbnail(dragPosition);
		Bitmap bm = Bitmap.createBitmap(orig.getWidth(), orig.getHeight(), Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bm);
		Paint paint = new Paint();

		paint.setColorFilter(new ColorMatrixColorFilter(DRAG_TINT_MATRIX));
		canvas.drawBitmap(orig, 0, 0, paint);

		return bm;
	}

	/**
	 * Centres the copy on the finger, shifted 5 px up and left: a 100x80 copy at (200, 300) is
	 * drawn at (145, 255).
	 */
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		if (dragBitmap != null && !(pendingMove))
			canvas.drawBitmap(dragBitmap, dragX - (dragBitmap.getWidth() >> 1) - 5,
					dragY - (dragBitmap.getHeight() >> 1) - 5, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// parent is a ScrollView; must fool it into believing the view
		// is large enough to contain all its items

		heightMeasureSpec = MeasureSpec.makeMeasureSpec(0x0fffffff, MeasureSpec.AT_MOST);
		// With AT_MOST and a size far beyond any screen, GridView measures all its rows, so the
		// ScrollView does the scrolling.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		boolean rv;
		int targetPosition;

		rv = super.onKeyMultiple(keyCode, repeatCount, event);

		// In keyboard move mode the slide follows the selection: startPosition 3 and a new
		// selection 4 give moveSlide(3, 4), and startPosition becomes 4.
		if (dragState == 3)
		{
			targetPosition = getSelectedItemPosition();
			if (targetPosition != startPosition && targetPosition >= 0 && startPosition >= 0)
			{
				adapter.moveSlide(startPosition, targetPosition);
				startPosition = targetPosition;
				invalidateViews();
				rv = true;
			}
		}

		return rv;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean rv;
		int targetPosition;

		rv = super.onKeyUp(keyCode, event);
		// DPAD center toggles between states 0 and 3; in states 1 and 2 it does nothing extra.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		{
			if (dragState == 0)
			{
				dragState = 3;
				startPosition = getSelectedItemPosition();
				rv = true;
			}
			else if (dragState == 3)
			{
				dragState = 0;
				rv = true;
			}
		}
		else
		{
			if (dragState == 3)
			{
				targetPosition = getSelectedItemPosition();
				if (targetPosition != startPosition && targetPosition >= 0 && startPosition >= 0)
				{
					adapter.moveSlide(startPosition, targetPosition);
					startPosition = targetPosition;
					invalidateViews();
					rv = true;
				}
			}
		}

		return rv;
	}
}
