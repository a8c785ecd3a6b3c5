/*
 * A TextView that previews a border style. With style zero it draws as a plain TextView; with any
 * other style it draws no text, only a single styled horizontal line across its middle in the text
 * colour, through BorderPainter.drawStyledLine.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.excel.border.BorderPainter;

public class BorderStyleTextView extends TextView {
	protected short borderStyle = 0;
	protected final Rect borderRect = new Rect();
	protected final Paint paint = new Paint();

	public BorderStyleTextView(Context context) {
		super(context);
		VersionCompatibilityUtils.yE().b(this, 1);
	}

	public BorderStyleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		VersionCompatibilityUtils.yE().b(this, 1);
	}

	public BorderStyleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		VersionCompatibilityUtils.yE().b(this, 1);
	}
	
	public void setBorderStyle (short borderStyle) {
		this.borderStyle = borderStyle;
	}
	
	public short getBorderStyle () {
		return borderStyle;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (borderStyle == 0)
			super.onDraw(canvas);
		else {
			try {
				getDrawingRect(borderRect);
				
				paint.setStyle(Style.STROKE);
				
				// d is half the height, so the line sits at mid-height and is inset by d from each
				// side; a 40-high, 200-wide rect at left 0 gives y 20 from x 20 to x 180.
				int d = borderRect.height() >> 1;
				
				int x1 = borderRect.left + d;
				int y1 = d;
				int x2 = borderRect.right - d;
				int y2 = d;
				
				// The default colour of the text colour list is used, so the line follows whatever
				// text colour the view was given.
				final int color = getTextColors().getDefaultColor();
				
				BorderPainter.getInstance().drawStyledLine(canvas, paint, x1, y1, x2, y2, color, this.borderStyle);
			} catch (Throwable th) {
			}
		}
	}
}
