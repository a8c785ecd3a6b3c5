package com.fenlerel.office.word.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.fenlerel.office.word.TableStyleDialog;
import com.fenlerel.office.word.TableStyleRenderer;

/**
 * A sample table drawn in one table style, for the list of the table style dialog. The renderer
 * draws it and gives its size.
 */
public class TableStylePreview extends View
{
	private TableStyleRenderer renderer;
	private TableStyleDialog.TableStyleItem item;

	public TableStylePreview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setRenderer(TableStyleRenderer renderer)
	{
		this.renderer = renderer;
		requestLayout();
	}

	public void setItem(TableStyleDialog.TableStyleItem item)
	{
		this.item = item;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (renderer == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(resolveSize(renderer.getPreviewWidth(), widthMeasureSpec),
				resolveSize(renderer.getPreviewHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (renderer != null && item != null)
			renderer.drawStyle(canvas, item);
	}
}
