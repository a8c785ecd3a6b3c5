/*
 * An editable cell text view that always allows expansion, draws a thin translucent border around
 * itself and reports growth to a height listener. A text watcher sets textChanged before every
 * edit. onSizeChanged compares the current line count with the last recorded one; when lines were
 * added and the view grew after an edit, it passes the new height to the HeightListener if
 * notifyOnGrow is on, then clears the flag. Callers reset the recorded count and the flag with
 * resetLineCount and clearTextChanged. Selection changes reach the SelectionListener only while
 * the view has focus and updatingText is false.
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
	public interface SelectionListener {
		void selectionChanged(int start, int end);
	}

	class TextChangeWatcher implements TextWatcher
	{
		public void afterTextChanged(Editable s)
		{
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

			// Marks that an edit happened. onSizeChanged consumes the mark, so only a size change
			// that follows typing triggers the grow notification.
			textChanged = true;
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
		
	}

	private Paint paint = new Paint();
	private int minHeight = 0;
	private int minWidth = 0;
	private HeightListener heightListener = null;
	private boolean fixedSize = false;
	private boolean textChanged = false;
	private int lineCount = 0;
	private boolean notifyOnGrow = false;
	private SelectionListener selectionListener = null;
	

	public InlineCellText(Context context)
	{
		super(context);
		initPaint();
		this.addTextChangedListener(new TextChangeWatcher());
	}
	
	public InlineCellText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaint();
		this.addTextChangedListener(new TextChangeWatcher());
	}
	
	private void initPaint()
	{
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1.0f);
		paint.setColor(0xa0000000);
	}
	
	private void drawBorder(Canvas canvas)
	{
		if (paint != null)
		{
			Rect rect = new Rect();
			getDrawingRect(rect);
			
			int width = rect.width();
			int height = rect.height();
			boolean drawBottomLine = true;
			
			// A fixed-size view gets a border on its exact drawing rect.
			if (!fixedSize)
			{
				// A view taller than minHeight gets its border clipped to minHeight. If it is more
				// than 25% taller, the bottom edge is left open: height 100 with minHeight 70
				// gives 80 > 70, so no bottom line; height 80 gives 64, so the bottom line is
				// drawn at 70.
				if (minHeight > 0 && height > minHeight)
				{
					if (height*4/5 > minHeight) drawBottomLine = false;
					height = minHeight;
				}
				// A view narrower than minWidth still gets a border at least minWidth wide.
				if (width < minWidth) width = minWidth;
			}
			
			canvas.drawLine(rect.left, rect.top, rect.left, rect.top + height, paint);
			if (drawBottomLine) canvas.drawLine(rect.left, rect.top + height, rect.left + width, rect.top + height, paint);
			canvas.drawLine(rect.left + width, rect.top + height, rect.left + width, rect.top, paint);
			canvas.drawLine(rect.left + width, rect.top, rect.left, rect.top, paint);
		}
	}
	
	@Override
	protected boolean isExpandable()
	{
		return true;
	}
	
	public void clearTextChanged()
	{
		textChanged = false;
	}
	
	public void resetLineCount()
	{
		lineCount = 0;
	}

	public void setHeightListener(HeightListener heightListener)
	{
		this.heightListener = heightListener;
	}
	
	public void setSelectionListener(SelectionListener l) {
		this.selectionListener = l;
	}
	
	public void setNotifyOnGrow(boolean on)
	{
		notifyOnGrow = on;
	}
	
	public void setFixedSize(boolean fixed)
	{
		fixedSize = fixed;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		drawBorder(canvas);
	}
	
	@Override
 	protected void onSelectionChanged(int selStart, int selEnd) {
		// Any exception from the base handler or the listener is swallowed, and the base handler
		// then runs once more.
		try {
			super.onSelectionChanged(selStart, selEnd);
			if (!updatingText && selectionListener != null && hasFocus())
	 			selectionListener.selectionChanged(selStart, selEnd);
		} catch (Throwable e) {
			super.onSelectionChanged(selStart, selEnd);
		}
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int old_w, int old_h)
	{
		super.onSizeChanged(w, h, old_w, old_h);
		if (heightListener != null)
		{
			int lineCount = getLineCount();
			// A shrink or an unchanged count only records the new count and notifies nothing.
			if (lineCount <= this.lineCount) this.lineCount = lineCount;
			else
			{
				this.lineCount = lineCount;
				// Growth is reported only when the height rose and an edit came first. The flag is
				// cleared even when notifyOnGrow is off, so the next notification needs a new
				// edit.
				if (h > old_h && textChanged) // grow immediately.
				{
					if (notifyOnGrow) heightListener.setInlineHeight(h);
					textChanged = false;
				}
				
				invalidate();
			}
		}
	}
	
	@Override
	public void setMinHeight(int minHeight)
	{
		super.setMinHeight(minHeight);
		// Cached for drawBorder, which clips the border to it.
		this.minHeight = minHeight;
	}

	@Override
	public void setMinWidth(int minWidth)
	{
		super.setMinWidth(minWidth);
		this.minWidth = minWidth;
	}	
	
	public interface HeightListener
	{
		void setInlineHeight(int height);
	}
}
