/*
 * A view that previews cell borders. It draws a white square, a light grey guide grid, styled
 * lines on the four edges, both diagonals and optional centre lines, then a green tick or a dark
 * veil, and a blue overlay while pressed. Each line pairs an ARGB colour with a border style short
 * that is handed to BorderPainter.drawStyledLine. The setters only store values, so a redraw is
 * needed to show changes. onDraw insets the drawing rect and then runs the five draw steps in a
 * fixed order, so later layers paint over earlier ones; touch down and up toggle the pressed
 * overlay.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenlerel.office.excel.border.BorderPainter;

public class BorderToggleButton extends View {

	/**
	 * When true the tick is drawn; when false the whole square is covered with a translucent black
	 * fill.
	 */
	protected boolean used = true;
	protected boolean pressed = false;
	
	protected int topColor = 0xffcfcfcf;
	protected short topBorder = 0;
	protected int bottomColor = 0xffcfcfcf;
	protected short bottomBorder = 0;
	protected int leftColor = 0xffcfcfcf;
	protected short leftBorder = 0;
	protected int rightColor = 0xffcfcfcf;
	protected short rightBorder = 0;
	/**
	 * The centre lines appear in both the grid and the borders only while their matching flag is
	 * set.
	 */
	protected boolean centerHorizontalUsed = false;
	protected int centerVerticalColor = 0xffcfcfcf;
	protected short centerVerticalBorder = 0;	
	protected boolean centerVerticalUsed = false;	
	protected int centerHorizontalColor = 0xffcfcfcf;
	protected short centerHorizontalBorder = 0;
	protected int diagonal0Color = 0xffcfcfcf;
	protected short diagonal0Border = 0;
	protected int diagonal1Color = 0xffcfcfcf;
	protected short diagonal1Border = 0;
	
	/**
	 * These are scratch objects shared by every draw step; rect is set and inset in onDraw, and
	 * each step reads it, so the steps must only run after that.
	 */
	protected final Rect rect = new Rect();
	protected final Paint paint = new Paint();
	protected final Path path = new Path();
	
	public BorderToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		paint.setAntiAlias(true);
	}

	public BorderToggleButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BorderToggleButton(Context context) {
		this(context, null);
	}
 
	public void setUsed (boolean used) {
		this.used = used;
	}
	
	public boolean isUsed () {
		return this.used;
	}
	
	public void setTopColor (int color) {
		this.topColor = color;
	}
	
	public int getTopColor () {
		return this.topColor;
	}
	
	public void setTopBorder (short border) {
		this.topBorder = border;
	}
	
	public short getTopBorder () {
		return this.topBorder;
	}
	
	public void setBottomColor (int color) {
		this.bottomColor = color;
	}
	
	public int getBottomColor () {
		return this.bottomColor;
	}
	
	public void setBottomBorder (short border) {
		this.bottomBorder = border;
	}
	
	public short getBottomBorder () {
		return this.bottomBorder;
	}
	
	public void setLeftColor (int color) {
		this.leftColor = color;
	}
	
	public int getLeftColor () {
		return this.leftColor;
	}
	
	public void setLeftBorder (short border) {
		this.leftBorder = border;
	}
	
	public short getLeftBorder () {
		return this.leftBorder;
	}
	
	public void setRightColor (int color) {
		this.rightColor = color;
	}
	
	public int getRightColor () {
		return this.rightColor;
	}
	
	public void setRightBorder (short border) {
		this.rightBorder = border;
	}
	
	public short getRightBorder () {
		return this.rightBorder;
	}
	
	public void setCenterHorizontalUsed (boolean used) {
		this.centerHorizontalUsed = used;
	}

	public void setCenterHorizontalColor (int color) {
		this.centerHorizontalColor = color;
	}
	
	public int getCenterHorizontalColor () {
		return this.centerHorizontalColor;
	}
	
	public void setCenterHorizontalBorder (short border) {
		this.centerHorizontalBorder = border;
	}
	
	public short getCenterHorizontalBorder () {
		return this.centerHorizontalBorder;
	}

	public void setCenterVerticalUsed (boolean used) {
		this.centerVerticalUsed = used;
	}

	public void setCenterVerticalColor (int color) {
		this.centerVerticalColor = color;
	}
	
	public int getCenterVerticalColor () {
		return this.centerVerticalColor;
	}
	
	public void setCenterVerticalBorder (short border) {
		this.centerVerticalBorder = border;
	}
	
	public short getCenterVerticalBorder () {
		return this.centerVerticalBorder;
	}
	
	public void setDiagonal0Color (int color) {
		this.diagonal0Color = color;
	}
	
	public int getDiagonal0Color () {
		return this.diagonal0Color;
	}
	
	public void setDiagonal0Border (short border) {
		this.diagonal0Border = border;
	}
	
	public short getDiagonal0Border () {
		return this.diagonal0Border;
	}
	
	public void setDiagonal1Color (int color) {
		this.diagonal1Color = color;
	}
	
	public int getDiagonal1Color () {
		return this.diagonal1Color;
	}
	
	public void setDiagonal1Border (short border) {
		this.diagonal1Border = border;
	}
	
	public short getDiagonal1Border () {
		return this.diagonal1Border;
	}
	
	protected void drawBackground (Canvas canvas) {
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setColor(Color.WHITE);
		canvas.drawRect(rect, paint);		
	}

	/**
	 * The guide lines sit one eighth of the height in from each edge; for a 160-pixel-high rect
	 * the offset is 20 and the stroke width is 160 >> 6 = 2.
	 */
	protected void drawGrid (Canvas canvas) {
		paint.setStyle(Style.STROKE);
		paint.setColor(0xffcfcfcf);

		int rectHeight = rect.height();
		
		int offset = rectHeight >> 3;
		
		float oldStrokeWidth = paint.getStrokeWidth();
		
		final int delta = rectHeight >> 6;
		// Below 64 pixels of height delta is 0 and the paint's current width is kept; the old
		// width is restored at the end so later steps are unaffected.
		if (delta > 0)
			paint.setStrokeWidth(delta);

		int y = rect.bottom - offset;
		canvas.drawLine(rect.left, y, rect.right, y, paint);

		int x = rect.left + offset;
		canvas.drawLine(x, rect.top, x, rect.bottom,	paint);

		x = rect.right - offset;
		canvas.drawLine(x, rect.top, x, rect.bottom, paint);

		y = rect.top + offset;
		canvas.drawLine(rect.left, y, rect.right, y, paint);

		
		if (centerHorizontalUsed) {
			// x is reused here as a vertical offset, so the line runs at half the height below the
			// top.
			x = rectHeight >> 1;
			canvas.drawLine(rect.left, x + rect.top, rect.right, x
					+ rect.top, paint);
		}

		if (centerVerticalUsed) {
			y = rect.width () >> 1;
			canvas.drawLine(y + rect.left, rect.top, y + rect.left, rect.bottom,
					paint);
		}

		if (delta > 0)
			paint.setStrokeWidth(oldStrokeWidth);
	}

	/**
	 * The border lines use the same one-eighth inset as the grid, so they land on the guide lines.
	 * y1 is the bottom line and y2 the top, so diagonal0 runs from top-left to bottom-right and
	 * diagonal1 from top-right to bottom-left.
	 */
	protected void drawBorders (Canvas canvas) {

		paint.setStyle(Style.STROKE);

		int rectHeight = rect.height();

		int offset = rectHeight >> 3;
		int y1 = rect.bottom - offset;
		int x1 = rect.left + offset;
		int x2 = rect.right - offset;
		int y2 = rect.top + offset;
		
		float oldStrokeWidth = paint.getStrokeWidth();
		final int delta = rectHeight >> 6;
		if (delta > 0)
			paint.setStrokeWidth(delta);
		
		BorderPainter painter = BorderPainter.getInstance();

		painter.drawStyledLine(canvas, paint, x1, y1, x2, y1, bottomColor,
				bottomBorder);
		
		painter.drawStyledLine(canvas, paint, x1, y2, x1, y1, leftColor,
				leftBorder);
		
		painter.drawStyledLine(canvas, paint, x2, y2, x2, y1, rightColor,
				rightBorder);
		
		painter.drawStyledLine(canvas, paint, x1, y2, x2, y2, topColor,
				topBorder);
		
		painter.drawStyledLine(canvas, paint, x1, y2, x2, y1, diagonal0Color,
				diagonal0Border);
		
		painter.drawStyledLine(canvas, paint, x2, y2, x1, y1, diagonal1Color,
				diagonal1Border);
		
		if (centerHorizontalUsed) {
			int y = rect.top + (rectHeight >> 1);
			painter.drawStyledLine(canvas, paint, x1, y, x2, y,
					centerHorizontalColor, centerHorizontalBorder);
		}
		
		if (centerVerticalUsed) {
			// x1 is overwritten here, so any code added below must not treat it as the left inset.
			x1 = rect.left + (rect.width() >> 1);
			painter.drawStyledLine(canvas, paint, x1, y2, x1, y1,
					centerVerticalColor, centerVerticalBorder);
		}
		
		if (delta > 0)
			paint.setStrokeWidth(oldStrokeWidth);
	}

	/**
	 * The tick sits in the upper-right area with a fixed 6-pixel stroke. For a 90 by 90 rect, d is
	 * 6 and offsetY is 20, so the path runs from (right-36, top+35) to (right-26, top+50) to
	 * (right-6, top+20).
	 */
	protected void drawCheckmark (Canvas canvas) {
		if (used) {
			paint.setStyle(Style.STROKE);
			paint.setColor(0xff008040);

			float oldStrokeWidth = paint.getStrokeWidth();
			paint.setStrokeWidth(6);

			int w = rect.width();
			int h = rect.height();
			int d = w / 14;
			int offsetY = h * 2 / 9;
			int x1 = rect.right - w / 3 - d;
			int y1 = rect.top + h / 6 + offsetY;
			int x2 = rect.right - (w * 2 / 9) - d;
			int y2 = rect.top + (h / 3) + offsetY;
			int x3 = rect.right - d;
			int y3 = rect.top + offsetY;

			path.reset();
			path.moveTo(x1, y1);
			path.lineTo(x2, y2);
			path.lineTo(x3, y3);
			canvas.drawPath(path, paint);

			paint.setStrokeWidth(oldStrokeWidth);
		} else {
			paint.setStyle(Style.FILL_AND_STROKE);
			paint.setColor(0xaa000000);

			canvas.drawRect(rect, paint);
		}
	}

	protected void drawPressedOverlay (Canvas canvas) {
		if (pressed) {
			paint.setStyle(Style.FILL_AND_STROKE);
			paint.setColor(0xaac6e5f7);
			canvas.drawRect(rect, paint);
		}
	}
	
	/**
	 * The drawing rect is inset by one sixteenth of its height on every side, 8 pixels for a
	 * height of 128, before the layered steps. Any exception during drawing is swallowed, leaving
	 * whatever was already painted.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		try {
			getDrawingRect(rect);
			
			int offset = rect.height() >> 4;
			rect.left += offset;
			rect.top += offset;
			rect.right -= offset;
			rect.bottom -= offset;
			
			// The order matters: background, then grid, borders, tick or veil, and last the
			// pressed overlay on top of everything.
			drawBackground (canvas);
			drawGrid (canvas);
			drawBorders (canvas);
			drawCheckmark (canvas);
			drawPressedOverlay (canvas);
		} catch (Throwable th) {
		}
	}
	
	/**
	 * A down inside the view's bounds sets pressed, and an up or cancel clears it, each with a
	 * redraw. Every path still hands the event to View's own handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        switch (action) {
			case MotionEvent.ACTION_DOWN: {
				if (!pressed) {
					final int left = getLeft();
					final int right = getRight();
					final int top = getTop();
					final int bottom = getBottom();

					// Adding left and top moves the local touch point into parent coordinates,
					// matching getLeft/getRight/getTop/getBottom; this is the same as checking
					// 0..width and 0..height.
					final float x = event.getX() + left;
					final float y = event.getY() + top;

					if (x < left)
						return super.onTouchEvent(event);
					else if (x > right)
						return super.onTouchEvent(event);
					else if (y < top)
						return super.onTouchEvent(event);
					else if (y > bottom)
						return super.onTouchEvent(event);

					pressed = true;
					postInvalidate();
				}
				break;
			}
					
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				if(pressed) {
					pressed = false;
					postInvalidate();
				}
				break;
			}
        }
		
		return super.onTouchEvent(event);
	}

}
