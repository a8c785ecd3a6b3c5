/*
 * Extends CellText with an inline editor that draws its own thin border and reports when typing
 * makes it taller. A TextWatcher marks each edit as pending, and onSizeChanged passes the new
 * height to the HeightChangeListener only when the line count rose, the view grew, an edit is
 * pending and row resizing is on. Unless word wrapped, the border height is capped at the minimum
 * height. Selection changes reach the SelectionChangeListener only while the view has focus and
 * the inherited updatingText flag is false.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class InlineCellText extends CellText
{
	public static interface HeightChangeListener
	{
		public void onHeightChanged(int newHeight);
	}
	
	public static interface SelectionChangeListener
	{
		public void onSelectionRangeChanged(int selStart, int selEnd);
	}
	
	private Paint borderPaint 			= new Paint();
	/**
	 * Copies of the values given to setMinHeight and setMinWidth, read by drawBorder; a minHeight
	 * of 0 means no cap.
	 */
	private int minHeight				= 0;
	private int minWidth				= 0;
	private HeightChangeListener 		heightChangeListener = null;
	private boolean 					wordWrapped = false;
	/**
	 * Set before each text change, cleared once a growth is reported or by resetPendingHeight.
	 */
	private boolean 					pendingHeightChange = false;
	/**
	 * Line count at the last size change, used to detect added lines.
	 */
	private int 						lastLineCount = 0;
	private boolean 					resizeRow = false;
	private SelectionChangeListener 	selectionChangeListener = null;	
	
	
	// Marks that the next height growth was caused by a text edit.
	class TextChangeWatcher implements TextWatcher
	{
		public void afterTextChanged(Editable s)
		{
			
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
			pendingHeightChange = true;
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
			
		}
		
	}
	public InlineCellText(Context context)
	{
		super(context);
		initPaint();
		addTextChangedListener(new TextChangeWatcher());
	}

	public InlineCellText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaint();
		addTextChangedListener(new TextChangeWatcher());
	}

	private void initPaint()
	{
		borderPaint.setAntiAlias(true);
		borderPaint.setStrokeWidth(1);
		borderPaint.setColor(0xA0000000);	
	}
	
	public void setHeightChangeListener(HeightChangeListener changeListener)
	{
		heightChangeListener = changeListener;
	}
	
	public void setSelectionChangeLIstener(SelectionChangeListener changeListener)
	{
		selectionChangeListener = changeListener;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		drawBorder(canvas);
	}
	
	@Override
	public void setMinHeight(int minHeight)
	{
		super.setMinHeight(minHeight);
		this.minHeight = minHeight;
	}
	
	@Override
	public void setMinWidth(int minWidth)
	{
		super.setMinWidth(minWidth);
		this.minWidth = minWidth;
	}
	
	/**
	 * Draws the left, bottom, right and top edges. Unwrapped, height is cut to minHeight and width
	 * raised to minWidth. With minHeight 40, a height of 60 gives 48 > 40, so the bottom line is
	 * dropped and edges end at 40; a height of 48 gives 38, so the bottom is drawn at 40.
	 */
	private void drawBorder(Canvas canvas)
	{
		if (borderPaint != null)
		{
			boolean drawBackShade = true;
			int width = 0;
			int height = 0;
			Rect drawRect = new Rect();
			getDrawingRect(drawRect);
			width = drawRect.width();
			height = drawRect.height();
			if (!wordWrapped)
			{
				if (minHeight > 0 && height > minHeight)
				{
					if (((height * 4) / 5) > minHeight)
						drawBackShade = false;
					height = minHeight;
				}
				if (width < minWidth)
					width = minWidth;
			}
			canvas.drawLine(drawRect.left, drawRect.top, drawRect.left, drawRect.top + height, borderPaint);
			if (drawBackShade)
				canvas.drawLine(drawRect.left, drawRect.top + height, drawRect.left + width, drawRect.top + height, borderPaint);
			canvas.drawLine(drawRect.left + width, drawRect.top + height, drawRect.left + width, drawRect.top, borderPaint);
			canvas.drawLine(drawRect.left + width, drawRect.top, drawRect.left, drawRect.top, borderPaint);
		}
	}
	public void resetPendingHeight()
	{
		pendingHeightChange = false;
	}
	
	/**
	 * Nothing is tracked without a listener. A rise in line count is recorded and redrawn, and
	 * reported only if the view also got taller during a pending edit; growth without more lines
	 * leaves the edit pending.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (heightChangeListener != null)
		{
			int newLineCount = getLineCount();
			if (newLineCount > lastLineCount)
			{
				lastLineCount = newLineCount;
				if (h > oldh && pendingHeightChange)
				{				
					if (resizeRow)
						heightChangeListener.onHeightChanged(h);
					pendingHeightChange = false;
				}
				invalidate();
			}
			else
				lastLineCount = newLineCount;
		}
	}
	
	public void setResizeRow(boolean resize)
	{
		resizeRow = resize;
	}
	
	public boolean getResizeRowState()
	{
		return resizeRow;
	}
	
	/**
	 * After this, the next size change with one or more lines counts as a rise.
	 */
	public void resetLineCount()
	{
		lastLineCount = 0;
	}
	
	public void setWordWrapped(boolean wrapped)
	{
		wordWrapped = wrapped;
	}
	
	@Override
	protected boolean isInline()
	{
		return true;
	}
	
	/**
	 * The listener gets the same start and end the superclass was given.
	 */
	@Override
	protected void onSelectionChanged(int selStart, int selEnd)
	{
		try
		{
			super.onSelectionChanged(selStart, selEnd);
			if (!updatingText && selectionChangeListener != null && hasFocus())
				selectionChangeListener.onSelectionRangeChanged(selStart, selEnd);
		}
		catch (Throwable e)
		{
			super.onSelectionChanged(selStart, selEnd);
		}
	}
}
