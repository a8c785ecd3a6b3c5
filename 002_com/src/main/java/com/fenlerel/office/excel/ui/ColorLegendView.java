/*
 * Draws one legend entry: a translucent highlight over the whole view when selected, then a square
 * colour swatch and a white text label to its right. Sizes come from screen density in the
 * four-argument constructor, so the one-argument constructor leaves them at zero. The highlight
 * and the label baseline both read drawingRect, which is only filled in onSizeChanged, so they
 * depend on the view having been laid out first.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class ColorLegendView extends View {
	private final Paint paint = new Paint();
	private Rect drawingRect = new Rect();
	private float _scale;
	private float textSize;
	private float unit;
	private String _name;
	private int _color;
	private boolean selected;

	public ColorLegendView(Context context) {
		super(context);
	}

	public ColorLegendView(Context context, String name, int color, boolean selected) {
		this(context);
		_name = name;
		_color = color;
		this.selected = selected;
		_scale = getContext().getResources().getDisplayMetrics().density;
		textSize = 16 * _scale;
		// Half of 48 dp in pixels; at density 2 this is 48, so the swatch spans 24 to 72 px on
		// both axes.
		unit = 48 * _scale / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
			// The highlight is painted first so the swatch and label stay on top of it.
			if (selected) {
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setColor(0xAA4CCFFF);
				canvas.drawRect(drawingRect, paint);
			}
			drawColorBox(canvas);
			// Any failure while drawing is swallowed, leaving the view partly drawn rather than
			// crashing.
			drawLabel(canvas);
		} catch (Throwable e) {
		}
	}

	private void drawColorBox(Canvas canvas) {
		paint.setColor(_color);
		canvas.drawRect(0.5f * unit, 0.5f * unit, 1.5f * unit, 1.5f * unit, paint);
	}

	private void drawLabel(Canvas canvas) {
		paint.setColor(Color.WHITE);
		paint.setTextSize(textSize);
		// The label starts two units in, just right of the swatch; its baseline sits at height /
		// 1.6, e.g. 62.5 px in a 100 px tall view.
		canvas.drawText(_name, 2 * unit, drawingRect.height() / 1.6f, paint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Keeps the highlight rectangle and label baseline in step with the view's current size.
		getDrawingRect(drawingRect);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setName(String name) {
		this._name = name;
	}

	public void setColor(int color) {
		this._color = color;
	}

}
