/*
 * A ScrollView that, after its normal drawing, shades its whole visible area with a translucent
 * grey fill and outlines it in the border colour set through setTextColor.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class BlockScrollView extends ScrollView {

	private Paint paint = new Paint ();
	private int borderColor = Color.BLACK;
	private Rect drawingRect = new Rect ();
	
	public BlockScrollView(Context context) {
		super(context);
	}

	public BlockScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setTextColor(int color) {
		// The mask keeps the RGB bits and ANDs the alpha with 0x88, so an opaque 0xff000000
		// becomes 0x88000000.
		borderColor = 0x88ffffff & color;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);	
			
			getDrawingRect(drawingRect);
			
			paint.setColor(0x33888888);
			paint.setStyle(Style.FILL_AND_STROKE);
			
			canvas.drawRect(drawingRect, paint);
			
			// Pulling the right and bottom edges in by one keeps the last row and column of the
			// stroke inside the filled area.
			--drawingRect.bottom;
			--drawingRect.right;
			
			paint.setColor(borderColor);
			paint.setStyle(Style.STROKE);
			
			canvas.drawRect(drawingRect, paint);
		} catch (Throwable th) {
		}
	}

}
