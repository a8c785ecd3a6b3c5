/*
 * A CellText variant that removes every SuggestionSpan from its text before selection handling and
 * before each draw, so no spell-check suggestion spans stay in the text.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.style.SuggestionSpan;
import android.util.AttributeSet;

public class CellTextNoSuggestions extends CellText
{

	public CellTextNoSuggestions(Context context)
	{
		super(context);
	}

	public CellTextNoSuggestions(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd)
	{
		// A failure while removing spans is ignored so the superclass call below still runs.
		try
		{
		       Editable text = getText();
		       // The spans are gathered into an array first, so removing them one by one does not
		       // disturb the walk.
		       SuggestionSpan[] spans = text.getSpans(0, text.length(), SuggestionSpan.class);
		       for(int i = 0; i < spans.length; ++i)
		       {
		         text.removeSpan(spans[i]);
		       }
		} 
		catch(Throwable thr)
		{
		}
		super.onSelectionChanged(selStart, selEnd);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		try
		{
		       Editable text = getText();
		       SuggestionSpan[] spans = text.getSpans(0, text.length(), SuggestionSpan.class);
		       for(int i = 0; i < spans.length; ++i)
		       {
		         text.removeSpan(spans[i]);
		       }
		} 
		catch(Throwable thr)
		{
		}
		super.onDraw(canvas);
	}
}
