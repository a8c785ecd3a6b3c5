/*
 * Connects an input method to the word editor by turning each InputConnection call into edits,
 * caret moves and reads on the editor view's document view. It tracks two kinds of composition:
 * inline text that the input method is still typing, held as a string plus its document start
 * offset, and an external region named by setComposingRegion, held as start and end offsets with
 * -1 meaning none. Most edit methods end in refreshComposition, which pushes whichever composition
 * is active to the document view as its composing range, with inline text taking precedence. Text
 * handed back to the input method is mostly wrapped in SafeCharSequence, which shows special
 * document characters as spaces.
 */
package com.fenlerel.office.word;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.GetChars;
import android.text.InputType;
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
import com.fenlerel.office.word.documentModel.CharClassifier;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.DocumentRangeEditor;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.view.BaseLayoutView;

/**
 * Passes true as BaseInputConnection's fullEditor flag, marking the view as a full text editor;
 * the composing, selection and text-read calls are overridden to act on the document model rather
 * than on an Editable.
 */
public class WordEditorInputConnection extends BaseInputConnection {

	/**
	 * Read-only view over a CharSequence that shows each character CharClassifier.isSpecialChar
	 * flags as a space; length and positions are unchanged, so offsets into it still match
	 * document offsets.
	 */
	static class SafeCharSequence implements GetChars {
		private CharSequence text;
		
		public SafeCharSequence(CharSequence text) {
			this.text = text;
		}

		@Override
		public char charAt(int index) {
			char ch = text.charAt(index);
			if (CharClassifier.isSpecialChar(ch)) ch = ' ';
			return ch;
		}

		@Override
		public int length() {
			return text.length();
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			// Wraps the slice again so the space substitution also holds for subsequences.
			return new SafeCharSequence(text.subSequence(start, end));
		}

		@Override
		public String toString() {
			int textLength = length();
			char[] chars = new char[textLength];
			// Goes through getChars so the returned String has the same substitutions as charAt.
			getChars(0, textLength, chars, 0);
			return new String(chars, 0, textLength);
		}

		@Override
		public void getChars(int start, int end, char[] dest, int destoff) {
			// Bulk copy first, through GetChars when the source offers it, then a second pass over
			// only the copied slots; e.g. start 2, end 5, destoff 0 fills and then filters dest[0]
			// to dest[2].
			if (text instanceof GetChars) {
				((GetChars) text).getChars(start, end, dest, destoff);
			} else {
				for (int i = start; i < end; ++i) {
					dest[i - start + destoff] = text.charAt(i);
				}
			}
			
			for (int i = start; i < end; ++i) {
				if (CharClassifier.isSpecialChar(dest[i - start + destoff])) {
					dest[i - start + destoff] = ' ';
				}
			}
		}
	}

	// Inline region state
	protected String inlineText; // currently unfinalized input
	/**
	 * Document offset where inlineText begins; only read while inlineText is non-null, and shifted
	 * left by deleteSurroundingText when deleted text lies before it.
	 */
	protected int composingStart;

	// External region state
	protected int regionStart = -1;
	/**
	 * Exclusive end of the external region, as the deleteText and setComposingRange calls use it;
	 * only read while regionStart is not -1.
	 */
	protected int regionEnd;
	
	protected WordEditorView editorView;
	protected InputMethodManager inputMethodManager;
	/**
	 * Net count of beginBatchEdit minus endBatchEdit calls.
	 */
	int batchEditDepth = 0;
	
	/**
	 * Static, so it is overwritten from DebugFlags.DEBUG on each construction and gates all
	 * logging in every instance.
	 */
	public static boolean DEBUG;
	
	WordEditorInputConnection(WordEditorView targetView) {
		super(targetView, true);
		
		DEBUG = DebugFlags.DEBUG;
    	inputMethodManager = (InputMethodManager) 
    				(targetView.getContext().getSystemService(
    						Activity.INPUT_METHOD_SERVICE));
    	editorView = targetView;
	}
	
	@Override
	public boolean beginBatchEdit() {
		if (DEBUG) Log.d("WEVIC", "beginBatchEdit");
		
		++batchEditDepth;
		
    	return true;
	}
	
	@Override
	public boolean endBatchEdit() {
		if (DEBUG) Log.d("WEVIC", "endBatchEdit");
		
		--batchEditDepth;
		
		return true;
	}
	
	@Override
	public boolean clearMetaKeyStates(int states) {
		if (DEBUG) Log.d("WEVIC", "clearMetaKeyStates " + states);
		
		return true;
	}
	
	@Override
	public boolean commitCompletion(CompletionInfo completion) {
		if (DEBUG) Log.d("WEVIC", "commitCompletion " + completion);
		
		return true;
	}
	
	@Override
	public boolean commitText(CharSequence text, int newCursorPosition) {
		if (DEBUG) Log.d("WEVIC", "commitText " + text + ", " + newCursorPosition);
		
		boolean bResult = false;
		
		if ((editorView != null) && (editorView.documentView != null)) {
			// A lone newline with no inline text and no region goes through the view's Enter
			// handling instead of being inserted as text.
			if ((getComposingStart() == -1) && (text.length() == 1) && (text.charAt(0) == '\n'))
			{
				editorView.documentView.handleEnter(false, 0);
			}
			else
			{
				setComposingText(text, newCursorPosition);
			
				inlineText = null;
				
				editorView.documentView.commitPendingInput();
				refreshComposition(true);
			}
		
			bResult = true;
		}
		
		return bResult;
	}

	@Override
	public boolean deleteSurroundingText(int leftLength, int rightLength) {
		if (DEBUG) Log.d("WEVIC", "deleteSurroundingText " + leftLength + ", " + rightLength);
		
		boolean bResult = false;
		
		if ((editorView != null) && (editorView.documentView != null)) {
			// With no inline text and a non-empty selection, the selection alone is deleted,
			// whatever lengths were asked for.
			if ((inlineText == null) && !editorView.documentView.getSelectionRange().isEmpty()) {
				editorView.documentView.delete();
			} else {
				final int selectionStart = editorView.documentView.getSelectionStart();
				
				// Deletes after the selection first; that leaves selectionStart valid for the
				// left-hand deletion below.
				if (rightLength > 0) {
					final int selectionEnd = editorView.documentView.getSelectionEnd();
					editorView.documentView.deleteText(selectionEnd, rightLength);
					
					// Only compositions starting at or after the deleted span shift; e.g.
					// selectionEnd 10, rightLength 3, composingStart 15 becomes 12.
					if ((inlineText != null) && (composingStart >= (selectionEnd + rightLength)))
						composingStart -= rightLength;
					
					if ((regionStart != -1) && (regionStart >= (selectionEnd + rightLength))) {
						regionStart -= rightLength;
						regionEnd -= rightLength;
					}
					
				}
				
				if (leftLength > 0) {
					// Clamps to the document start; e.g. caret at 2 with leftLength 5 deletes 2
					// characters from offset 0.
					if (selectionStart < leftLength)
						leftLength = selectionStart;
					
					if (leftLength > 0) {
						editorView.documentView.deleteText(selectionStart - leftLength, leftLength);
						
						// Offsets at or after the old caret move left by the deleted count; e.g.
						// selectionStart 8, leftLength 3 moves a region starting at 8 to 5.
						if ((regionStart != -1) && (regionStart >= selectionStart)) {
							regionStart -= leftLength;
							regionEnd -= leftLength;
						}
						
						if ((inlineText != null) && (composingStart >= selectionStart)) {
							composingStart -= leftLength;
						}
					}
				}
				
				refreshComposition(true);
				
				bResult = true;
			}
		}
		
		return bResult;
	}

	@Override
	public boolean finishComposingText() {
		if (DEBUG) Log.d("WEVIC", "finishComposingText");
		
		boolean bResult = false;
		
		if ((editorView != null) && (editorView.documentView != null)) {
			// The editor's finishEdit runs only when inline text was pending; a region alone is
			// just dropped below.
			if (inlineText != null) {
				inlineText = null;
				
				final DocumentRangeEditor editor = editorView.documentView.getDocument();
				if (editor != null) {
					editor.getEditor().finishEdit();
				}
			}
			
			// Passing false keeps the extracted text from being marked dirty here, unlike the
			// commit and delete paths.
			regionStart = -1;
			refreshComposition(false);
			
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * Drops inline text and keeps the region only if it overlaps or touches the selection; e.g.
	 * region 5 to 9 survives a caret at 9 but not at 12.
	 */
	public void resetInputConnection() {
		if (DEBUG) Log.d("WEVIC", "resetInputConnection");
		
		if ((editorView != null) && (editorView.documentView != null)) {
			final int selectionStart = editorView.documentView.getSelectionStart();
			final int selectionEnd = editorView.documentView.getSelectionEnd();
			
			inlineText = null;
			composingStart = -1;
			
			if ((regionStart >= 0) && (regionEnd >= 0) && 
				((selectionEnd < regionStart) || (selectionStart > regionEnd))) {
				regionStart = -1;
				regionEnd = -1;
			}
			
			refreshComposition(true);
		}
	}
	
	@Override
	public int getCursorCapsMode(int reqModes) {
		if (DEBUG) Log.d("WEVIC", "getCursorCapsMode " + reqModes);
		
		// Answers sentence capitalization or nothing, whatever reqModes asks for.
		if (editorView.shouldAutoCapitalize()) {
			return InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		} else {
			return 0;
		}
	}
	
	@Override
	public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
		if (DEBUG) Log.d("WEVIC", "getExtractedText " + 
				"(" + request.flags + ", " + request.hintMaxChars + "), " + flags);

		ExtractedText extractedText = null;
		
		// Returns null unless the view has an extracted-text state and a document.
		if ((editorView != null) && (editorView.documentView != null) &&
			(editorView.extractedState != null)) {
			DocumentRangeEditor editor = editorView.documentView.getDocument();
			if (editor != null) {
				extractedText = new ExtractedText();
				
				prepareExtractedText(extractedText);
				
				if (DEBUG) Log.d("WEVIC", "extracted text " + 
					extractedText.startOffset + " -> " + extractedText.selectionStart +
					" - " + extractedText.selectionEnd + ", " + extractedText.partialStartOffset + 
					" - " + extractedText.partialEndOffset);
				
				// For a monitoring request, keeps the token and the returned text in the view's
				// extracted state alongside the rest of that state.
				if (((flags & InputConnection.GET_EXTRACTED_TEXT_MONITOR) != 0) && 
						(request != null)) {
					editorView.extractedState.monitorToken = request.token;
					editorView.extractedState.monitoredText = extractedText;
				}
			}
		}
		
		return extractedText;
	}
	
	/**
	 * Fills a window of up to 1000 characters on each side of the caret, with selection offsets
	 * relative to the window start.
	 */
	public void prepareExtractedText(ExtractedText extractedText) {
		DocumentModelCore editor = editorView.documentView.getDocument();
		int selectionStart = editorView.documentView.getSelectionStart();
		
		// The window end never passes the last index, so the final document character is never
		// included; e.g. length 5000, caret 300 gives rangeFrom 0, rangeTo 1300; caret 3000 gives
		// 2000 to 4000.
		final int maxRangeIndex = Math.max(editor.getTextLength() - 1, 0);
		final int charsBefore = 1000;
		final int charsAfter = 1000;
		final int rangeFrom = Math.max(selectionStart - charsBefore, 0);
		final int rangeTo = Math.min(selectionStart + charsAfter, maxRangeIndex);
		
		extractedText.text = new SafeCharSequence(
				editor.getTextRange(rangeFrom, rangeTo - rangeFrom));
		extractedText.startOffset = rangeFrom;
		extractedText.flags = 0;
		// -1 partial offsets mark the text as a full replacement rather than a partial change.
		extractedText.partialStartOffset = -1;
		extractedText.partialEndOffset = -1;
		
		// A non-empty selection is reported with FLAG_SELECTING; otherwise both ends equal the
		// caret.
		if (!editorView.documentView.getSelectionRange().isEmpty()) {
			extractedText.selectionStart = editorView.documentView.getSelectionRange().getStart() - rangeFrom;
			extractedText.selectionEnd = editorView.documentView.getSelectionRange().getEnd() - rangeFrom;
			extractedText.flags |= ExtractedText.FLAG_SELECTING;
		} else {
			extractedText.selectionStart = selectionStart - rangeFrom;
			extractedText.selectionEnd = extractedText.selectionStart;
		}
	}
	
	@Override
	public CharSequence getTextBeforeCursor(int n, int flags) {
		if (DEBUG) Log.d("WEVIC", "getTextBeforeCursor " + n + ", " + flags);
		
		CharSequence text = null;
		
		if ((editorView != null) && (editorView.documentView != null)) {
			DocumentModelCore core = editorView.documentView.getDocument();
			if (core != null) {
				int selectionStart = editorView.documentView.getSelectionStart();
				int rangeLen;
				int rangeStart;
				
				// Clamps at the document start; e.g. caret 3 with n 10 returns offsets 0 to 3, and
				// caret 0 returns an empty string.
				if (selectionStart < n) {
					rangeStart = 0;
					rangeLen = selectionStart;
				} else {
					rangeStart = selectionStart - n;
					rangeLen = n;
				}
				
				if (rangeLen > 0) {
					text = new SafeCharSequence(core.getTextRange(rangeStart, rangeLen));
				} else
					text = "";
			}
		}
		
		return text;
	}

	@Override
	public CharSequence getTextAfterCursor(int n, int flags) {
		if (DEBUG) Log.d("WEVIC", "getTextAfterCursor " + n + ", " + flags);
		
		CharSequence text = null;
		
		if ((editorView != null) && (editorView.documentView != null))
		{
			DocumentModelCore core = editorView.documentView.getDocument();
			if (core != null) {
				int selectionEnd = editorView.documentView.getSelectionEnd();
				// Like prepareExtractedText, the last document character is left out; e.g. length
				// 20, selectionEnd 15, n 10 gives 4 characters.
				int rangeLen = (core.getTextLength() - 1) - selectionEnd;
				
				if (n <= rangeLen) rangeLen = n;
				
				if (rangeLen > 0)
					text = new SafeCharSequence(core.getTextRange(selectionEnd, rangeLen));
				else
					text = "";
			}
		}
		
		return text;
	}

	@Override
	public boolean performContextMenuAction(int id) {
		if (DEBUG) Log.d("WEVIC", "performContextMenuAction " + id);
		
		boolean bResult = true;
		
		// Maps the standard context-menu ids to editor actions and reports false for any other id.
		switch (id) {
			case android.R.id.selectAll:{
				editorView.selectAll();
				break;
			}
			
			case android.R.id.cut:{
				editorView.getControler().cut();
				break;
			}
			
			case android.R.id.copy:{
				editorView.getControler().copy();
				break;
			}
			
			case android.R.id.paste:{
				editorView.getControler().paste();
				break;
			}
			
			default:{
				bResult = false;
			}
		}
		
		return bResult;
	}
	
	@Override
	public boolean performEditorAction(int editorAction) {
		if (DEBUG) Log.d("WEVIC", "performEditorAction " + editorAction);

		boolean bResult = false;
		
		// Editor actions are always declined.
		return bResult;
	}
	
	@Override
	public boolean performPrivateCommand(String action, Bundle data)
	{
		if (DEBUG) Log.d("WEVIC", "performPrivateCommand " + action);
		
		boolean bResult = false;
		
		// Private commands are always declined.
		return bResult;
	}
	
	@Override
	public boolean reportFullscreenMode(boolean enabled)
	{
		if (DEBUG) Log.d("WEVIC", "reportFullscreenMode " + enabled);

		editorView.setInFullscreenMode(enabled);
		
		return true;
	}

	@Override
	public boolean sendKeyEvent(KeyEvent event) {
		if (DEBUG) Log.d("WEVIC", "sendKeyEvent " + event);

		boolean bResult = false;
		
		if ((editorView != null) && (editorView.documentView != null))
		{
			// Finalizes any composition before the key runs, so keys act on committed text with no
			// composing range left behind.
			editorView.documentView.commitPendingInput();
			
	    	inlineText = null;
	    	regionStart = -1;
			
			refreshComposition(false);
			
	    	// Dispatches by action type; other action types are dropped but still reported as
	    	// handled.
	    	final int eventType = event.getAction();
			if (eventType == KeyEvent.ACTION_DOWN)
				editorView.onKeyDown(event.getKeyCode(), event);
			else if (eventType == KeyEvent.ACTION_UP)
				editorView.onKeyUp(event.getKeyCode(), event);
			else if (eventType == KeyEvent.ACTION_MULTIPLE)
				editorView.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(), event);
			
			bResult = true;
		}
		
		return bResult;
	}

	/**
	 * Three paths: start a new composition, possibly replacing the external region; extend the
	 * current one when the new text begins with it; or replace it whole. Afterwards the caret is
	 * placed as newCursorPosition asks and the view is notified only if the document or caret
	 * changed.
	 */
	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition) {
		if (DEBUG) Log.d("WEVIC", "setComposingText " + text + ", " + newCursorPosition);

		boolean bResult = false;
		
    	if ((editorView != null) && (editorView.documentView != null)) {

			final int newTextLen = text.length();
			final int oldTextLen = (inlineText != null) ? inlineText.length() : 0;
			boolean mayNotify = false;
	    	final BaseLayoutView documentView = editorView.documentView;
    		
			if (inlineText == null) {
				// Commits any pending input first, so the new composition does not merge with it.
				documentView.commitPendingInput();
				
				if (regionStart != -1) {
					// When no span formatting is pending and a span run starts exactly at the
					// region, its formatting is picked up before deletion so the replacement text
					// keeps the region's formatting.
					if (!documentView.hasPendingSpanProperties() && 
						(documentView.getPropertyRuns().getRunStart(regionStart, 
								ElementPropertiesType.spanProperties) == regionStart)) {
						documentView.pickSpanPropertiesAt(regionStart);
				    }
				    
					ElementProperties props = documentView.getPendingSpanProperties();
					
					documentView.deleteText(regionStart, regionEnd - regionStart);
					// The caret after deleting the region marks where the new composition starts.
					composingStart = documentView.getSelectionStart();
	
				    if(props!=null)	documentView.applySpanProperties(props, false);
				    
				} else {
					composingStart = documentView.getSelectionStart();
				}
				
				insertText(text);
				editorView.setCapitalize(true);
				
				mayNotify = true;
			} else {
				// The short-circuit keeps subSequence(0, oldTextLen) in bounds, as the new text is
				// known to be at least that long.
				if ((newTextLen >= oldTextLen) && 
					inlineText.contentEquals(text.subSequence(0, oldTextLen))) {
					if (oldTextLen < newTextLen) {
						// Only the new suffix is inserted, at the end of the old text; e.g. inline
						// "hel" at 40 and new "hello" moves the caret to 43 and inserts "lo".
						// Identical text inserts nothing.
						int insertPosition = composingStart + oldTextLen;
						if (documentView.getSelectionStart() != insertPosition) {
							documentView.clearSelection();
							documentView.resetCaret();
							documentView.setCaretPosition(insertPosition);
						}
						
						insertText(text.subSequence(oldTextLen, newTextLen));
						mayNotify = true;
					}
					
					editorView.setCapitalize(true);
				} else {
					// Same formatting pick-up as for a region, at composingStart, before the old
					// composing text is deleted.
					if (!documentView.hasPendingSpanProperties() && 
						(documentView.getPropertyRuns().getRunStart(composingStart, 
									ElementPropertiesType.spanProperties) == composingStart)) {
						documentView.pickSpanPropertiesAt(composingStart);
				    }
					
					documentView.deleteComposingText();
					insertText(text);
					editorView.setCapitalize(false);
					
					mayNotify = true;
				}
			}
	
			inlineText = text.toString();
			// A region is consumed once inline text exists; inline text takes precedence in
			// refreshComposition anyway.
			regionStart = -1;
			
			int newSelectionPosition;
			
			// positive values count from the end of the composing text, others from its start
			if (newCursorPosition > 0)
				newSelectionPosition = (composingStart + inlineText.length() - 1) + 
					newCursorPosition;
			else
				newSelectionPosition = composingStart + newCursorPosition;
			
			// The caret is moved only when there is a selection or it sits elsewhere, avoiding
			// needless scrolling and notifications.
			if ((documentView.getSelectionStart() != documentView.getSelectionEnd()) ||
				(documentView.getSelectionStart() != newSelectionPosition)) {
				documentView.clearSelection();
				documentView.resetCaret();
				documentView.setCaretPosition(newSelectionPosition);
				documentView.updateCaret();
				documentView.scrollToCaret();
				mayNotify = true;
			}
			
			if (mayNotify) editorView.notifyInputChanged();
			
			refreshComposition(false);
			
			bResult = true;
		}
		
		return bResult;
	}
	
	// inserts the text, turning each '\n' into a paragraph break
	private void insertText(CharSequence text) {
		if (text != null)
		{
			int textLen = text.length();
			int chunkStart = 0;
			// Empty text deletes the current selection, if any, instead of inserting.
			if (textLen <= 0) {
				if (!editorView.documentView.getSelectionRange().isEmpty())
					editorView.documentView.delete();
			} else {
				for (int ch = 0; ch < textLen; ++ch) {
					// Text between newlines goes in as one insert; e.g. "ab\n\ncd" inserts "ab",
					// two paragraph breaks, then "cd", skipping the empty chunk between the
					// breaks.
					if (text.charAt(ch) == '\n') {
						if (chunkStart < ch)
							editorView.documentView.insertText(text.subSequence(chunkStart, ch));
						chunkStart = ch + 1;
						editorView.documentView.insertParagraphBreak();
					}
				}
				
				if (chunkStart< textLen)
					editorView.documentView.insertText(text.subSequence(chunkStart, textLen));
			}
		}
	}
	
	@Override
	public boolean setSelection(int start, int end) {
		boolean bResult = false;
		
		if ((editorView != null) && (editorView.documentView != null)) {
			final DocumentModelCore core = editorView.documentView.getDocument();
			if (core == null) {
				if (DEBUG) Log.d("WEVIC", "setSelection " + start + ", " + end);
				return false;
			}

			int selLeft, selRight;
			final int len = core.getTextLength();

			if (DEBUG) Log.d("WEVIC", "setSelection " + start + ", " + end + 
					", textLength=" + len);

			// Orders the ends so the input method may pass them reversed.
			if (start > end)
			{
				selLeft = end;
				selRight = start;
			}
			else
			{
				selLeft = start;
				selRight = end;
			}
			
			// Clamps both ends into 0 to length-1; e.g. length 10 with (12, 3) becomes 3 to 9.
			if (selLeft < 0) selLeft = 0;
			if (selRight < 0) selRight = 0;
			if (selLeft >= len) selLeft = len - 1;
			if (selRight >= len) selRight = len - 1;
			
			// A region wholly outside the new selection is dropped and the highlight refreshed.
			if ((regionStart >= 0) && (regionEnd >= 0) && 
					((selRight < regionStart) || (selLeft > regionEnd))) {
				regionStart = -1;
				regionEnd = -1;
				
				refreshComposition(true);
			}

			// Equal ends become a caret; otherwise a range selection, each followed by a delayed
			// update to the input method.
			if (selLeft == selRight) {
				editorView.documentView.clearSelection();
				editorView.documentView.resetCaret();
				editorView.documentView.setCaretPosition(selLeft);
				editorView.documentView.scrollToCaret();

				editorView.postImeUpdateDelayed(true);
				if (editorView.cursorPointerVisible)
					editorView.setCursorPointerVisible(true);
			}
			else
			{
				editorView.documentView.setSelectionStart(selLeft);
				editorView.documentView.setSelectionEnd(selRight);
				editorView.scrollToSelection();
				editorView.postImeUpdateDelayed(true);
				
				if (editorView.startPointerVisible) editorView.showStartSelPointer();
			}
			
			bResult = true;
		}
		
		return bResult;
	
	}
	
	@Override
	public CharSequence getSelectedText(int flags) {
		if (DEBUG) Log.d("WEVIC", "getSelectedText " + flags);
		
		CharSequence text = null;
		
		if ((editorView != null) && (editorView.documentView != null)) {
			int start = editorView.documentView.getSelectionStart();
			int end = editorView.documentView.getSelectionEnd();
			
			// Returns null for an empty selection; unlike the other reads, the text is not wrapped
			// in SafeCharSequence, so special characters pass through.
			if ((start >= 0) && (start < end)) {
				DocumentModelCore core = editorView.documentView.getDocument();
				if (core != null) {
					int count = end - start;
					text = core.getTextRange(start, count);
				}
			}
		}
		
		return text;
	}
	
	@Override
	public boolean setComposingRegion(int left, int right) {
		if (DEBUG) Log.d("WEVIC", "setComposingRegion " + left + " - " + right);
		
		boolean bResult = false;
		
		if ((editorView != null) && (editorView.documentView != null)) {
			// Pending inline text is accepted as final before the region replaces it as the
			// composition.
			if (inlineText != null) {
				if (DEBUG) Log.d("WEVIC", "accepting " + inlineText);

				editorView.documentView.commitPendingInput();
				inlineText = null;
				editorView.setCapitalize(false);
				
			}
		
			// The offsets are stored as given; setComposingText later deletes this span when
			// composing starts.
			regionStart = left;
			regionEnd = right;
			refreshComposition(false);
		
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * Inline text takes precedence over the region; true also marks the view's extracted text
	 * dirty.
	 */
	private void refreshComposition(boolean captureExtractedState) {
		if ((editorView != null) && (editorView.documentView != null))
		{
			if (inlineText != null)
				editorView.documentView.setComposingRange(composingStart, composingStart + inlineText.length());
			else if ((regionStart >= 0) && (regionEnd >= 0))
				editorView.documentView.setComposingRange(regionStart, regionEnd);
			else
				editorView.documentView.clearComposingRange();

			if (captureExtractedState)
			{
				editorView.markExtractedTextDirty();
			}
		}
	}
	
	/**
	 * Follows the same precedence as refreshComposition, returning -1 when nothing is composing.
	 */
	int getComposingStart() {
		if ((editorView != null) && (editorView.documentView != null))
		{
			if (inlineText != null)
				return composingStart;
			else if ((regionStart >= 0) && (regionEnd >= 0))
				return regionStart;
		}
		
		return -1;
	}
	
	/**
	 * Exclusive end matching getComposingStart, or -1 when nothing is composing.
	 */
	int getComposingEnd() {
		if ((editorView != null) && (editorView.documentView != null))
		{
			if (inlineText != null)
				return composingStart + inlineText.length();
			else if ((regionStart >= 0) && (regionEnd >= 0))
				return regionEnd;
		}
		
		return -1;
	}
	
	/**
	 * Logs, then defers to BaseInputConnection.
	 */
	@Override
	public boolean commitCorrection(CorrectionInfo correctionInfo) {
		if (DEBUG) Log.d("WEVIC", "commitCorrection " + correctionInfo.getOffset() + " " + 
						correctionInfo.getOldText() + " -> " + correctionInfo.getNewText());
		return super.commitCorrection(correctionInfo);
	}
	
	@Override
	public Editable getEditable() {
		if (DEBUG) Log.d("WEVIC", "getEditable");
		return super.getEditable();
	}
	
	/**
	 * Returns null whenever no inline composition is pending.
	 */
	public String getInlineText()
	{
		return inlineText;
	}
}
