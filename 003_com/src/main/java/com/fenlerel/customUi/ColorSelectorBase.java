/*
 * Draws a TextView's text shifted to the right of a round color swatch, with a radial ring around
 * the swatch that uses its pressed colors while the view is pressed. onMeasure widens the view by
 * twice the content height to leave room for the swatch. onSizeChanged rebuilds the ring gradients
 * for the new size, and onDraw paints the text, then the swatch, then the ring. Clicks and the
 * enter or D-pad center keys go to onColorSelected, which subclasses override. When hasColor is
 * false, a pale crossed-out swatch is drawn instead of _color.
 */
package com.fenlerel.customUi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

public class ColorSelectorBase extends TextView
{

	/**
	 * Gradient stops are evenly spaced from the centre to the edge. The first two entries are
	 * transparent, so only the outer part of the circle shows the ring.
	 */
	protected final int[] normalColors = new int[] { 0, 0, 0xFFD5D5D5, 0xFF919191 };
	protected final int[] pressedColors = new int[] { 0, 0, 0xFFFAE18A, 0xFFFEC500 };
	protected boolean hasColor;
	protected int _color;
	protected Rect bounds = new Rect();
	protected Paint circlePaint = new Paint();
	protected Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected TextPaint textPaint = new TextPaint();
	protected boolean fromDialog = false;

	public ColorSelectorBase(Context context, AttributeSet attrs)
	{
		super(context, attrs, android.R.attr.textAppearanceMedium);
		setFocusable(true);
		setBackgroundColor(0x00000000);
		init();
	}

	private void init()
	{
		setClickable(true);

		circlePaint.setFlags(0);
		circlePaint.setShader(null);

		_color = Color.WHITE;
		hasColor = false;
	}

	private void updateGradients()
	{
		// The swatch square takes the content height as its side and starts half a side in from
		// the left padding. With height 40 and no padding, bounds is (20,0,60,40), the centre is
		// (40,20) and the ring radius is 40*2/5 = 16.
		int sz = getHeight() - getPaddingTop() - getPaddingBottom();
		int x = getPaddingLeft() + sz / 2;
		int y = getPaddingTop() + 0;
		bounds.set(x, y, x + sz, y + sz);

		int cx = (bounds.left + bounds.right) / 2;
		int cy = (bounds.top + bounds.bottom) / 2;
		int r = bounds.width() * 2 / 5;

		// A zero-height view gives radius 0, and the paints then keep their previous gradients.
		if(r > 0)
		{
			RadialGradient gr = new RadialGradient(cx, cy, r, normalColors, null, Shader.TileMode.CLAMP);
			normalPaint.setShader(gr);
			normalPaint.setStyle(Paint.Style.FILL);

			gr = new RadialGradient(cx, cy, r, pressedColors, null, Shader.TileMode.CLAMP);
			pressedPaint.setShader(gr);
			pressedPaint.setStyle(Paint.Style.FILL);
		}
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		invalidate();
	}

	public int getColor()
	{
		return _color;
	}


	protected void onColorSelected()
	{
	}

	public boolean isFromDialog()
	{
		return fromDialog;
	}

	/**
	 * Lets subclasses fire the click listeners without the extra onColorSelected call that
	 * performClick adds.
	 */
	public boolean superPerformClick()
	{
		return super.performClick();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int sz = getHeight() - getPaddingTop() - getPaddingBottom();
		// Draw the text to the right of the color circle
		canvas.translate(sz * 2, 0);

		super.onDraw(canvas);
		// Undoes the shift so the circle is drawn in the same coordinates that updateGradients
		// used for bounds.
		canvas.translate(-(sz * 2), 0);

		circlePaint.setStyle(Paint.Style.FILL);
		if(!hasColor)
		{
			circlePaint.setColor(0xfff2f2f2);
		}
		else
		{
			circlePaint.setColor(_color);
		}
		int cx = (bounds.left + bounds.right) / 2;
		int cy = (bounds.top + bounds.bottom) / 2;
		// With the 40-pixel square above, the swatch radius is 280/25 = 11, and each cross arm
		// reaches 11*4/5 = 8 pixels from the centre.
		int r = bounds.width() * 7 / 25;
		canvas.drawCircle(cx, cy, r, circlePaint);

		if(!hasColor)
		{
			int c = r * 4 / 5;
			circlePaint.setStyle(Paint.Style.STROKE);
			circlePaint.setColor(0xFFD7D7D6);
			canvas.drawLine(cx - c, cy - c, cx + c, cy + c, circlePaint);
			canvas.drawLine(cx - c, cy + c, cx + c, cy - c, circlePaint);
		}

		r = bounds.width() * 2 / 5;
		// The ring is drawn last, over the swatch. drawableStateChanged invalidates the view, so a
		// change in pressed state repaints with the other paint.
		Paint p = isPressed() ? pressedPaint : normalPaint;
		canvas.drawCircle(cx, cy, r, p);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		switch(keyCode)
		{
			// These keys call onColorSelected directly and skip performClick, so click listeners
			// are not notified.
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				handled = true;
				onColorSelected();
				break;
		}

		if(!handled)
			return super.onKeyDown(keyCode, event);
		else
			return handled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		int sz = h - getPaddingTop() - getPaddingBottom();
		// Adds 2*sz to the text width, matching the 2*sz shift of the text in onDraw.
		setMeasuredDimension(w + (sz << 1), h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		updateGradients();
	}

	@Override
	public boolean performClick()
	{
		// Click listeners run first, then the subclass hook. The result is true whatever super
		// returned.
		super.performClick();

		onColorSelected();
		return true;
	}

	public void setColor(int color)
	{
		// Leaves hasColor unchanged, so a selector drawn crossed out stays crossed out.
		this._color = color;
		invalidate();
	}

}
