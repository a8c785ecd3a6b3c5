/*
 * Connects an Android input method to the word editor and turns its calls into edits on
 * editorView.wordView. Two pieces of state are tracked: a composing region the IME names by
 * offsets (composingStart/composingEnd), and composition text already inserted into the document
 * (inlineText at inlineStart), which takes priority wherever both are read. setComposingText is
 * the core path, and commitText reuses it before committing the result. After most changes,
 * updateSelection sends the active range to the view and asks for an IME update. Batch-edit calls
 * only count nesting, and several other callbacks only log.
 */
package com.fenlerel.office.word;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.view.View;

public class EditorInputConnection extends BaseInputConnection
{
	protected InputMethodManager inputMethodManager;

	protected WordEditorView editorView;

	EditorInputConnection(WordEditorView textView)
	{
		// Passing true makes BaseInputConnection treat this view as a full editor rather than a
		// plain key-event target.
		super(textView, true);
		inputMethodManager = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		editorView = textView;
	}

	/**
	 * -1 means no IME composing region; composingEnd is only read while composingStart is
	 * non-negative, so finishing may reset composingStart alone.
	 */
	protected int composingStart = -1;

	protected int composingEnd;

	/**
	 * Composition text as it currently sits in the document, from inlineStart; null when no
	 * composition is active.
	 */
	protected String inlineText;

	protected int inlineStart;

	/**
	 * Nesting count kept by beginBatchEdit/endBatchEdit; edits are applied at once, not deferred
	 * until the count drops.
	 */
	int batchEditDepth = 0;
	
	protected boolean DEBUG = DebugFlags.DEBUG; 

	/**
	 * Splits the text at '\n' so plain runs go through insertText and each newline becomes a
	 * paragraph break; e.g. "ab\ncd" gives insertText("ab"), insertNewLine(), insertText("cd"),
	 * and "\n\n" gives two breaks with no text.
	 */
	private void insertText(CharSequence text)
	{
		if (text == null)
			return;

		final int len = text.length();
		if (len <= 0)
		{
			// An empty replacement still removes a box selection, so replacing selected text with
			// nothing deletes it.
			if (!editorView.wordView.getBoxSelection().isEmpty())
				editorView.wordView.delete();
			return;
		}

		int lastStart = 0;
		for (int i = 0; i < len; i++)
		{
			if (text.charAt(i) == '\n')
			{
				if (lastStart < i)
				{
					CharSequence str = text.subSequence(lastStart, i);
					editorView.wordView.insertText(str);
				}
				lastStart = i + 1;

				editorView.wordView.insertNewLine();
			}
		}

		if (lastStart < len)
		{
			CharSequence str = text.subSequence(lastStart, len);
			editorView.wordView.insertText(str);
		}
	}

	/**
	 * Each composition (a committed text too) is one undo step: the step of the one before is
	 * closed, and the new one stays open while the composition grows; the model closes it
	 * (onRelease) before the next command or an undo, and finishComposingText releases it.
	 */
	private void beginTypingStep()
	{
		final DocumentModel model = editorView.wordView.getDocumentModel();
		final View view = editorView.wordView;
		final ElementRangeSink text = view.getTextDocument();
		// Closing the previous step first keeps each composition in its own undo step.
		model.releaseUndoListener();
		// Inside an enclosing undo group no listener is installed, so the typing joins that group.
		if (model.isInUndoGroup())
			return;
		model.setUndoListener(new DocumentModel.UndoListener()
		{
			@Override
			public void onRelease()
			{
				text.redoViewState(view.saveState());
				model.endCommand();
			}
		});
		// The view state before the first edit is stored so undoing the step restores the cursor
		// as well as the text.
		editorView.wordView.getTextDocument().undoViewState(editorView.wordView.saveState());
	}

	private void updateSelection()
	{
		if (editorView == null || editorView.wordView == null)
			return;

		// Inline text wins over the composing region; e.g. inlineStart 10 with "abc" marks 10..13.
		if (inlineText != null)
			editorView.wordView.setComposingRange(inlineStart, inlineStart + inlineText.length());
		else if (composingStart >= 0 && composingEnd >= 0)
			editorView.wordView.setComposingRange(composingStart, composingEnd);
		else editorView.wordView.clearComposingRange();
		editorView.requestImeUpdate();
	}

	/**
	 * Uses the same priority as updateSelection, returning -1 when neither range is active.
	 */
	int getComposingStart()
	{
		if (editorView == null || editorView.wordView == null)
			return -1;
		if (inlineText != null)
			return inlineStart;
		if (composingStart >= 0 && composingEnd >= 0)
			return composingStart;
		return -1;
	}

	int getComposingEnd()
	{
		if (editorView == null || editorView.wordView == null)
			return -1;
		if (inlineText != null)
			return inlineStart + inlineText.length();
		if (composingStart >= 0 && composingEnd >= 0)
			return composingEnd;
		return -1;
	}

	@Override
	public boolean beginBatchEdit()
	{
		if (DEBUG)
			Log.d("WEVIC", "beginBatchEdit");
		// Only counts nesting; nothing is queued.
		batchEditDepth++;
		return true;
	}

	@Override
	public boolean clearMetaKeyStates(int states)
	{
		if (DEBUG)
			Log.d("WEVIC", "clearMetaKeyStates " + states);

		return true;
	}

	@Override
	public boolean commitCompletion(CompletionInfo text)
	{
		if (DEBUG)
			Log.d("WEVIC", "commitCompletion " + text);
	
		return true;
	}

	@Override
	public boolean commitCorrection(CorrectionInfo correctionInfo)
	{
		if (DEBUG)
			Log.d("WEVIC", "commitCorrection " + correctionInfo.getOffset() + " " + correctionInfo.getOldText() + " -> " + correctionInfo.getNewText());

		return super.commitCorrection(correctionInfo);
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition)
	{
		if (DEBUG)
			Log.d("WEVIC", "commitText " + text + ", " + newCursorPosition);

		if (editorView == null || editorView.wordView == null)
			return false;

		// Going through setComposingText shares the replacement of the composing region and the
		// cursor placement; dropping inlineText afterwards makes the next composition start fresh
		// instead of extending this one.
		setComposingText(text, newCursorPosition);
		inlineText = null;
		editorView.wordView.commitInlineText();
		updateSelection();
	
		return true;
	}

	@Override
	public boolean deleteSurroundingText(int beforeLength, int afterLength)
	{
		if (DEBUG)
			Log.d("WEVIC", "deleteSurroundingText " + beforeLength + ", " + afterLength);

		if (editorView == null || editorView.wordView == null)
			return false;

		// With a box selection and no composition, the selection is deleted and false is returned;
		// otherwise characters around the cursor are removed.
		if (inlineText != null || editorView.wordView.getBoxSelection().isEmpty())
		{
			int selStart = editorView.wordView.getSelectionStart();
			if (beforeLength > 0)
			{
				// text before the composing region is deleted, not the region itself
				int deleteEnd = selStart;
				if (composingStart != -1 && deleteEnd >= composingStart)
					deleteEnd = composingStart;
				if (inlineText != null && deleteEnd >= inlineStart)
					deleteEnd = inlineStart;
				if (deleteEnd < beforeLength)
					beforeLength = deleteEnd;
				if (beforeLength > 0)
				{
					editorView.wordView.deleteText(deleteEnd - beforeLength, beforeLength);
					if (composingStart != -1)
					{
						composingStart -= beforeLength;
						composingEnd -= beforeLength;
					}
					if (inlineText != null)
						inlineStart -= beforeLength;
					selStart -= beforeLength;
				}
			}
			if (afterLength > 0)
			{
				if (inlineText != null)
				{
					// A cursor inside the composition jumps to its end, so forward deletion never
					// eats the composition text.
					if (selStart >= inlineStart && selStart < inlineStart + inlineText.length())
						selStart = inlineStart + inlineText.length();
				}
				else if (composingStart != -1)
				{
					if (selStart >= composingStart && selStart < composingEnd)
						selStart = composingEnd;
					else if (selStart < composingStart)
					{
						// text before the region is deleted, so the region moves back
						composingStart -= Math.min(afterLength, composingStart - selStart);
						composingEnd = Math.max(selStart, composingEnd - afterLength);
					}
				}
				editorView.wordView.deleteText(selStart, afterLength);
			}

			updateSelection();
		}
		else
		{
			editorView.wordView.delete();
			return false;
		}

		return true;
	}

	@Override
	public boolean endBatchEdit()
	{
		if (DEBUG)
			Log.d("WEVIC", "endBatchEdit");
		batchEditDepth--;

		return true;
	}

	@Override
	public boolean finishComposingText()
	{
		if (DEBUG)
			Log.d("WEVIC", "finishComposingText");

		if (editorView == null || editorView.wordView == null)
			return false;

		if (inlineText != null)
		{
			inlineText = null;
			ElementRangeSink rs = editorView.wordView.getTextDocument();
			// Closes the composition's undo step once the composition is finished.
			if (rs != null)
				rs.getTextModel().releaseUndoListener();
		}
		// composingEnd can stay stale because the getters also check composingStart.
		composingStart = -1;
		updateSelection();
		

		return true;
	}

	@Override
	public int getCursorCapsMode(int reqModes)
	{
		if (DEBUG)
			Log.d("WEVIC", "getCursorCapsMode " + reqModes);

		// reqModes is ignored; the answer is sentence caps or none, depending only on the view's
		// setting.
		return editorView.shouldAutoCapitalize() ? TextUtils.CAP_MODE_SENTENCES : 0;
	}

	@Override
	public Editable getEditable()
	{
		if (DEBUG)
			Log.d("WEVIC", "getEditable");

		return super.getEditable();
	}

	@Override
	public ExtractedText getExtractedText(ExtractedTextRequest request, int flags)
	{
		if (DEBUG)
			Log.d("WEVIC", "getExtractedText " + request + ", " + flags);

		if (editorView == null || editorView.wordView == null || editorView.inputState == null)
			return null;

		// Cleared first so a request without the monitor flag stops an earlier monitoring request.
		editorView.inputState.extractedText = null;
		if (editorView.wordView.getTextDocument() == null)
			return null;

		ExtractedText extractedText = new ExtractedText();
		prepareExtractedText(extractedText);
		if (DEBUG)
			Log.d("WEVIC", "extracted text "
				+ extractedText.selectionStart + " - "
				+ extractedText.selectionEnd + ", "
				+ extractedText.partialStartOffset + " - "
				+ extractedText.partialEndOffset);
		// With GET_EXTRACTED_TEXT_MONITOR the request token and the reported text are kept in
		// inputState for later change reports.
		if ((flags & InputConnection.GET_EXTRACTED_TEXT_MONITOR) != 0
			 && request != null)
		{
			editorView.inputState.token = request.token;
			editorView.inputState.extractedText = extractedText;
		}

		return extractedText;
	}

	
	public String getInlineText()
	{
		return inlineText;
	}
	

	@Override
	public CharSequence getSelectedText(int flags)
	{
		if (DEBUG)
			Log.d("WEVIC", "getSelectedText " + flags);

		if (editorView == null || editorView.wordView == null)
			return null;

		int selStart = editorView.wordView.getSelectionStart();
		int selEnd = editorView.wordView.getSelectionEnd();
		if (selStart < 0 || selStart >= selEnd)
			return null;

		ElementRangeSink documnet = editorView.wordView.getTextDocument();
		if (documnet == null)
			return null;

		return documnet.getText(selStart, selEnd - selStart);
	}

	@Override
	public CharSequence getTextAfterCursor(int n, int flags)
	{
		if (DEBUG)
			Log.d("WEVIC", "getTextAfterCursor " + n + ", "
					+ flags);

		if (editorView == null || editorView.wordView == null)
			return null;

		ElementRangeSink document = editorView.wordView.getTextDocument();
		if (document == null)
			return null;

		int selEnd = editorView.wordView.getSelectionEnd();
		// The document's last position is left out; e.g. length 11, selEnd 7, n 5 gives n 3 and
		// text 7..10, and n of zero or less gives "".
		int len = document.getLength() - 1;
		if (n > len - selEnd)
			n = len - selEnd;

		return n > 0 ? document.getText(selEnd, n) : "";
	}

	@Override
	public CharSequence getTextBeforeCursor(int n, int flags)
	{
		if (DEBUG)
			Log.d("WEVIC", "getTextBeforeCursor " + n + ", " + flags);

		if (editorView == null || editorView.wordView == null)
			return null;

		ElementRangeSink document = editorView.wordView.getTextDocument();
		if (document == null)
			return null;

		int selStart = editorView.wordView.getSelectionStart();
		int start = selStart;
		// Clamps at the document start; e.g. cursor 3, n 5 returns text 0..3.
		if (selStart < n)
		{
			n = selStart;
			start = 0;
		}
		else start -= n;

		return n > 0 ? document.getText(start, n) : "";
	}

	@Override
	public boolean performContextMenuAction(int id)
	{
		if (DEBUG)
			Log.d("WEVIC", "performContextMenuAction " + id);

		switch (id)
		{
		// Only these four menu ids are handled; any other id returns false.
		case android.R.id.selectAll:
			editorView.selectAll();
			return true;
		case android.R.id.cut:
			editorView.getCallback().cut();
			return true;
		case android.R.id.copy:
			editorView.getCallback().copy();
			return true;
		case android.R.id.paste:
			editorView.getCallback().paste();
			return true;
		}

		return false;
	}

	@Override
	public boolean performEditorAction(int editorAction)
	{
		if (DEBUG)
			Log.d("WEVIC", "performEditorAction " + editorAction);

		// Editor actions are not handled, so false is returned for each.
		return false;
	}

	@Override
	public boolean performPrivateCommand(String action, Bundle data)
	{
		if (DEBUG)
			Log.d("WEVIC", "performPrivateCommand " + action);

		return false;
	}

	/**
	 * Needs a non-null text document; getExtractedText checks this before calling. The whole text
	 * except the last position is reported from offset 0, and partial offsets of -1 mark it as a
	 * full report rather than a change.
	 */
	public void prepareExtractedText(ExtractedText result)
	{
		ElementRangeSink document = editorView.wordView.getTextDocument();

		int cpCursor = editorView.wordView.getSelectionStart();
		int len = document.getLength() - 1;
		if (len < 0)
			len = 0;

		result.text = document.getText(0, len);
		result.startOffset = 0;
		result.flags = 0;
		result.partialStartOffset = -1;
		result.partialEndOffset = -1;
		
		// A box selection is reported as a selecting range; otherwise selection start and end both
		// equal the cursor.
		if (!editorView.wordView.getBoxSelection().isEmpty())
		{
			result.selectionStart = editorView.wordView.getBoxSelection().getStartOffset();
			result.selectionEnd = editorView.wordView.getBoxSelection().getEndOffset();
			result.flags = ExtractedText.FLAG_SELECTING;
		}
		else
		{
			result.selectionStart = cpCursor;
			result.selectionEnd = result.selectionStart;
		}
	}

	@Override
	public boolean reportFullscreenMode(boolean enabled)
	{
		if (DEBUG)
			Log.d("WEVIC", "reportFullscreenMode " + enabled);

		// The fullscreen flag is passed on to the view's edge-scroll handling.
		editorView.postEdgeScroll(enabled);
		
		return true;
	}

	public void resetInputConnection()
	{
		if (DEBUG)
			Log.d("WEVIC", "resetInputConnection");

		if (editorView == null || editorView.wordView == null)
			return;

		int selStart = editorView.wordView.getSelectionStart();
		int selEnd = editorView.wordView.getSelectionEnd();

		// The inline text is dropped without committing or reverting it.
		inlineText = null;
		inlineStart = -1;
		// The composing region survives only while it overlaps or touches the selection; e.g.
		// region 4..8 with cursor 9 is cleared, with cursor 8 it is kept.
		if (composingStart >= 0 && composingEnd >= 0
			 && (selEnd < composingStart || selStart > composingEnd))
		{
			composingStart = -1;
			composingEnd = -1;
		}

		updateSelection();
		
	}

	@Override
	public boolean sendKeyEvent(KeyEvent event)
	{
		if (DEBUG)
			Log.d("WEVIC", "sendKeyEvent " + event);

		if (editorView == null || editorView.wordView == null)
			return false;

		// The composition is committed first so key handling works on plain document text; the
		// event is then routed by action, and true is returned for any action.
		editorView.wordView.commitInlineText();
		inlineText = null;
		composingStart = -1;
		updateSelection();

		int action = event.getAction();
		if (action == KeyEvent.ACTION_DOWN)
		{
			editorView.onKeyDown(event.getKeyCode(), event);
		}
		else if (action == KeyEvent.ACTION_UP)
		{
			editorView.onKeyUp(event.getKeyCode(), event);
		}
		else if (action == KeyEvent.ACTION_MULTIPLE)
		{
			editorView.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(),
					event);
		}

		return true;
	}

	@Override
	public boolean setComposingRegion(int start, int end)
	{
		if (DEBUG)
			Log.d("WEVIC", "setComposingRegion " + start + " - " + end);

		if (editorView == null || editorView.wordView == null)
			return false;

		// A pending composition is accepted before the new region is recorded; the region's text
		// is replaced by the next setComposingText.
		if (inlineText != null)
		{
			if (DEBUG)
				Log.d("WEVIC", "accepting " + inlineText);
			editorView.wordView.commitInlineText();
			inlineText = null;
			editorView.setAutoCapEnabled(false);
		}
		composingStart = start;
		composingEnd = end;
		updateSelection();

		return true;
	}

	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition)
	{
		if (DEBUG)
			Log.d("WEVIC", "setComposingText " + text + ", " + newCursorPosition);

		if (editorView == null || editorView.wordView == null)
			return false;
		
		View wordView = editorView.wordView;
		// Set whenever the document or cursor changed, so the asynchronous update is only
		// requested when needed.
		boolean needUpdateDoc = false;

		int newLen = text.length();
		int oldLen = inlineText != null ? inlineText.length() : 0;
		String newText = text.toString();

		// First composition: leftovers are committed and a new undo step opened; any composing
		// region is deleted and the insertion starts where it was.
		if (inlineText == null)
		{
			wordView.commitInlineText();
			beginTypingStep();

			ElementProperties spanProperties = null;
			if (composingStart != -1)
			{
				// When the region starts a span run, its span properties are taken so the new text
				// keeps that formatting after the old text is deleted.
				if (!wordView.hasInsertionProperties()
						&& wordView.getTextDocument().getParagraphStart(composingStart,
								ElementPropertiesType.spanProperties) == composingStart)
				{
					wordView.takeInsertionPropertiesAt(composingStart);
				}
				
				spanProperties = wordView.getInsertionProperties();
				wordView.setSelectionStart(composingStart);
				wordView.setSelectionEnd(composingEnd);
				wordView.delete();

				inlineStart = wordView.getSelectionStart();
				if (spanProperties != null)
					wordView.setInsertionProperties(spanProperties, false);
			}
			else
			{
				inlineStart = wordView.getSelectionStart();
			}

			insertText(text);
			editorView.setAutoCapEnabled(true);
			needUpdateDoc = true;
		}
		else if (newLen < oldLen
				|| !inlineText.contentEquals(text.subSequence(0, oldLen)))
		{
			if (!wordView.hasInsertionProperties()
					&& wordView.getTextDocument().getParagraphStart(inlineStart,
							ElementPropertiesType.spanProperties) == inlineStart)
			{
				wordView.takeInsertionPropertiesAt(inlineStart);
			}

			wordView.revertInlineText();
			insertText(text);
			editorView.setAutoCapEnabled(false);
			needUpdateDoc = true;
		}
		else if (newLen > oldLen)
		{
			int insertCp = inlineStart + oldLen;
			if (wordView.getSelectionStart() != insertCp)
			{
				wordView.clearSelection();
				wordView.resetCursorState();
				wordView.setCursorPosition(insertCp);
			}
			insertText(text.subSequence(oldLen, newLen));

			editorView.setAutoCapEnabled(true);
			needUpdateDoc = true;
		}
		else editorView.setAutoCapEnabled(true);

		inlineText = newText;
		composingStart = -1;
		int cpPos;
		// Positive positions count from the text's end, others from its start; e.g. inlineStart
		// 10, "abc": 1 gives 13, 0 gives 10, -1 gives 9.
		if (newCursorPosition > 0)
			cpPos = inlineStart + inlineText.length() - 1 + newCursorPosition;
		else cpPos = inlineStart + newCursorPosition;
		// The cursor is only moved when there is a selection or it sits elsewhere, to avoid
		// needless scrolling and redraws.
		if (wordView.getSelectionStart() != wordView.getSelectionEnd()
				|| wordView.getSelectionStart() != cpPos)
		{
			wordView.clearSelection();
			wordView.resetCursorState();
			wordView.setCursorPosition(cpPos);
			wordView.scrollToCursor();
			wordView.invalidateCursor();
			needUpdateDoc = true;
		}
		if (needUpdateDoc)
			editorView.updateDocumentAsync();
		updateSelection();

		return true;
	}

	@Override
	public boolean setSelection(int start, int end)
	{
		if (editorView == null || editorView.wordView == null)
			return false;

		ElementRangeSink document = editorView.wordView.getTextDocument();
		if (document == null)
		{
			if (DEBUG)
				Log.d("WEVIC", "setSelection " + start + ", " + end);
			return false;
		}

		int length = document.getLength();
		if (DEBUG)
			Log.d("WEVIC", "setSelection " + start + ", " + end + ", textLength=" + length);

		// Reversed ranges are swapped and both ends clamped to 0..length-1; e.g. length 20 with
		// (25, 3) selects 3..19.
		if (start > end)
		{
			int t = end;
			end = start;
			start = t;
		}
		if (start < 0)
			start = 0;
		if (end < 0)
			end = 0;
		if (start >= length)
			start = length - 1;
		if (end >= length)
			end = length - 1;

		// A composing region lying wholly outside the new selection is dropped.
		if (composingStart >= 0 && composingEnd >= 0 
			 && (end < composingStart || start > composingEnd))
		{
			composingStart = -1;
			composingEnd = -1;
			updateSelection();
		}

		if (start == end)
		{
			editorView.wordView.clearSelection();
			editorView.wordView.resetCursorState();
			editorView.wordView.setCursorPosition(start);
			editorView.wordView.invalidateCursor();
			editorView.postDocumentUpdate(false);
		}
		else
		{
			editorView.wordView.setSelectionStart(start);
			editorView.wordView.setSelectionEnd(end);
			editorView.adjustScrollForHandles();
			editorView.postDocumentUpdate(false);
		}

		return true;
	}

}
