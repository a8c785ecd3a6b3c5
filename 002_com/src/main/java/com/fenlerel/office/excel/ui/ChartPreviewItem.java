/*
 * Draws one square chart thumbnail: a white backing, a tinted highlight when selected, the chart
 * that the DataProvider paints, and a title in the bottom inset. A click on an unselected item
 * reports its index back to the provider. setCalculatedWidth fixes the size, which onMeasure uses
 * for both sides. onSizeChanged then derives the inset rectangles that the draw passes in onDraw
 * rely on.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.excel.chart.CanvasPainter;

public class ChartPreviewItem extends View implements View.OnClickListener{

	protected final Rect contentRect = new Rect();
	protected final Rect bounds = new Rect();
	protected final Paint paint = new Paint();
	protected boolean selected = false;
	protected MultipleChartPreview.DataProvider listener;
	protected int index = -1;
	protected final Rect textRect = new Rect();
	protected final CanvasPainter textRenderer = new CanvasPainter(null);

	protected int calculatedWidth;
	protected int inset;



	public ChartPreviewItem(MultipleChartPreview.DataProvider listener, int index, Context ctx) {
		super(ctx);
		setClickable(true);
		setOnClickListener(this);
		this.listener = listener;
		this.index = index;
		VersionCompatibilityUtils.getInstance().setLayerType(this, 1);
	}


	protected void computeRects() {
		getDrawingRect(contentRect);
		bounds.set(contentRect);
		// An eighth of the height becomes the inset. Height 80 gives 10, so left, top and right
		// shrink by 10 and the bottom by 20, leaving room for the title. Below 8 pixels the shift
		// is 0, contentRect keeps the full area and inset keeps its old value.
		int dx = contentRect.height()>>3;
		if (dx>=1) {
			inset = dx;
			contentRect.left+=dx;
			contentRect.top+=dx;
			contentRect.right-=dx;
			contentRect.bottom-=(dx*2);
		}
	}


	protected void drawSelection(Canvas canvas) {
		if (selected) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(0xAAC6E5F7);
			canvas.drawRect(bounds, paint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The call order sets the stacking: backing, then the highlight over the full bounds, then
		// the chart, then the title. Any exception silently drops the rest of the frame.
		try{
			super.onDraw(canvas);
			drawBackground(canvas);
			drawSelection(canvas);
			drawContent(canvas);
			drawText(canvas);
		}catch (Throwable th){}
	}

	private void drawContent(Canvas canvas) {
		if(null != listener && index != -1){
			listener.drawPreview(index, canvas, contentRect);
		}
	}

	protected void drawBackground(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(0xFFFFFFFF);
		canvas.drawRect(contentRect, paint);
	}


	@Override
	public void onClick(View view) {
		// A click on an item that is already selected is ignored, and this method never changes
		// selected itself.
		if(!selected){
			listener.onPreviewSelected(index);
		}
	}


	@Override
	public void setSelected(boolean selected) {
		// Only stores the flag; no redraw is requested here.
		this.selected = selected;
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try{
			// The measure specs are ignored, so the item is always calculatedWidth square and
			// stays 0 by 0 until setCalculatedWidth is called.
			int desiredHeight = (int) (1f * calculatedWidth);
			setMeasuredDimension(calculatedWidth, desiredHeight);
		}catch (Throwable th){}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		try{
			// A failure here leaves the rects from the previous size in place.
			computeRects();
		}catch (Throwable th){}
		super.onSizeChanged(w, h, oldw, oldh);
	}



	public void setCalculatedWidth(int calculatedWidth) {
		this.calculatedWidth = calculatedWidth;
	}


	private void drawText(Canvas canvas) {
		String txt = listener.getPreviewTitle(index);
		if(null != txt){
			// The title band spans the full width and the last 1.6 insets of the square. With
			// width 200 and inset 10 it runs from y 184 to 200, and a bounds width of 220 gives
			// text size 20.
			textRect.set(0,
							(int) (1f * calculatedWidth- 1.6*inset),
							calculatedWidth,
							(int)(1f * calculatedWidth));
			textRenderer.canvas = canvas;
			textRenderer.setTextColor(0xFFFFFFFF);
			textRenderer.setTextSize(bounds.width()/11f);
			textRenderer.drawWrappedText(txt, textRect, 1);
		}
	}

}
