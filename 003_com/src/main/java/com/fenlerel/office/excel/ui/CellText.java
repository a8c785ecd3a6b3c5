/*
 * An edit field for cell input that tracks formula editing. On each user selection change it
 * reports two things: the function name around the cursor to a hint listener, and whether the
 * selected part of a formula is a cell-range span to a range listener. insertText replaces that
 * marked range, or else the selection, with text from the table and keeps the range on the
 * inserted text. Flags such as updatingText, textForced and percentAppending mark edits made in
 * code so they can be told apart from typing. After the first digit typed into a percent-formatted
 * cell, a percent sign can be appended behind the cursor.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.fenlerel.customUi.HandleEnterEditText;
import com.fenlerel.office.excel.tableView.TableView;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;

public class CellText extends HandleEnterEditText
{
	public interface HeightListener
	{
		public void onNotFormula();
		public void onFunctionHint (String functionName);
	}

	public interface Listener
	{
		public boolean isRangeSelectionActive();
		public void onRangeReset();
		public void onRangeChanged();
	}

	/**
	 * rangeStart and rangeEnd mark the formula span that insertText replaces; -1 means no span is
	 * marked.
	 */
	private int selectionEnd = -1, selectionStart = -1;
	protected boolean updatingText = false;
	private int rangeStart = -1, rangeEnd = -1;
	private boolean selectionUpdatedByInline = false;
	private String functionName = null;
	private HeightListener formulaHintListener = null;
	/**
	 * This stays true from each focus change until isPercent first runs, so the percent check
	 * happens once per focus.
	 */
	private boolean firstCharPending = true;
	private boolean textForced = false;
	private boolean percentAppending = false;
	private boolean rangeSetByTable = false;
	private Listener formulaRangeSelectionListener = null;

	public CellText(Context context)
	{
		super (context);
	}

	public CellText(Context context, AttributeSet attrs)
	{
		super (context, attrs);
	}

	public void setHeightListener (HeightListener listener)
	{
		formulaHintListener = listener;
	}

	public void setListener (Listener listener)
	{
		formulaRangeSelectionListener = listener;
	}

	public boolean isFormula (String text)
	{
		return (text != null && text.length () > 0 && text.charAt (0) == '=');
	}

	public void markRange (int start, int end)
	{
		rangeStart = start;
		rangeEnd = end;
	}

	/**
	 * Keeps rangeStart/rangeEnd in step with the selection: they are cleared when there is no
	 * listener or the text is not a formula, and set to a non-empty selection inside a formula.
	 */
	private void updateRangeSelection ()
	{
		if (formulaRangeSelectionListener == null)
		{
			rangeStart = rangeEnd = -1;
			selectionUpdatedByInline = false;
		}
		else
		{
			String text = getText ().toString ();
			if (!isFormula (text))
			{
				rangeStart = rangeEnd = -1;
				formulaRangeSelectionListener.onRangeReset ();
				selectionUpdatedByInline = false;
			}
			else
			{
				if (formulaRangeSelectionListener.isRangeSelectionActive ())
				{
					// With no focus and no inline update, the change came from outside the field,
					// so the marked range is kept and only the listener is told. Otherwise the old
					// range is dropped and rebuilt from the selection below.
					if (!selectionUpdatedByInline && !hasFocus())
					{
						formulaRangeSelectionListener.onRangeChanged ();
						return;
					}
					else
					{
						rangeStart = rangeEnd = -1;
					}
				}
				else
				{
					rangeStart = rangeEnd = -1;
				}

				selectionUpdatedByInline = false;

				int start = getSelectionStart();
				// A cursor at index 0 or before sits on or before the '=', so no range starts
				// there and the listener is reset.
				if (start <= 0)
				{
					formulaRangeSelectionListener.onRangeReset ();
					formulaRangeSelectionListener.onRangeChanged ();
				}
				else
				{
					int end = getSelectionEnd();
					if (end < 0)
					{
						formulaRangeSelectionListener.onRangeReset ();
						formulaRangeSelectionListener.onRangeChanged ();
					}
					else if (end != start)
					{
						rangeStart = start;
						rangeEnd = end;
						formulaRangeSelectionListener.onRangeChanged ();
					}
					else
					{
						formulaRangeSelectionListener.onRangeChanged ();
					}
				}
			}
		}
	}

	/**
	 * Scans left from the cursor, counting ')' to find the nearest unmatched '(', and takes the
	 * identifier before it. For "=SUM(A1,MAX(B1)" with the cursor at the end, MAX(B1) is balanced
	 * out and SUM is reported. If nothing is found, it falls back to the name right after '='.
	 */
	private void updateFunctionHint (int cursorPos)
	{
		if (formulaHintListener != null)
		{
			functionName = null;

			if (cursorPos >= 0)
			{
				String text = getText().toString();
				if (!isFormula (text))
					formulaHintListener.onNotFormula();
				else if (cursorPos <= text.length ())
				{
					int level = 0;

					for (int i = cursorPos - 1; i >= 0; --i)
					{
						char c = text.charAt (i);

						if (c == ')')
							++level;
						else if (c == '(')
						{
							// A '(' with no identifier before it yields null, and the scan goes on
							// outward with the level now below zero.
							if (level <= 0)
							{
								functionName = extractFunctionName (text, i - 1);
								if (functionName != null)
									break;
							}
							--level;
						}
					}

					if (functionName == null)
						functionName = extractFormulaName (text);

					formulaHintListener.onFunctionHint (functionName);
				}
			}
		}
	}

	private boolean isIdentifierChar (char c)
	{
		return (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9');
	}

	/**
	 * Walks left from pos over ASCII letters and digits and returns that run ending at pos, or
	 * null if the character at pos is not one. In formula text the '=' at index 0 stops the walk;
	 * ("=A+SUM", 5) gives SUM.
	 */
	private String extractFunctionName (String str, int pos)
	{
		String res = null;
		if (str != null && pos < str.length () && pos >= 0)
		{
			int front = pos;

			for ( ; front >= 0; --front)
			{
				char c = str.charAt (front);
				if (!isIdentifierChar (c))
				{
					++front;
					break;
				}
			}

			if (front <= pos)
				res = str.substring (front, pos + 1);
		}
		return res;
	}

	/**
	 * Returns the identifier between '=' and the first '(': "=SUM(A1" gives SUM. The result is
	 * null when that part is empty, holds any other character, or no '(' follows.
	 */
	private String extractFormulaName (String str)
	{
		String res = null;
		if (str != null)
		{
			int len = str.length ();
			if (len > 0 && str.charAt (0) == '=')
			{
				int i = 1;
				for ( ; i < len; ++i)
				{
					char c = str.charAt (i);
					if (c == '(')
						break;
					else if (!isIdentifierChar (c))
					{
						i = 0;
						break;
					}
				}

				if (1 < i && i != len)
					res = str.substring (1, i);
			}
		}
		return res;
	}

	/**
	 * Focus is read before the superclass handles the touch, since the touch may give focus. A
	 * first tap on an unfocused field with a collapsed selection and no active range selection
	 * selects all text.
	 */
	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		boolean res = true;
		boolean hasFocus = true;
		try
		{
			hasFocus = this.hasFocus();
			res = super.onTouchEvent (event);
		}
		catch (Throwable thr)
		{
		}

		try
		{
			if (!isExpandable() && !hasFocus && 
				formulaRangeSelectionListener != null && 
				!formulaRangeSelectionListener.isRangeSelectionActive() &&
				getSelectionStart() == getSelectionEnd())
			{
				selectAll ();
			}
		}
		catch (Throwable thr)
		{
		}

		return res;
	}

	protected boolean isExpandable ()
	{
		return false;
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd)
	{
		try
		{
			// Every selection change clears the table flag, so isSelecting reports true only until
			// the next change.
			rangeSetByTable = false;
			super.onSelectionChanged (selStart, selEnd);
			selectionStart = selStart;
			selectionEnd = selEnd;
			// Changes made while updatingText is set skip the hint and range updates.
			if (!updatingText)
			{
				updateFunctionHint (selStart);
				updateRangeSelection ();
			}
			
		}
		catch (Throwable thr)
		{
			super.onSelectionChanged (selStart, selEnd);
		}
	}

	/**
	 * Uses the marked range when set, else the selection, and aborts at positions of 0 or below,
	 * leaving the leading '=' alone. Afterwards the selection, and any marked range, cover the
	 * inserted text: replacing 5..7 with "B2:C3" selects 5..10.
	 */
	public void insertText (String text)
	{
		if (text != null)
		{
			try
			{
				int start = (rangeStart > 0) ? rangeStart : getSelectionStart();
				if (start <= 0)
					return;

				int end = (rangeEnd > 0) ? rangeEnd : getSelectionEnd();
				if (end <= 0)
					return;

				textForced = true;

				if (end == start)
				{
					if (text.length () > 0)
						getText().insert (start, text);
				}
				else
				{
					getText().replace (start, end, text);
				}

				// Setting updatingText around setSelection stops onSelectionChanged from treating
				// this as user movement and rebuilding the range.
				updatingText = true;
				end = start + text.length();
				setSelection (start, end);
				if (rangeStart >= 0)
					rangeStart = start;
				if (rangeEnd >= 0)
					rangeEnd = end;
				updatingText = false;
			}
			catch(Throwable thr)
			{
			}

			// isBusy() reports true only while this edit runs.
			textForced = false;
		}

	}

	public void setRangeSetAndSelectedByTable(boolean set)
	{
		rangeSetByTable = true;
	}

	public boolean isSelecting()
	{
		return rangeSetByTable;
	}

	public void beginEdit()
	{
		rangeStart = rangeEnd = -1;
	}

	public void setProgrammaticChange (boolean fromTable)
	{
		updatingText = fromTable;
	}

	/**
	 * Returns null if the superclass save throws.
	 */
	@Override
	public Parcelable onSaveInstanceState()
	{
		Parcelable p = null;

		try
		{
			p = super.onSaveInstanceState();
		}
		catch (Throwable th)
		{
		}

		return p;
	}

	public void setSelectionLocked (boolean updated)
	{
		selectionUpdatedByInline = updated;
	}

	/**
	 * Returns the end of the marked range, not the text cursor, and -1 when no range is marked.
	 */
	public int getCursorIndex()
	{
		return rangeEnd;
	}

	/**
	 * Can return true only on the first call after a focus change. That needs the text to be a
	 * single digit and HSSFDataFormatter.d to return true for the sheet and the selection's
	 * top-left cell.
	 */
	public boolean isPercent (TableView tableView)
	{
		boolean res = false;

		if (firstCharPending)
		{
			firstCharPending = false;
			Editable text = getText();
			if (text != null)
			{
				int len = text.length ();
				if (len == 1)
				{
					char c = text.charAt (0);

					if (c <= '9' && c >= '0')
					{
						int caRow = tableView.getSelectionTop ();
						int caCol = tableView.getSelectionLeft ();
						if (HSSFDataFormatter.d (tableView.getCurrentSheet (), caRow, caCol))
							res = true;
					}
				}
			}
		}

		return res;
	}

	@Override
	protected void onFocusChanged (boolean focused, int direction, Rect previouslyFocusedRect)
	{
		firstCharPending = true;
		super.onFocusChanged (focused, direction, previouslyFocusedRect);
	}

	/**
	 * Appends '%' and puts the cursor back where it was, so "5" with the cursor at 1 becomes "5%"
	 * with the cursor still at 1. updatingText is restored to its earlier value afterwards.
	 */
	public void commitPercent ()
	{
		boolean oldUpdatingText = updatingText;
		try
		{
			updatingText = true;
			percentAppending = true;
			int start = getSelectionStart();
			append ("%");
			setSelection (start, start);
		}
		catch (Throwable th)
		{
		}
		percentAppending = false;
		updatingText = oldUpdatingText;
	}

	/**
	 * isBusy returns true for the duration of this setText, and is cleared even if setText throws.
	 */
	public void setTextNoNotify(CharSequence text)
	{
		textForced = true;
		try
		{
			setText(text);
		}
		catch (Throwable thr)
		{
		}
		textForced =false;
	}

	public boolean isBusy ()
	{
		return textForced;
	}

	public boolean isPercentAppending ()
	{
		return percentAppending;
	}

	/**
	 * The cursor is made visible after every selection call, even if it was hidden before.
	 */
	@Override
	public void setSelection (int start, int stop)
	{
		setCursorVisible (false);
		super.setSelection (start, stop);
		setCursorVisible (true);
	}

	@Override
	public void setSelection (int index)
	{
		setCursorVisible (false);
		super.setSelection (index);
		setCursorVisible (true);
	}
}
