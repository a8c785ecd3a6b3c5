/*
 * Clickable base view that supplies helpers for drawing a small grid sample: a white background,
 * two vertical and three horizontal lines, four black marks and a translucent overlay while
 * pressed. onDraw only recomputes the grid geometry into the shared fields, so a subclass must
 * call super.onDraw before the draw helpers, which read those fields. Touch handling sets pressed
 * on a down event inside the view and clears it on up or cancel, redrawing each time.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public abstract class GridPatternView extends View {
	/**
	 * Reset from getDrawingRect on every update, so the inset is applied once per draw and does
	 * not build up.
	 */
	protected final Rect bounds = new Rect();

	protected final Paint paint = new Paint();

	protected int cellWidth = 0;
	protected int cellHeight = 0;
	protected int gridLeft = 0;
	protected int gridTop = 0;

	protected boolean pressed = false;

	public GridPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	protected void updateGridBounds() {
		getDrawingRect(bounds);

		cellWidth = 0;
		cellHeight = 0;
		gridLeft = 0;
		gridTop = 0;

		// inset the drawing area by a sixteenth of its height
		int offset = bounds.height() >> 4;

		// A view under 16 px tall gets an offset of 0, keeps all cell fields at zero and is drawn
		// without the inset.
		if (offset >= 1) {
			bounds.left += offset;
			bounds.top += offset;
			bounds.right -= offset;
			bounds.bottom -= offset;

			// Two cell widths across and four rows down. For a 108x64 view: offset 4, bounds
			// 100x56 with left 4, cellWidth 50, cellHeight 14, gridLeft 29.
			cellWidth = bounds.width() >> 1;
			cellHeight = bounds.height() >> 2;

			gridLeft = bounds.left + (cellWidth >> 1);
			gridTop = bounds.top;
		}
	}

	protected void drawBackground(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(0xFFFFFFFF);
		canvas.drawRect(bounds, paint);
	}

	protected void drawGridLines(Canvas canvas) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFFCFCFCF);

		// Vertical lines at gridLeft and gridLeft plus one cell, 29 and 79 in the example, leaving
		// a half-cell margin on each side.
		canvas.drawLine(gridLeft, bounds.top, gridLeft, bounds.bottom, paint);

		final int x2 = gridLeft + cellWidth;
		canvas.drawLine(x2, bounds.top, x2, bounds.bottom, paint);

		// Draws the three inner row boundaries; with top 4 and cellHeight 14 they fall at 18, 32
		// and 46.
		for (
			int y = gridTop + cellHeight, i = 0;
			i < 3;
			y += cellHeight, ++i
		) {
			canvas.drawLine(bounds.left, y, bounds.right, y, paint);
		}
	}

	protected void drawMarks(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(0xFF000000);

		// A mark is a third of a cell wide and a quarter of a cell high; nothing is drawn if
		// either rounds below 1.
		int w = cellWidth / 3;

		if (w >= 1) {
			int h = cellHeight >> 2;

			if (h >= 1) {
				int x1 = gridLeft + (cellWidth >> 1);
				// Centres the mark vertically in its row, plus one pixel; in the example w is 16,
				// h is 3, x1 is 54 and y1 is 10.
				int y1 = gridTop + 1 + ((cellHeight - h) >> 1);
				int x2 = x1 + w;
				int y2 = y1 + h;

				// One mark per row, each shifted down by a full cell height.
				for (int i = 0; i < 4; ++i) {
					canvas.drawRect(x1, y1, x2, y2, paint);
					y1 += cellHeight;
					y2 += cellHeight;
				}
			}
		}
	}

	protected void drawPressedOverlay(Canvas canvas) {
		if (pressed) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(0xAAC6E5F7);
			canvas.drawRect(bounds, paint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
			// Only the geometry is refreshed here; drawing is left to subclasses.
			updateGridBounds();
		} catch (Throwable ignore) {
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (!pressed) {
					int left = getLeft();
					int right = getRight();
					int top = getTop();
					int bottom = getBottom();

					// getX and getY are view-relative, so adding left and top moves the point into
					// the parent coordinates that getLeft and friends use.
					float x = event.getX() + left;
					float y = event.getY() + top;

					if (x < left) {
						return super.onTouchEvent(event);
					} else if (x > right) {
						return super.onTouchEvent(event);
					} else if (y < top) {
						return super.onTouchEvent(event);
					} else if (y > bottom) {
						return super.onTouchEvent(event);
					}

					// postInvalidate triggers a redraw so drawPressedOverlay can show the
					// highlight.
					pressed = true;
					postInvalidate();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			// Both release and cancel clear the pressed state so the overlay never stays on after
			// the gesture ends.
			case MotionEvent.ACTION_UP:
				if (pressed) {
					pressed = false;
					postInvalidate();
				}
				break;
			default:
				break;
		}
		// Every event still reaches View's handler, so click listeners fire as usual.
		return super.onTouchEvent(event);
	}

}
