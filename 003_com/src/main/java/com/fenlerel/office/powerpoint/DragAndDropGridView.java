/*
 * Shows thumbnails in a grid that grows to full height inside a parent ScrollView and lets the
 * user reorder the items. A long press on an item starts a touch drag (dragState 1): a copy of the
 * thumbnail follows the finger, each move onto another cell calls adapter.moveItem, and the parent
 * is kept from intercepting and is scrolled near its edges. Releasing the D-pad centre key toggles
 * keyboard drag mode (dragState 3), where each key that changes the selection carries the item
 * along. A down outside every item sets dragState 2, which blocks the long press.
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

public class DragAndDropGridView extends GridView implements GestureDetector.OnGestureListener {

	private Bitmap dragBitmap;
	private int dragPosition;
	private int dragX;
	private int dragY;
	private int downX;
	private int downY;
	private int moveStartX;
	private int moveStartY;
	/**
	 * Cell the current touch went down on, or the item's cell in keyboard drag mode; moves off
	 * every cell fall back to it, and a cancel returns the item to it.
	 */
	private int lastPosition;
	private int dragState = 0;
	ThumbnailAdapter adapter;
	private ScrollView parentScrollView;
	GestureDetector gestureDetector;
	private static final float[] colorMatrixValues;
	private boolean dragEnabled;
	private boolean reordered = false;

	static {
		// 4x5 ColorMatrix rows: red, green and blue pass through unchanged, and the alpha row
		// ignores the source, so every pixel of the drag image gets the same constant alpha.
		colorMatrixValues = new float[] { 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 158 };
	}

	/**
	 * Draws the thumbnail at dragPosition through the colour filter into a new ARGB_4444 bitmap of
	 * the same size; the adapter must return a non-null thumbnail there.
	 */
	private Bitmap createDragBitmap() {
		Bitmap source = adapter.getThumbnail(dragPosition);
		Bitmap dest = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(dest);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrixValues));
		canvas.drawBitmap(source, 0, 0, paint);
		return dest;
	}

	public DragAndDropGridView(Context context, ScrollView scrollView, boolean enableDrag) {
		super(context);
		initDrag(context, scrollView, enableDrag);
	}

	private void initDrag(Context context, ScrollView scrollView, boolean enableDrag) {
		
		parentScrollView = scrollView;
		gestureDetector = new GestureDetector(context, this);
		dragEnabled = enableDrag;
	}
	
	public void setDragAdapter(ThumbnailAdapter thumbAdapter) {
		adapter = thumbAdapter;
		setAdapter(thumbAdapter);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// The image is hidden just after a swap until the finger moves on. Each half-size is
		// padded by 5, so the image sits 5 px up and left of the finger: a 100x60 bitmap at
		// (200,150) is drawn from (145,115).
		if (dragBitmap != null && !reordered) {
			int shadow = 5;
			int halfWidth = (dragBitmap.getWidth() >> 1) + shadow;
			int halfHeight = (dragBitmap.getHeight() >> 1) + shadow;
			canvas.drawBitmap(dragBitmap, dragX - halfWidth, dragY - halfHeight, null);
		}
	}

	public boolean onDown(MotionEvent e) { return false; }

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		boolean result = super.onKeyMultiple(keyCode, repeatCount, event);
		// Repeated keys in keyboard drag mode: the superclass has already moved the selection, so
		// the item is carried from lastPosition to the newly selected cell.
		if (dragState == 3) {
			int newPosition = getSelectedItemPosition();
			if (newPosition != lastPosition && newPosition >= 0 && lastPosition >= 0) {
				adapter.moveItem(lastPosition, newPosition);
				lastPosition = newPosition;
				invalidateViews();
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = super.onKeyUp(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			if (dragState == 0) { // entering drag mode
				dragState = 3;
				lastPosition = getSelectedItemPosition();
				return true;
			} else if (dragState == 3) { // exiting drag mode
				dragState = 0;
				return true;
			}
		} else {
			if (dragState == 3) {
				int newPosition = getSelectedItemPosition();
				if (newPosition != lastPosition && newPosition >= 0 && lastPosition >= 0) {
					adapter.moveItem(lastPosition, newPosition);
					lastPosition = newPosition;
					invalidateViews();
					return true;
				}
			}
		}
		return result;
	}

	public void onLongPress(MotionEvent e) {
		// Only a down that landed on an item leaves dragState at 0, so a long press on empty space
		// or during a drag does nothing; blocking interception keeps the ScrollView from taking
		// the following moves.
		if (dragState == 0) {
			dragState = 1;
			reordered = false;
			dragBitmap = createDragBitmap();
			dragX = (int) e.getX();
			dragY = (int) e.getY();
			invalidate();
			parentScrollView.requestDisallowInterceptTouchEvent(true);
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a huge size lets the grid take the height of all its rows, so the parent
		// ScrollView does the scrolling; shifting right by 3 keeps the size within the bits a
		// MeasureSpec can hold.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 3,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
	
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) { }

	public boolean onSingleTapUp(MotionEvent e) { return false; }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;

		if (dragState == 3) {
			dragState = 0;
		}
		
		// During a touch drag the gesture detector is skipped; otherwise it sees each event first
		// so it can report a long press, and an event it handles goes straight to the superclass.
		if (dragEnabled && (dragState == 1 || !gestureDetector.onTouchEvent(event))) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = (int) event.getX();
				downY = (int) event.getY();
				lastPosition = pointToPosition(downX, downY);
				if (lastPosition >= 0 && lastPosition < adapter.getCount()) {
					dragPosition = lastPosition;
					dragState = 0;
				} else {
					dragState = 2;
				}
				break;
			case MotionEvent.ACTION_UP:
				dragBitmap = null;
				invalidate();
				// Ending a drag selects the item at its final cell and consumes the up, so the
				// superclass never treats it as a click.
				if (dragState == 1) {
					setSelection(dragPosition);
					dragState = 0;
					return true;
				} else {
					dragState = 0;
					parentScrollView.requestDisallowInterceptTouchEvent(false);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (dragState == 1 && dragPosition != lastPosition) {
						adapter.moveItem(dragPosition, lastPosition);
						setSelection(lastPosition);
						invalidateViews();
				}
				dragState = 0;
				parentScrollView.requestDisallowInterceptTouchEvent(false);
				dragBitmap = null;
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragState == 1) {
					int newX = (int) event.getX();
					int newY = (int) event.getY();
					if (reordered) {
						// After a swap the image stays hidden until the finger travels more than
						// 50 px (x plus y distance) from the swap point; for example, going from
						// (100,100) to (130,125) is 55.
						if (Math.abs(moveStartX - newX) + Math.abs(moveStartY - newY) > 50)
						reordered = false;
					}
					int nowPosition = pointToPosition(newX, newY);
					if (nowPosition < 0) {
						nowPosition = lastPosition;
					}
					if (nowPosition != dragPosition) {
						adapter.moveItem(dragPosition, nowPosition);
						dragPosition = nowPosition;
						invalidateViews();
						reordered = true;
						moveStartX = newX;
						moveStartY = newY;
						performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
					}
					dragX = newX;
					dragY = newY;
					invalidate();

					// Converts to the scroll view's visible frame, then scrolls 10 px per move
					// while the finger is within 20 px of its top or bottom.
					newY -= parentScrollView.getScrollY();
					if (newY < parentScrollView.getTop() + 20) {
						parentScrollView.scrollBy(0, -10);
					} else if (newY > parentScrollView.getBottom() - 20) {
						parentScrollView.scrollBy(0, 10);
					}
					result = true;
				}
				break;
			}

			if (!result) {
				result = super.onTouchEvent(event);
			}
		} else {
			result = super.onTouchEvent(event);
		}

		return result;
	}
}
