/*
 * Draws a callout pointer: a light band across the top third of the view, with a downward triangle
 * whose tip sits at the horizontal centre shifted by centerOffset. The shape is outlined in
 * translucent black on every side except the top. setCenterOffset only stores the shift, which
 * takes effect on the next draw.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

public class SheetTabPopupPointer extends View {

	private Rect bounds = new Rect();
	private Path path = new Path();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int centerOffset = 0;
	
	public SheetTabPopupPointer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		init(context);
	}

	public SheetTabPopupPointer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public void setCenterOffset(int offset) {
		centerOffset = offset;
	}

	private void init(Context context) {
		try {
			paint.setColor(0x77000000);
		} catch (Throwable t) {}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			getDrawingRect(bounds);
			int state = canvas.save();
			
			path.reset();
			int h = bounds.height();
			int w = bounds.width();
			int pH = h / 3;
			int pW = w / 5;
			int mW = (w - pW) / 2;
			int cW = w / 2;
			int hW = pW / 2;
			
			// Clamps the tip so the triangle's base, a fifth of the width, stays inside the view,
			// and stores the clamped value back. Example with left 0 and width 100: the base is
			// 20, so the offset is held to -40..40 and the tip to x 10..90.
			if (centerOffset + cW < bounds.left + hW)
				centerOffset = bounds.left + hW - cW;
			else if (centerOffset + cW > bounds.right - hW)
				centerOffset = bounds.right - hW - cW;
			
			path.moveTo(bounds.left, bounds.top);
			path.lineTo(bounds.right, bounds.top);
			path.lineTo(bounds.right, bounds.top + pH);
			path.lineTo(bounds.right - mW + centerOffset, bounds.top + pH);
			path.lineTo(cW + centerOffset, bounds.bottom);
			path.lineTo(bounds.left + mW + centerOffset, bounds.top + pH);
			path.lineTo(bounds.left, bounds.top + pH);
			path.lineTo(bounds.left, bounds.top);
			path.close();
			
			canvas.clipRect(bounds);
			
			paint.setColor(0xffe6e6e6);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawPath(path, paint);
			paint.setColor(0x77000000);
			
			// The outline path is left open along the top edge, so only the band's sides and lower
			// edge and the triangle are stroked.
			path.reset();
			path.moveTo(bounds.right, bounds.top);
			path.lineTo(bounds.right, bounds.top + pH);
			path.lineTo(bounds.right - mW + centerOffset, bounds.top + pH);
			path.lineTo(cW + centerOffset, bounds.bottom);
			path.lineTo(bounds.left + mW + centerOffset, bounds.top + pH);
			path.lineTo(bounds.left, bounds.top + pH);
			path.lineTo(bounds.left, bounds.top);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, paint);
			
			canvas.restoreToCount(state);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	
}
