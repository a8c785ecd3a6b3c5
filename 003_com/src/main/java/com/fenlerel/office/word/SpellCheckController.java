/*
 * Drives spell-check navigation for the word editor. It finds the word around an offset in the
 * checker's elements tree, which maps a word's start offset to its length. It selects that word,
 * asks the checker for suggestions after a short delay, and lists them as checkable items in the
 * editor's navigation container. Tapping an item replaces the word at once as one undo step and
 * offers replace-all, which a background thread runs over every tree word with the same text. The
 * tree is read only while holding the checker's lock, and the view is handed the same tree and
 * lock. Most calls use the editor, view and document that attach stores, and release clears the
 * checker and the view's spell-check state.
 */
package com.fenlerel.office.word;

import android.graphics.drawable.Drawable;
import android.provider.UserDictionary;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTree;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;
import com.fenlerel.office.word.view.View;
import com.fenlerel.util.TextSearch;
import com.fenlerel.view.textservice.SentenceSuggestionsInfo;
import com.fenlerel.view.textservice.SettingsInfo;
import com.fenlerel.view.textservice.SpellChecker;
import com.fenlerel.view.textservice.SuggestionsInfo;

import java.util.concurrent.locks.ReentrantLock;

public class SpellCheckController implements WordEditor.PageViewController, SpellCheckController2.WordAddedCallback,
        SpellCheckController2.TreeUpdateListener, SpellChecker.SpellCheckerListener {

    /**
     * Volatile because the replace-all thread and handler runnables read it, as well as the UI
     * thread.
     */
    private volatile WordEditor editor;
    private View view;

    /**
     * Writes the start and end of the tree word containing offset into ends[0] and ends[1], and
     * leaves them untouched when there is none, so callers preset both to -1 and test for that. A
     * word stored exactly at offset is found by its key. Otherwise the element before offset is
     * used only if offset lies strictly inside it: with a word at 10 of length 5, offset 12 gives
     * 10 and 15, while offset 15 leaves ends unchanged.
     */
    private void findWordRange(int offset, int[] ends) {
        IElementsTree et = spellChecker.getElementsTree();
        ReentrantLock treeLock = spellChecker.getLock();
        treeLock.lock();
        try {
        int start = et.startOf(offset);
        if (start == offset) {
            // A null length means no word is stored at start, and ends stays as given.
            Integer wordLength = (Integer)et.get(start);
            if (wordLength != null) {
                int end = wordLength.intValue() + start;
                ends[0] = start;
                ends[1] = end;
            }
        } else {
            ReentrantLock lock = spellChecker.getLock();
            lock.lock();
            try {
                ElementsTreeIterator i = et.listIterator(offset);
                if (i.hasPrevious()) {
                    int length = ((Integer)i.previous()).intValue();
                    // Read after previous(), this position is used as the start of the word whose
                    // length was just taken.
                    int pos = i.nextPosition();
                    int end = pos + length;
                    if (pos < offset && end > offset) {
                        ends[0] = pos;
                        ends[1] = end;
                    }
                }
            } finally {
                lock.unlock();
            }
        }
        } finally {
            treeLock.unlock();
        }
    }

    /**
     * The most recent replace-all thread; cancelReplace and onTreeChanged act on it.
     */
    private ReplaceAllThread replaceThread;

    /**
     * Set on the UI thread in attach and cleared in release. It is volatile so the replace-all
     * thread and posted runnables see the current checker, which is why those runnables recheck it
     * for null.
     */
    private volatile SpellCheckController2 spellChecker;
    
    /**
     * Replaces the suggestion list with one disabled placeholder item and hides both replace
     * buttons; clearing suggestionsShown makes hasNavigationItems report false.
     */
    protected void showNoSuggestions() {
    	final LinearLayout navContainer = editor.getNavigationContainer();
        LayoutInflater li = LayoutInflater.from(editor);
        CheckedTextView ctv = (CheckedTextView)li.inflate(AppResources.AppLayouts.spell_suggestion_item, 
                navContainer, false);
        ctv.setText(AppResources.AppStrings.spell_no_suggestions);
        ctv.setEnabled(false);
        navContainer.removeAllViews();
        navContainer.addView(ctv);
        editor.hideReplaceButton();
        editor.hideReplaceAllButton();
        suggestionsShown = false;
    }

    /**
     * Selects the tree word before the selection start, or wraps round to the last word in the
     * document when none comes before it. Lock type 0 leaves the document unlocked, and a null
     * tree does nothing.
     */
    private class PreviousWordTask extends DocumentTask {
		@Override
		protected int getLockType() {
			return 0;
		}
		@Override
		protected void execute() {
            int position = view.getSelectionStart();
            
            IElementsTree et = spellChecker.getElementsTree();
            if (et != null) {
                ReentrantLock lock = spellChecker.getLock();
                lock.lock();
                try {
                    ElementsTreeIterator i = et.listIterator(position);
                    if (!i.hasPrevious()) {
                        int docPos = view.getTextDocument().getLength() - 1;
                        i = et.listIterator(docPos);
                    }
                    if (i.hasPrevious()) {
                        int length = ((Integer) i.previous()).intValue();
                        final int pos = i.nextPosition();
                        

                        editor.runOnUiThread(new SelectRangeRunnable(pos, length));
                    } else {
                        editor.runOnUiThread(new NoSuggestionsRunnable());
                    }
                } finally {
                    lock.unlock();
                }
            }
		}
    }

    /**
     * Selects the next tree word after the caret or current selection, and wraps to the first word
     * when none follows; a null tree does nothing.
     */
    private class NextWordTask extends DocumentTask {
		@Override
		protected int getLockType() {
			return 0;
		}
		@Override
		protected void execute() {
            IElementsTree et = spellChecker.getElementsTree();
            if (et != null) {
                ReentrantLock lock = spellChecker.getLock();
                lock.lock();
                try {
                    int position = 0;
                    int caretPosition = view.getCursorPosition();
                    if (view.hasSelection()) {
                        // With a selection, the search start comes from startOf at one past the
                        // selection start, or stays 0 when that returns -1.
                        int pos = et.startOf(view.getSelectionStart() +1);
                        if (pos != -1) {
                            position = pos;
                        }
                    } else {
                        position = caretPosition;
                    }
                    ElementsTreeIterator i = et.listIterator(position);
                    if (!i.hasNext()) {
                        i = et.listIterator(0);
                    }
                    if (i.hasNext()) {
                        // The position is read before next(), so it belongs to the element whose
                        // length next() returns.
                        final int pos = i.nextPosition();
                        final int length = ((Integer) i.next()).intValue();

                        editor.runOnUiThread(new SelectRangeRunnable(pos, length));
                    } else {
                        editor.runOnUiThread(new NoSuggestionsRunnable());
                    }
                } finally {
                    lock.unlock();
                }
            }
		}
    }

    /**
     * Posted when the tree has no word to move to.
     */
    private class NoSuggestionsRunnable implements Runnable {
        @Override
        public void run() {
            editor.showPageToast();
            editor.updateNavigationState();
        }
    }
    
    /**
     * Checks and selects a word
     */
    private class SelectRangeRunnable implements Runnable {
        /** current word starts at this offset... */
        private final int _position;
        /** ... and has this length */
        private final int _length;

        public SelectRangeRunnable(int position, int length) {
            _position = position;
            _length = length;
        }

        @Override
        public void run() {
            boolean success = _position >= 0;
            if (success) {
                checkRange(_position, _length);
                editor.setSelectionAsync(_position, _position + _length);
            }
        }
    }

    /**
     * The suggestion the user last tapped; replace-all inserts it, and checkRange, goToNext and
     * goToPrevious reset it to null.
     */
    private String selectedSuggestion = null;
    /**
     * The word's text before any suggestion was applied to it. ReplaceWordTask sets it only while
     * it is null, so trying several suggestions in a row keeps the first text, which
     * startReplaceAt then searches for. checkRange resets it.
     */
    private String originalWord = null;
    private volatile DocumentModel _wordDocument;
    /**
     * True while real suggestions are listed; hasNavigationItems returns it.
     */
    private boolean suggestionsShown = false;
    /**
     * Child index of the checked suggestion; showSuggestionList gives each item its index as id,
     * so this equals the item's id.
     */
    private int selectedIndex = -1;
    /**
     * Set on a suggestion tap. The next checkCurrentWord that finds no word at the caret, as after
     * the replacement, consumes the flag instead of putting up the no-suggestions item.
     */
    private boolean suggestionClicked = false;

    /**
     * Hands the replace-all outcome to the editor's confirmation dialog: the number of
     * replacements and the offset to return to.
     */
    private class ReplaceResultRunnable implements Runnable {
        private final int _count;
        private final int position;

        public ReplaceResultRunnable(int count, int position) {
            _count = count;
            this.position = position;
        }

        @Override
        public void run() {
            editor.showReplaceConfirmDialog(_count, position);
        }
    }

    /**
     * Replaces every tree word whose text equals searchText with replaceText, starting at startPos
     * and holding document lock type 3 for the whole run. All replacements share one undo group,
     * and the caret and any selection shift so they stay on the same text.
     */
    private class ReplaceAllThread extends Thread {
        private volatile boolean running = true;
        private final String searchText;
        private final String replaceText;
        private int _startPos;

        public ReplaceAllThread(String searchText, String replaceText, int startPos) {
            this.searchText = searchText;
            this.replaceText = replaceText;
            _startPos = startPos;
        }

		public int getLockType() {
			return 3;
        }

        /**
         * Clears running before waking waitWhileBusy, so the loops it returns to see the flag and
         * end.
         */
        public void cancel() {
            running = false;
            synchronized (this) {
                notifyAll();
            }
        }

        /**
         * Blocks the thread while the spell checker is busy.
         */
        private void waitWhileBusy() {
            // Waits on this thread object, the monitor that cancel and onTreeChanged notify. The
            // one-second timeout means a missed notification only delays the recheck, and an
            // interrupt just leads to another check.
            while (running && spellChecker.isBusy()) {
                synchronized (this) {
                    try {
                        wait(1000);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }

		@Override
		public void run() {
            int lockType = getLockType();
            _wordDocument.beginTask(lockType);
            int count = 0;
            // The caret and selection are read once before editing, and each replacement shifts
            // them with adjustOffset.
            int caretPosition = view.getCursorPosition();
            boolean hadSelection = view.hasSelection();
            int selectionStart = 0;
            int selectionEnd = 0;
            if (hadSelection) {
                selectionStart = view.getSelectionStart();
                selectionEnd = view.getSelectionEnd();
            } else {
                selectionStart = caretPosition;
                selectionEnd = caretPosition;
            }
            int searchLength = searchText.length();
            int replaceLength = replaceText.length();

            try {
                // Each pass finds the first matching word at or after i, replaces it and restarts
                // just past it, because the edit changes the tree under the iterator.
                int i = _startPos;
                while (i < _wordDocument.getTextDocument().getLength() && running) {
                    int pos = -1;
                    final int countBefore = count;

                    IElementsTree et = spellChecker.getElementsTree();
                    ReentrantLock lock = spellChecker.getLock();
                    lock.lock();
                    try {
                        ElementsTreeIterator iter = et.listIterator(i);
                        // No element at or after i means no word remains, and the outer loop ends.
                        if ((iter != null ) && iter.hasNext()) {
                            while (iter.hasNext() && running) {
                                pos = iter.nextPosition();
                                int length = ((Integer) iter.next()).intValue();
                                // Only words of the search text's length are read from the
                                // document, then compared exactly with equals.
                                if (length == searchLength) {
                                    String str = _wordDocument.getTextDocument().getText(pos, searchLength).toString();
                                    if (str.equals(searchText)) {
                                        // Only the first replacement opens the undo group and
                                        // records the view state, so a run with no match leaves no
                                        // undo step.
                                        if (count == 0) {
                                            _wordDocument.beginUndoGroup();
                                            _wordDocument.getTextDocument().undoViewState(view.saveState());
                                        }
                                        count += 1;
                                        // Inserting after the word before deleting it keeps pos
                                        // valid. With a 3-character word at 40 and a 5-character
                                        // replacement, the insert at 43 and the delete of 40 to 43
                                        // leave the replacement at 40 to 45.
                                        _wordDocument.getTextDocument().insertTextAt(pos + searchLength, replaceText);
                                        _wordDocument.getTextDocument().deleteRange(pos, searchLength);
                                        if (hadSelection) {
                                            selectionStart = adjustOffset(selectionStart, pos, searchLength, replaceLength);
                                            selectionEnd = adjustOffset(selectionEnd, pos, searchLength, replaceLength);
                                        }
                                        caretPosition = adjustOffset(caretPosition, pos, searchLength, replaceLength);
                                        // the tree has changed, so continue with a fresh iterator
                                        break;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    } finally {
                        lock.unlock();
                    }
                    // Each edit makes the spell checker rebuild its tree. Waiting here, with the
                    // spell checker lock released, lets the rebuild finish and the next lookup
                    // see the updated words. onTreeChanged and cancel wake the wait early;
                    // otherwise it rechecks every second.
                    if (count > countBefore)
                        waitWhileBusy();
                    // When the inner loop ran out without a match, pos is the last word examined,
                    // so the next pass searches from just past it.
                    i = pos + 1;
                }
            } catch (Throwable e) {
                // The user is told; the count below is what was replaced before the error.
                ErrorDialogs.showError(editor, e);
            } finally {
                // The undo step is closed only when something was replaced, which matches the
                // single beginUndoGroup call. endTask runs in every case to release the document
                // lock.
                if (count > 0) {
                    _wordDocument.getTextDocument().redoViewState(view.saveState());
                    _wordDocument.endCommand();
                    view.refresh();
                }
                _wordDocument.endTask(lockType);
                ReplaceResultRunnable runnable;
                // The dialog gets the shifted selection start when there was a selection, and
                // otherwise the shifted caret; with no replacement these are the original offsets.
                if (hadSelection) {
                	runnable = new ReplaceResultRunnable(count, selectionStart);
                	editor.runOnUiThread(runnable);
                } else {
                	runnable = new ReplaceResultRunnable(count, caretPosition);
                	editor.runOnUiThread(runnable);
                }
            }
        }
        
		
    }

    /**
     * Replaces the word under the captured selection with the tapped suggestion as one undo step
     * under document lock type 3, then selects the inserted text.
     */
    private class ReplaceWordTask extends DocumentTask {
    	private String suggestionText;
    	// The selection as the suggestion is tapped: the document's lock, taken before execute,
    	// disables the view, which then loses its focus and with it the selection.
    	private final int selectionStart = view.getSelectionStart(), selectionEnd = view.getSelectionEnd();

    	public ReplaceWordTask(String text) {
    		suggestionText = text;
    	}

    	@Override
		protected int getLockType() {
    		return 3;
    	}
    	@Override
    	protected void execute() {
    		int position = selectionStart;
    				// When no tree word contains the selection start, the captured selection
    				// itself is replaced.
    				final int[] ends = new int[] { -1, -1 };
    				findWordRange(position, ends);
    				int start = ends[0];
    				int end = ends[1];
    				if (start == -1 && end == -1) {
    					start = selectionStart;
    					end = selectionEnd;
    				}
    				
    				if (originalWord == null) {
    					originalWord = _wordDocument.getTextDocument().getText(
    							start, end - start).toString();
    				}
    					
    				_wordDocument.beginUndoGroup();
		        	_wordDocument.getTextDocument().undoViewState(view.saveState());
		            // As in replace-all, inserting at end before deleting from start leaves the
		            // suggestion beginning at start.
		            _wordDocument.getTextDocument().insertTextAt(end, suggestionText.toString());
		            _wordDocument.getTextDocument().deleteRange(start, end - start);
		            // The caret is moved before redoViewState, so the view state passed there is at
		            // the replaced word.
		            view.setCursorPosition(start);
		            _wordDocument.getTextDocument().redoViewState(view.saveState());
		            _wordDocument.endCommand();
		            view.refresh();
		            // The selection covers the inserted text: from 12, a 6-character suggestion
		            // gives 12 to 18.
		            editor.setSelectionAsync(start, start + suggestionText.length());
    	}
    }

    /** 
     *  Shows the suggestions on the UI thread, unless the selection spans
     *  more than one word.
     */
    private void showSuggestions(final SuggestionsInfo info) {
        // The multi-word test compares the selection end with the end of the word at the selection
        // start, which TextSearch.findWordEnd finds in the whole view text. In both remaining
        // cases the replace button is shown after the list.
        editor.runOnUiThread(new Runnable() {
        	@Override
        	public void run() {
        		if (view.hasSelection()) {
        			int start = view.getSelectionStart();
        			int end = view.getSelectionEnd();
        			int length = view.getText().length();
        			CharSequence selection = view.getText().subSequence(0, length);
        			int index = TextSearch.findWordEnd(selection, start);
        			if (index < end) {
        				showNoSuggestions();
        				editor.updateNavigationState();
        				return;
        			}
        		}
        		int count = info.getSuggestionsCount();
        		if (count > 0) {
        			String[] strings = new String[count];
        			for (int i = 0; i < count; ++i) {
        				strings[i] = info.getSuggestionAt(i);
        			}
        			showSuggestionList(strings);
        		} else {
        			showNoSuggestions();
        		}
        		editor.showReplaceButton();
        	}
        });
    }
    
    /**
     * Only the first sentence's first entry is used; a null entry is ignored.
     */
    @Override
    public void onSentenceSuggestions(SentenceSuggestionsInfo[] results) {
        SuggestionsInfo ssi = results[0].getSuggestionsInfo(0);
        if (ssi != null) {
            showSuggestions(ssi);
        }
    }

    /**
     * Only the first result is shown; a null entry is ignored.
     */
    @Override
    public void onSuggestions(SuggestionsInfo[] results) {
        SuggestionsInfo ssi = results[0];
        if (ssi != null) {
            showSuggestions(ssi);
        }
    }

    /**
     * Forwards to the checker only when one exists, so before attach or after release nothing
     * happens.
     */
    @Override
    public void pause() {
        if (spellChecker != null) {
            spellChecker.pause();
        }
    }

    @Override
    public void resume() {
        if (spellChecker != null) {
            spellChecker.resume();
        }
    }

    /**
     * Clearing selectedSuggestion drops the choice made for the previous word before the search is
     * posted to the UI thread.
     */
    @Override
    public void goToNext() {
        selectedSuggestion = null;
        editor.runOnUiThread(new NextWordTask());
    }

    @Override
    public void goToPrevious() {
        selectedSuggestion = null;
        editor.runOnUiThread(new PreviousWordTask());
    }

    /**
     * Asks the running replace-all to stop; its finally block still closes the undo step and
     * reports how many words were replaced.
     */
    @Override
    public void cancelReplace() {
        if (replaceThread != null) {
            replaceThread.cancel();
        }
    }

    /**
     * Maps an offset to where it ends up after the len characters at startPos
     * have been replaced by len1 characters
     */
    private static int adjustOffset(int pos, int startPos, int len, int len1) {
        // With a 5-character word at 10 replaced by 8 characters: offset 20 becomes 23, 15 becomes
        // 18, 12 inside the word moves to 10, and 10 or anything before it stays put.
        if (pos > startPos) {
            if (pos < startPos + len) {
                pos = startPos;
            } else {
                pos += (len1 - len);
            }
        }
        return pos;
    }

    /**
     * Handles a tap on a suggestion: unchecks the previous item, checks the tapped one, records
     * its text and id, applies it at once and then offers replace-all.
     */
    class SuggestionClickListener implements OnClickListener {
        @Override
        public void onClick(android.view.View v) {
            CheckedTextView ctv;
            if ((v instanceof CheckedTextView)) {
            	LinearLayout navContainer = editor.getNavigationContainer();
                // Item ids equal their child index, so selectedIndex finds the previously checked
                // item. An index of -1 or one out of range gives null from getChildAt, which is
                // skipped.
                ctv = (CheckedTextView)(navContainer.getChildAt(selectedIndex));
                if (ctv != null) {
                    ctv.setChecked(false);
                }
                ctv = (CheckedTextView)v;
                selectedSuggestion = ctv.getText().toString();
                ctv.setChecked(true);
                selectedIndex = ctv.getId();
                suggestionClicked = true;
                applySelectedSuggestion();
                editor.showReplaceAllButton();
            }
        }
    }

    @Override
    public boolean hasNavigationItems() {
        return suggestionsShown;
    }

    /**
     * Looks up the word at the selection start on the calling thread. On the UI thread it then
     * checks and selects that word, or finds the next word when there is none.
     */
    @Override
    public void onShown() {
        int pos = view.getSelectionStart();
        final int[] ends = new int[] { -1, -1 };
        findWordRange(pos, ends);
        final int start = ends[0];
        final int end = ends[1];
        editor.runOnUiThread(new Runnable() {
        	@Override
        	public void run() {
        		if (start != -1 && end != -1) {
        			checkRange(start, end - start);
        			editor.setSelectionAsync(start, end);
        		} else {
        			goToNext();
        		}
        	}
        });
    }

    /**
     * The task is built here, so it captures the selection as it is now, though it runs later on
     * the UI thread.
     */
    public void applySelectedSuggestion() {
    	ReplaceWordTask task = new ReplaceWordTask(selectedSuggestion);
    	editor.runOnUiThread(task);
    }

    /**
     * Re-checks the word at the selection start after the tree changes; the position is captured
     * now, but the lookup happens on the UI thread.
     */
    public void checkCurrentWord() {
        final int position = view.getSelectionStart();
        if (position >= 0) {
            editor.runOnUiThread(new Runnable() {
            	@Override
            	public void run() {
            		// the checker's tree changed just before spelling was turned off (release)
            		if (spellChecker == null)
            			return;
            		final int[] ends = new int[] { -1, -1 };
            		findWordRange(position, ends);
            		int start = ends[0];
            		int end = ends[1];
            		if (start != -1 && end != -1) {
            			checkRange(start, end - start);
            		} else {
            			if (suggestionClicked) {
            				suggestionClicked = false;
            			} else {
            				showNoSuggestions();
            			}
            			editor.updateNavigationState();
            		}
            	}
            });
        }
    }

    /**
     * Builds one checkable item per suggestion, all sharing one click listener, then swaps them
     * into the navigation container together.
     */
    protected void showSuggestionList(String[] suggestions) {
        int length = suggestions.length;
        final LinearLayout navContainer = editor.getNavigationContainer();
        OnClickListener listener = new SuggestionClickListener();
        LayoutInflater li = LayoutInflater.from(editor);
        int sdkInt = VersionCompatibilityUtils.getSdkInt();
        // LinearLayout has divider settings only from API level 11; an alpha of 178 out of 255
        // makes the divider about 70% opaque.
        if (sdkInt >= 11) {
            navContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            Drawable divider = editor.getResources().getDrawable(
                    AppResources.AppDrawables.divider_horizontal_dark);
            divider.setAlpha(178);
            navContainer.setDividerDrawable(divider);
        }
        CheckedTextView[] views = new CheckedTextView[length];
        for (int i = 0; i < length; ++i) {
                        CheckedTextView ctv = (CheckedTextView)li
  			.inflate(AppResources.AppLayouts.spell_suggestion_item, navContainer, false);
            ctv.setText(suggestions[i]);
            ctv.setOnClickListener(listener);
            views[i] = ctv;
        }
        // All items are inflated before the container is cleared, and each id is set to its index,
        // which the click listener relies on.
        navContainer.removeAllViews();
        for (int i = 0; i < length; ++i) {
            views[i].setId(i);
            navContainer.addView(views[i]);
        }
        suggestionsShown = true;
    }

	/**
	 * Starts replace-all at the start of the word containing start, for example 10 for start 12
	 * inside a word at 10, or at start itself when there is none. It searches for originalWord and
	 * inserts selectedSuggestion, as left by the last suggestion tap.
	 */
	@Override
	public void startReplaceAt(int start) {
        int[] ends = new int[] { -1, -1 };
        findWordRange(start, ends);
        start = ends[0] != -1 ? ends[0] : start;
        replaceThread = new ReplaceAllThread(originalWord,
                selectedSuggestion, start);
        replaceThread.start();
	}

    /**
     * Runs execute between beginTask and endTask for its lock type; the finally block ends the
     * task even when execute throws.
     */
    private abstract class DocumentTask implements Runnable {
        protected abstract int getLockType();
        protected abstract void execute();
        @Override
        public void run() {
        	// a lock type of 0 means the document is not locked
        	int lock = getLockType();
        	if (lock != 0) {
        		_wordDocument.beginTask(lock);
        	}
        	try {
        		execute();
        	} finally {
        		if (lock != 0) {
        			_wordDocument.endTask(lock);
        		}
        	}
		}
    }


	/**
	 * Does nothing for a null document. The editor, view and document are stored at once, but the
	 * checker is swapped on the UI thread, so calls before that runnable runs still see the
	 * previous checker or null.
	 */
	@Override
	public void attach(WordEditor editor, DocumentModel wordDocument,
			View view) {
        if (wordDocument != null) {
            this.editor = editor;
        	this.view = view;
        	view.setSpellCheckEnabled(true);
            _wordDocument = wordDocument;
            editor.runOnUiThread(new Runnable() {
            	@Override
            	public void run() {
            		// The spell checker is replaced on the UI thread, and any previous one is
            		// unregistered and stopped first.
            		if (spellChecker != null) {
            			SpellCheckController.this.editor.getContentResolver().unregisterContentObserver(spellChecker);
            			spellChecker.stop();
            		}
            		spellChecker = new SpellCheckController2(_wordDocument.getTextDocument(), SpellCheckController.this);
            		spellChecker.startSession(SpellCheckController.this.editor, SpellCheckController.this);
            		// The checker observes the user dictionary, descendant URIs included, so
            		// dictionary edits reach it.
            		SpellCheckController.this.editor.getContentResolver().registerContentObserver(
            				UserDictionary.Words.CONTENT_URI, true, spellChecker);
            		// The view gets the same tree and lock, so its drawing reads the tree under
            		// the lock the controller uses.
            		SpellCheckController.this.view.setSpellCheckTree(spellChecker.getElementsTree());
            		SpellCheckController.this.view.setSpellCheckLock(spellChecker.getLock());
            	}
            });
        }
	}

    /**
     * When the spell check tree changes, re-check the current word, refresh
     * the view and wake up a running replace-all
     */
    @Override
    public void onTreeChanged(ElementsTree<Integer> tree) {
        // Ignored after release. The notify wakes waitWhileBusy early, since it waits on the same
        // thread object.
        if (spellChecker != null) {
            checkCurrentWord();
            view.setSpellCheckTree(spellChecker.getElementsTree());
            view.invalidate();
            if (replaceThread != null) {
                synchronized (replaceThread) {
                    replaceThread.notifyAll();
                }
            }
        }
    }

	/**
	 * Unregisters, stops and nulls the checker, so posted runnables that test for null return. The
	 * view then drops the tree and lock, and the null arguments are cast to pick the overloads.
	 */
	@Override
	public void release() {
        if (spellChecker != null) {
    		editor.getContentResolver().unregisterContentObserver(spellChecker);
            spellChecker.stop();
            spellChecker = null;
        }
        if (view != null) {
        	view.setSpellCheckEnabled(false);
        	view.setSpellCheckLock((ReentrantLock)null);
        	view.setSpellCheckTree((IElementsTree)null);
        }
	}

	/**
	 * The last delayed suggestion request, kept so checkRange can cancel it.
	 */
	private Runnable pendingCheckRunnable = null;

	/**
	 * Debounces suggestion requests: each call removes the request still pending and posts its own
	 * after 150 ms, so quick navigation asks only about the last word. The word's text is read
	 * now, but the checker is read when the request runs and skipped if released. The navigation
	 * buttons update at once, and the new word resets originalWord and selectedSuggestion.
	 */
	private void checkRange(final int start, final int length) {
		final CharSequence word = _wordDocument.getTextDocument().getText(
        		start, length);
		editor.getHandler().removeCallbacks(pendingCheckRunnable);
		pendingCheckRunnable = new Runnable() {
            @Override
            public void run() {
        		SpellCheckController2 checker = spellChecker;
        		if (checker == null)
        			return;
        		checker.suggestWord(editor, word.toString(), start,
        				10, SpellCheckController.this);
            }
        };
		editor.getHandler().postDelayed(pendingCheckRunnable, 150);
		editor.updateNavigationButtons(start);
		originalWord = null;
		selectedSuggestion = null;
	}

    /**
     * Checks the word containing position, or clears the suggestions when position is not in one.
     */
    private void checkWordAt(int position) {
        final int[] ends = new int[] { -1, -1 };
        findWordRange(position, ends);
        int start = ends[0];
        int end = ends[1];
        if (start != -1 && end != -1) {
            checkRange(start, end - start);
        } else {
            showNoSuggestions();
            editor.updateNavigationState();
        }
    }
    
	/**
	 * Ignored until attach has stored the editor and created the checker, and after release.
	 */
	@Override
	public void updateCursor(int position) {
        if (spellChecker != null && editor != null) {
            checkWordAt(position);
        }
	}

    @Override
    public void onInstalledDictionaries(String[] langCodesInstalled) {
    }

	/**
	 * Returns the text of the word containing position, or null when there is no such word or no
	 * document.
	 */
	@Override
	public String getReplacement(int position) {
        final int[] ends = new int[] { -1, -1 };
        findWordRange(position, ends);
        final int start = ends[0];
        final int end = ends[1];
        String text = _wordDocument != null && start != -1 && end != -1 ?
        		_wordDocument.getTextDocument().getText(start, end - start).toString() : null;
		return text;
	}

	/**
	 * After a word is added to the dictionary, the view is redrawn and the navigation list is
	 * cleared.
	 */
	@Override
	public void onWordAdded() {
    	view.invalidate();
    	editor.clearNavigation();
	}

	/**
	 * A null text is ignored; otherwise the checker adds the word to the dictionary, with this
	 * controller passed as the WordAddedCallback.
	 */
	@Override
	public void replaceWith(String text, int position) {
		if (text != null) {
			spellChecker.addWordToDictionary(text, position, editor, this);
		}
	}

	@Override
	public void onSettings(SettingsInfo info) {
	}
}
