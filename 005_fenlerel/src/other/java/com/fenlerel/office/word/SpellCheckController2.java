/*
 * Connects a word-processor editor to a background spell checker: it starts and stops the checker,
 * moves the selection between the runs recorded in the checker's elements tree, shows suggestions
 * for the selected run and writes a chosen suggestion into the document. Each run in the tree is
 * keyed by its start offset and holds its length, and every lookup of a word's bounds goes through
 * findWordBounds. Selecting a run schedules a delayed dictionary query, and the service's answer
 * comes back through onSuggestions or onSentenceSuggestions, which build the suggestion list on
 * the UI thread. Clicking a suggestion replaces the current word at once, and replaceAllAt then
 * runs a separate thread that replaces every other run with the same text. attachEditor must run
 * before the other calls, since it sets the editor, view and checker that they use.
 */
package com.fenlerel.office.word;

import android.graphics.drawable.Drawable;
import android.provider.UserDictionary;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTree;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;
import com.fenlerel.office.word.view.BaseLayoutView;
import com.fenlerel.util.CharUtils;
import com.fenlerel.view.textservice.SentenceSuggestionsInfo;
import com.fenlerel.view.textservice.SettingsInfo;
import com.fenlerel.view.textservice.SuggestionsInfo;
import com.fenlerel.view.textservice.TextServiceSession;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Several fields are volatile because ReplaceAllTask reads them from its own thread while the UI
 * thread can replace them.
 */
public class SpellCheckController2 implements WordEditor.SpellCheckController, SpellCheckController.WordAddedCallback, SpellCheckController.ChangeListener, SpellCheckController.ElementsCallback, TextServiceSession.SpellCheckerListener
{
    /**
     * Set by attachEditor and never cleared; ReplaceAllTask and the document tasks edit through
     * its range editor.
     */
    private volatile DocumentModel _wordDocument;
    /**
     * Created on the UI thread by attachEditor, set to null by detachEditor; the public entry
     * points that check it for null do nothing before attach.
     */
    private volatile SpellCheckController spellChecker;
    private BaseLayoutView editorView;
    private volatile WordEditor editor;
    /**
     * Holds the most recently started replace-all thread; onElementsReady wakes it so that its
     * waitWhileBusy loop can re-check the checker.
     */
    private ReplaceAllTask replaceAllTask;

    /**
     * Text of the last clicked suggestion; selectRange and the next/previous word calls clear it,
     * so a replacement only uses a pick made for the current word.
     */
    private String selectedSuggestion = null;
    /**
     * Text of the word as it stood before the first replacement since the last selectRange;
     * replaceAllAt searches for this text.
     */
    private String originalWord = null;
    private boolean hasSuggestionList = false;
    /**
     * Child index of the checked suggestion view; it starts at -1, for which getChildAt returns
     * null, so the first click has nothing to uncheck.
     */
    private int selectedIndex = -1;
    /**
     * Set by a suggestion click and cleared by the next selectWordAtSelection that finds no run,
     * so that call leaves the list on screen instead of showing "no suggestions".
     */
    private boolean suggestionPicked = false;
    /**
     * The delayed dictionary query from selectRange, kept so a newer selection or detachEditor can
     * cancel it before it runs.
     */
    private Runnable pendingSelection = null;

    @Override
    public void onElementsReady(final ElementsTree<Integer> tree)
    {
        // Runs whenever the checker has a new tree: it reselects the run under the selection,
        // hands the new tree to the view for drawing and wakes a replace-all thread that may be
        // waiting for the checker to finish.
        if (spellChecker != null)
        {
            selectWordAtSelection();

            editorView.setSpellCheckTree(spellChecker.getElementsTree());
            editorView.invalidate();

            if (replaceAllTask != null)
            {
                // notifyAll needs the task's monitor, the same one that waitWhileBusy waits on.
                synchronized (replaceAllTask)
                {
                    replaceAllTask.notifyAll();
                }
            }
        }
    }

    // Callback for the Service
    @Override
    public void onSentenceSuggestions(SentenceSuggestionsInfo[] results)
    {
        // Only the first sentence's first suggestions entry is used, and results must hold at
        // least one element.
        final SuggestionsInfo info = results[0].getSuggestionsInfoAt(0);
        if (info != null)
            showSuggestions(info);
    }

    // Callback for the Service
    @Override
    public void onSuggestions(SuggestionsInfo[] results)
    {
        SuggestionsInfo info = results[0];
        if (info != null)
            showSuggestions(info);
    }

    private void showSuggestions(final SuggestionsInfo info)
    {
        // The service may call back off the UI thread, so all view work is posted to it.
        editor.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // If the selection runs past the end of the word that begins at its start, it
                // covers more than one word and gets no suggestions; for example a selection
                // 10..20 whose first word ends at 14 gives 14 < 20 and leaves early.
                if (editorView.hasSelection())
                {
                    int start = editorView.getSelectionStart();
                    int end = editorView.getSelectionEnd();
                    int windowEnd = editorView.getViewRangeEditor().getTextLength();
                    int spanEnd = CharUtils.findWordEnd(editorView.getViewRangeEditor().getText(0, windowEnd), start);
                    if (spanEnd < end)
                    {
                        showNoSuggestions();
                        editor.onNoWordSelected();
                        return;
                    }
                }
                // The early return above skips onSuggestionsShown, while both the list and the
                // empty case below reach it.
                final int count = info.getSuggestionsCount();

                if (count > 0)
                {
                    String[] suggestions = new String[count];

                    for (int i = 0; i < count; i++)
                        suggestions[i] = info.getSuggestionAt(i);

                    showSuggestionViews(suggestions);
                }
                else
                    showNoSuggestions();

                editor.onSuggestionsShown();
            }
        });
    }

    /**
     * Builds one CheckedTextView per suggestion, all sharing a single click listener, and replaces
     * the layout's children with them.
     */
    protected void showSuggestionViews(String[] suggestions)
    {
        final int count = suggestions.length;

        LinearLayout sugView = editor.getSuggestionsLayout();

        SuggestionClickListener listener = new SuggestionClickListener();
        // setShowDividers and setDividerDrawable exist only from API level 11, so older devices
        // get the list without dividers.
        if (VersionCompatibilityUtils.getApiLevel() >= 11)
        {
            sugView.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            Drawable divider = editor.getResources().getDrawable(AppResources.DrawableIds.divider_horizontal_dark);
            // 178 of 255 is about 70% opacity.
            divider.setAlpha(178); // 70%
            sugView.setDividerDrawable(divider);
        }
        // All views are inflated with the layout as parent but not attached, so they get its
        // layout params, and the old children are removed only once the new ones exist.
        CheckedTextView[] views = new CheckedTextView[count];
        for (int i = 0; i < count; i++)
        {
            CheckedTextView view = (CheckedTextView) LayoutInflater.from(editor.getHostContext()).inflate(
                    AppResources.LayoutIds.spellcheck_suggestion_view, sugView, false);
            view.setText(suggestions[i]);
            view.setOnClickListener(listener);

            views[i] = view;
        }

        sugView.removeAllViews();
        for (int i = 0; i < count; i++)
        {
            // The id equals the index so the click listener can store it in selectedIndex and
            // later find the same view with getChildAt.
            views[i].setId(i);
            sugView.addView(views[i]);
        }

        hasSuggestionList = true;
    }

    /**
     * Replaces the list with a single disabled entry reading "no suggestions" and clears
     * hasSuggestionList, so hasSuggestions reports false.
     */
    protected void showNoSuggestions()
    {
        LinearLayout sugView = editor.getSuggestionsLayout();

        CheckedTextView view = (CheckedTextView) LayoutInflater.from(editor.getHostContext()).inflate(
                AppResources.LayoutIds.spellcheck_suggestion_view, sugView, false);
        view.setText(AppResources.StringIds.spellcheck_no_suggestions);
        view.setEnabled(false);

        sugView.removeAllViews();
        sugView.addView(view);

        editor.onNoSuggestionsShown();
        editor.refreshSpellCheckBar();

        hasSuggestionList = false;
    }

    /**
     * Moves the check mark to the clicked view, records its text and index and applies it to the
     * document at once.
     */
    class SuggestionClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (v instanceof CheckedTextView)
            {
                CheckedTextView prevSel = (CheckedTextView) editor.getSuggestionsLayout().getChildAt(selectedIndex);
                if (prevSel != null)
                    prevSel.setChecked(false);

                CheckedTextView sel = (CheckedTextView) v;
                selectedSuggestion = sel.getText().toString();
                sel.setChecked(true);
                selectedIndex = sel.getId();

                // Set before the replacement so that a later selectWordAtSelection that finds no
                // run keeps this list visible.
                suggestionPicked = true;

                applyCurrentSuggestion();

                editor.onSuggestionApplied();
            }
        }
    }

    @Override
    public void attachEditor(WordEditor editor, final DocumentModel model, BaseLayoutView editorView)
    {
        // A null model ignores the whole call, leaving any earlier editor, view and checker in
        // place.
        if (model != null)
        {
            this.editor = editor;
            this.editorView = editorView;
            this.editorView.setSpellCheckEnabled(true);
            this._wordDocument = model;

            // Each attach starts with a new, empty set of marked positions.
            this.markedPositions = new SparseBooleanArray();

            this.editor.runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    // A checker from an earlier attach is stopped and its observer removed before
                    // the new one is created, so only one checker listens for dictionary changes.
                    if (spellChecker != null)
                    {
                        SpellCheckController2.this.editor.getHostContext().getContentResolver().unregisterContentObserver(spellChecker);
                        spellChecker.stop();
                    }

                    spellChecker = new SpellCheckController(_wordDocument.getRangeEditor(), SpellCheckController2.this);
                    spellChecker.setChangeListener(SpellCheckController2.this);
                    spellChecker.startSession(SpellCheckController2.this.editor.getHostContext(), SpellCheckController2.this);
                    // Used for updating the spellchecker when words are added to the dictionary
                    SpellCheckController2.this.editor.getHostContext().getContentResolver().registerContentObserver(
                            UserDictionary.Words.CONTENT_URI, true, spellChecker);

                    SpellCheckController2.this.editor.onSpellCheckStarted();

                    // The view gets both the tree and its lock so that drawing reads the tree
                    // under the same lock that the tasks here take.
                    SpellCheckController2.this.editorView.setSpellCheckTree(spellChecker.getElementsTree());
                    SpellCheckController2.this.editorView.setSpellCheckLock(spellChecker.getLock());
                }
            });
        }
    }

    @Override
    public void detachEditor()
    {
        // Cancels any queued dictionary lookup first, then unregisters and stops the checker; the
        // view is reset even when no checker exists.
        if (spellChecker != null)
        {
            if (pendingSelection != null)
                editor.getHandler().removeCallbacks(pendingSelection);
            editor.getHostContext().getContentResolver().unregisterContentObserver(spellChecker);
            spellChecker.stop();
            spellChecker = null;
        }
        if (editorView != null)
        {
            editorView.setSpellCheckEnabled(false);
            editorView.setSpellCheckLock((ReentrantLock) null);
            // The casts pick which overload receives the null.
            editorView.setSpellCheckTree((IElementsTree) null); // clear cached elements tree
        }
    }

    @Override
    public void pauseChecking()
    {
        // Both pause and resume do nothing while no checker is attached.
        if (spellChecker != null)
            spellChecker.pause();
    }

    @Override
    public void resumeChecking()
    {
        if (spellChecker != null)
            spellChecker.resume();
    }

    @Override
    public void selectNextWord()
    {
        // The suggestion is cleared at once on the calling thread, before the task runs on the UI
        // thread.
        selectedSuggestion = null;
        editor.runOnUiThread(new SelectNextWordTask());
    }

    @Override
    public void selectPreviousWord()
    {
        selectedSuggestion = null;
        editor.runOnUiThread(new SelectPreviousWordTask());
    }

    public void applyCurrentSuggestion()
    {
        // The task captures selectedSuggestion now, so later clicks don't change what this call
        // writes.
        editor.runOnUiThread(new ReplaceCurrentTask(selectedSuggestion));
    }

    @Override
    public void replaceAllAt(int position)
    {
        // Snaps position to the start of the run that contains it; if no run contains it, the
        // given position is used unchanged.
        int[] bounds = new int[] {-1, -1};

        findWordBounds(position, bounds);

        position = (bounds[0] != -1 ? bounds[0] : position);

        // Searches for originalWord, which is set only after a single replacement through
        // ReplaceCurrentTask, and replaces it with selectedSuggestion; the reference to any
        // earlier task is overwritten.
        replaceAllTask = new ReplaceAllTask(originalWord, selectedSuggestion, position);

        replaceAllTask.start();
    }

    @Override
    public void cancelReplaceAll()
    {
        if (replaceAllTask != null)
            replaceAllTask.cancel();
    }

    private class SelectNextWordTask extends DocumentTask
    {
        @Override
        protected int getUpdateMode()
        {
            // Mode 0 makes DocumentTask.run skip beginUpdate and endUpdate, since this task only
            // moves the selection.
            return 0;
        }

        @Override
        protected void execute()
        {
            // Task executed on UI thread
            final IElementsTree tree = spellChecker.getElementsTree();
            if (tree != null)
            {
                final ReentrantLock lock = spellChecker.getLock();
                lock.lock();
                try
                {
                    int position = editorView.getCursorTextPos();
                    if (editorView.hasSelection())
                    {
                        // With a selection the search starts from the run found one character past
                        // its start, and -1 (no run) falls back to the document start.
                        position = tree.getRunStart(editorView.getSelectionStart() + 1); // +1
                                                                                         // is for
                                                                                         // going to
                                                                                         // next
                                                                                         // word
                        position = (position != -1 ? position : 0);
                    }
                    ElementsTreeIterator<Integer> iter = tree.iteratorAt(position);

                    // Wraps around: if no run follows the position the search restarts at offset
                    // 0, and only an empty tree hides the suggestions.
                    if (!iter.hasNext())
                        iter = tree.iteratorAt(0);

                    if (iter.hasNext())
                    {
                        // currentPosition must be read before next(), which returns the run's
                        // length and moves past it.
                        int runStart = iter.currentPosition();
                        int runLength = iter.next();
                        // Posted rather than run inline so that selecting the word happens after
                        // the lock is released.
                        editor.runOnUiThread(new SelectWordTask(runStart, runLength));
                    }
                    else
                    {
                        editor.runOnUiThread(new HideSuggestionsTask());
                    }
                }
                finally
                {
                    lock.unlock();
                }
            }
        }
    }

    private class SelectPreviousWordTask extends DocumentTask
    {
        @Override
        protected int getUpdateMode()
        {
            return 0;
        }

        @Override
        protected void execute()
        {
            // Task executed on UI thread
            int position = editorView.getSelectionStart();
            final IElementsTree tree = spellChecker.getElementsTree();
            if (tree != null)
            {
                final ReentrantLock lock = spellChecker.getLock();
                lock.lock();
                try
                {
                    ElementsTreeIterator<Integer> iter = tree.iteratorAt(position);
                    // Wraps to the end of the text when no run precedes the position.
                    if (!iter.hasPrevious())
                    {
                        iter = tree.iteratorAt(editorView.getTextDocument().getTextLength() - 1);
                    }
                    if (iter.hasPrevious())
                    {
                        // Here previous() must come first: it returns the length and moves the
                        // iterator onto the run, so currentPosition then gives the run's start.
                        int runLength = iter.previous();
                        int runStart = iter.currentPosition();
                        editor.runOnUiThread(new SelectWordTask(runStart, runLength));
                    }
                    else
                    {
                        editor.runOnUiThread(new HideSuggestionsTask());
                    }
                }
                finally
                {
                    lock.unlock();
                }
            }
        }
    }

    private class HideSuggestionsTask implements Runnable
    {
        @Override
        public void run()
        {
            editor.hideSuggestions();
            editor.onNoWordSelected();
        }
    }

    private class SelectWordTask implements Runnable
    {
        private final int _position;
        private final int _length;

        public SelectWordTask(int position, int length)
        {
            this._position = position;
            this._length = length;
        }

        @Override
        public void run()
        {
            // A negative start or a zero length means no run was found, so the selection is left
            // as it is.
            boolean found = (_position >= 0 && _length > 0);

            if (found)
            {
                selectRange(_position, _length);
                editor.selectText(_position, _position + _length);
            }
        }
    }

    /**
     * Reads the run's text now and schedules the dictionary query 150 ms later; each call cancels
     * the query still pending from the call before, so moving through three words within 100 ms
     * queries only the last.
     */
    private void selectRange(final int start, int length)
    {
        final String text = _wordDocument.getRangeEditor().getText(start, length).toString();

        editor.beforeWordCheck(start);

        editor.getHandler().removeCallbacks(pendingSelection); // remove prev.
        pendingSelection = new Runnable()
        {
            @Override
            public void run()
            {
                spellChecker.checkWord(editor.getHostContext(), text, start, 10, SpellCheckController2.this);
            }
        };
        editor.getHandler().postDelayed(pendingSelection, 150); // dictionary query interval 150ms

        editor.afterWordCheckScheduled(start);

        // Clearing both values means the next replacement records the new word as originalWord and
        // doesn't reuse an old pick.
        originalWord = null;
        selectedSuggestion = null;
    }

    /**
     * Shifts an offset after replacing oldLength characters at start with newLength ones: offsets
     * at or before start stay, offsets inside the old word move to start and later offsets move by
     * the length change; with start 10, old 3 and new 5, offset 20 becomes 22, 11 becomes 10 and
     * 10 stays 10.
     */
    private static int adjustPosition(int position, int start, int oldLength, int newLength)
    {
        if (position > start)
        {
            if (position >= start + oldLength)
                position += (newLength - oldLength);
            else
                position = start;
        }
        return position;
    }

    @Override
    public void onWordTapped(int position)
    {
        // Taps that arrive before attachEditor, or after detach, are ignored.
        if (spellChecker != null && editor != null)
            selectWordAt(position);
    }

    public void selectWordAtSelection()
    {
        // The selection start is read on the calling thread, while the bounds are looked up later
        // on the UI thread.
        final int selectionStart = editorView.getSelectionStart();

        if (selectionStart >= 0)
            editor.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    int[] bounds = new int[] {-1, -1};

                    findWordBounds(selectionStart, bounds);

                    final int start = bounds[0];
                    final int end = bounds[1];

                    // Task executed on UI thread
                    boolean found = (start != -1 && end != -1);

                    if (found)
                        selectRange(start, end - start);
                    else
                    {
                        // A run is missing here right after a suggestion was applied; the flag
                        // keeps that list showing once and is then cleared.
                        if (!suggestionPicked)
                            showNoSuggestions();
                        else
                            suggestionPicked = false;

                        editor.onNoWordSelected();
                    }
                }
            });
    }

    @Override
    public void selectCurrentWord()
    {
        // Unlike selectWordAtSelection, the bounds are computed on the calling thread and only the
        // outcome is posted.
        int position = editorView.getSelectionStart();

        int[] bounds = new int[] {-1, -1};

        findWordBounds(position, bounds);

        final int start = bounds[0];
        final int end = bounds[1];

        editor.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Task executed on UI thread
                boolean found = (start != -1 && end != -1);

                if (found)
                {
                    selectRange(start, end - start);
                    editor.selectText(start, end);
                }
                else
                    selectNextWord();
            }
        });
    }

    /**
     * Runs on the caller's thread and, unlike selectCurrentWord, doesn't move the editor selection
     * onto the run.
     */
    private void selectWordAt(int position)
    {
        int[] bounds = new int[] {-1, -1};

        findWordBounds(position, bounds);

        final int start = bounds[0];
        final int end = bounds[1];

        boolean found = (start != -1 && end != -1);

        if (found)
            selectRange(start, end - start);
        else
        {
            showNoSuggestions();
            editor.onNoWordSelected();
        }
    }

    /**
     * Writes the start and exclusive end of the run containing position into bounds, or leaves
     * both at the caller's -1 when there is none.
     */
    private void findWordBounds(int position, int[] bounds)
    {
        IElementsTree tree = spellChecker.getElementsTree();

        int probableStart = tree.getRunStart(position);

        // Quick path: position is exactly a run start, so the tree maps it straight to its length;
        // for a run at 10 of length 4 the bounds become 10 and 14.
        if (probableStart == position)
        {
            Integer probableLength = (Integer) tree.get(probableStart);

            if (probableLength != null)
            {
                int prevEnd = probableLength;

                bounds[0] = probableStart;
                bounds[1] = prevEnd + probableStart;
            }
        }
        else
        {
            final ReentrantLock lock = spellChecker.getLock();
            lock.lock();
            try
            {
                ElementsTreeIterator<Integer> iter = tree.iteratorAt(position);

                if (iter.hasPrevious())
                {
                    int runLength = iter.previous();
                    int runStart = iter.currentPosition();
                    int runEnd = runStart + runLength;

                    // The position must lie strictly inside the preceding run: with that run at 10
                    // of length 4, positions 11 to 13 match, while 14 is past its end and gives no
                    // bounds.
                    boolean found = (runStart < position && runEnd > position);

                    if (found)
                    {
                        bounds[0] = runStart;
                        bounds[1] = runEnd;
                    }
                }
            }
            finally
            {
                lock.unlock();
            }
        }
    }

    @Override
    public String getWordAt(int position)
    {
        int[] bounds = new int[] {-1, -1};

        findWordBounds(position, bounds);

        final int start = bounds[0];
        final int end = bounds[1];

        // Returns null when no document is attached or no run contains the position.
        return _wordDocument != null && (start != -1 && end != -1) ? _wordDocument.getRangeEditor().getText(
                start, end - start).toString() : null;
    }

    @Override
    public void recheckWord(String word, int position)
    {
        // A null word is ignored; once the word is added the checker calls onWordAdded on this
        // object.
        if (word != null)
            spellChecker.addWordToDictionary(word, position, editor.getHostContext(), this);
    }

    @Override
    public void onWordAdded()
    {
        // Redraws without the added word's mark and moves on to the next run.
        editorView.invalidate();
        selectNextWord();
        editor.onWordAddedToDictionary();
    }

    /**
     * Runs on its own thread so that a long replace-all doesn't block the UI; the whole pass sits
     * in one beginUpdate/endUpdate pair with mode 3.
     */
    private class ReplaceAllTask extends Thread
    {
        private volatile boolean running = true;
        private final String searchText;
        private final String replacementText;
        private int _startPos;

        public ReplaceAllTask(String search, String replacement, int startPos)
        {
            this.searchText = search;
            this.replacementText = replacement;
            this._startPos = startPos;
        }

        public int getUpdateMode()
        {
            return 3;
        }

        @Override
        public void run()
        {
            _wordDocument.beginUpdate(getUpdateMode());

            // Cursor and selection are captured before editing so that they can be shifted past
            // every replacement and reported at the end.
            int cursorTextPos = editorView.getCursorTextPos();

            boolean selectionOn = editorView.hasSelection();
            int selectionStart = cursorTextPos;
            int selectionEnd = cursorTextPos;
            if (selectionOn)
            {
                selectionStart = editorView.getSelectionStart();
                selectionEnd = editorView.getSelectionEnd();
            }

            int oldLength = searchText.length();
            int newLength = replacementText.length();

            int replacementCount = 0;
            try
            {
                // Each pass takes the tree and lock afresh and restarts at _startPos, because each
                // replacement changes the text and the checker then rebuilds the tree.
                while (_startPos < _wordDocument.getRangeEditor().getTextLength() && running)
                {
                    int pos = -1;

                    IElementsTree tree = spellChecker.getElementsTree();
                    ReentrantLock lock = spellChecker.getLock();
                    lock.lock();
                    try
                    {
                        ElementsTreeIterator<Integer> iter = tree.iteratorAt(_startPos);

                        // Stops once no run lies at or after _startPos.
                        if (iter == null || !iter.hasNext())
                            break;

                        while (iter.hasNext() && running)
                        {
                            pos = iter.currentPosition();
                            int wordLength = iter.next();

                            // Comparing lengths first avoids reading the text of runs that can't
                            // match.
                            if (wordLength == oldLength)
                            {
                                String word = _wordDocument.getRangeEditor().getText(pos, oldLength).toString();
                                if (word.equals(searchText))
                                {
                                    // The undo group and edit are opened only at the first match,
                                    // so a pass with no matches leaves no empty undo step.
                                    if (replacementCount == 0)
                                    {
                                        _wordDocument.beginUndoGroup();
                                        _wordDocument.getRangeEditor().startEdit(editorView.getEditState());
                                    }

                                    replacementCount++;

                                    // The new text goes in right after the old word, which is then
                                    // deleted, so it ends up at pos; for a 3-letter word at 5, it
                                    // is inserted at 8 and 5..8 is removed.
                                    _wordDocument.getRangeEditor().insertText(pos + oldLength, replacementText);
                                    _wordDocument.getRangeEditor().deleteText(pos, oldLength);

                                    // wait while spellchecker working
                                    waitWhileBusy();

                                    if (selectionOn)
                                    {
                                        selectionStart = adjustPosition(selectionStart, pos, oldLength, newLength);
                                        selectionEnd = adjustPosition(selectionEnd, pos, oldLength, newLength);
                                    }

                                    cursorTextPos = adjustPosition(cursorTextPos, pos, oldLength, newLength);
                                    // Stops scanning this iterator after a replacement, since the
                                    // tree it walks no longer matches the text.
                                    break;
                                }
                            }
                        }

                        // continue after the last word examined
                        _startPos = pos + 1;
                    }
                    finally
                    {
                        lock.unlock();
                    }
                }
            }
            catch (Throwable e)
            {
                // stop replacing; the replacements made so far are still finished below
            }

            // The edit and undo group are closed only when the first match opened them.
            if (replacementCount != 0)
            {
                _wordDocument.getRangeEditor().finishEdit(editorView.getEditState());
                _wordDocument.endUndoGroup();
                editorView.invalidateLayout();
            }

            _wordDocument.endUpdate(getUpdateMode());

            // Reports the count and the shifted selection start, or the shifted cursor when
            // nothing was selected.
            if (selectionOn)
                editor.runOnUiThread(new CompletionNotifier(replacementCount, selectionStart));
            else
                editor.runOnUiThread(new CompletionNotifier(replacementCount, cursorTextPos));
        }

        /**
         * Polls the checker with a one-second timeout; onElementsReady and cancel wake it early
         * through notifyAll on this object.
         */
        private void waitWhileBusy()
        {
            while (running && spellChecker.isBusy())
            {
                synchronized (this)
                {
                    try
                    {
                        wait(1000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }

        /**
         * Clearing running ends both loops in run and the wait loop, and notifyAll cuts short any
         * wait in progress.
         */
        public void cancel()
        {
            running = false;
            synchronized (this)
            {
                notifyAll();
            }
        }
    }

    private class CompletionNotifier implements Runnable
    {
        private final int _count;
        private final int position;

        public CompletionNotifier(int count, int position)
        {
            this._count = count;
            this.position = position;
        }

        @Override
        public void run()
        {
            // Runs on the UI thread with the number of replacements and the position to restore.
            editor.onReplaceAllFinished(_count, position);
        }
    }

    private class ReplaceCurrentTask extends DocumentTask
    {
        private String replacementText;

        public ReplaceCurrentTask(String replacement)
        {
            replacementText = replacement;
        }

        @Override
        protected void execute()
        {
            // Task executed on UI thread

            int position = (editorView.hasSelection() ? editorView.getSelectionStart() : editorView
                    .getCursorTextPos());

            int[] bounds = new int[] {-1, -1};

            findWordBounds(position, bounds);

            position = bounds[0];
            int endPos = bounds[1];

            // fallback to selection
            if (position == -1 && endPos == -1)
            {
                position = editorView.getSelectionStart();
                endPos = editorView.getSelectionEnd();
            }

            // Only the first replacement after a selection records the word, so picking "tea" and
            // then "the" for "teh" keeps "teh" for replace-all.
            if (originalWord == null)
                originalWord = _wordDocument.getRangeEditor().getText(position, endPos - position).toString();

            _wordDocument.beginUndoGroup();
            _wordDocument.getRangeEditor().startEdit(editorView.getEditState());

            int oldLength = endPos - position;
            int newLength = replacementText.toString().length();

            // The formatting of the old word's last character is copied before editing so the new
            // text can take it on.
            ElementProperties props = editorView.getViewRangeEditor()
                    .getPropertiesAt(endPos - 1, ElementPropertiesType.spanProperties).copy();

            // Inserting at the start pushes the old word to position + newLength, where it is
            // deleted, leaving the new text at position.
            _wordDocument.getRangeEditor().insertText(position, replacementText.toString());
            _wordDocument.getRangeEditor().deleteText(position + newLength, oldLength);
            editorView.getViewRangeEditor().setProperties(position, newLength, props);
            editorView.moveCursorTo(position);

            _wordDocument.getRangeEditor().finishEdit(editorView.getEditState());
            _wordDocument.endUndoGroup();
            editorView.updateLayout();
            editor.selectText(position, position + replacementText.length());
        }

        @Override
        protected int getUpdateMode()
        {
            // Mode 3 makes DocumentTask.run put the edit between beginUpdate and endUpdate.
            return 3;
        }
    }

    @Override
    public boolean hasSuggestions()
    {
        return hasSuggestionList;
    }

    /**
     * Runs execute inside a document update of the mode that subclasses return; mode 0 skips the
     * update calls.
     */
    private abstract class DocumentTask implements Runnable
    {
        protected abstract void execute();

        protected abstract int getUpdateMode();

        @Override
        public void run()
        {
            int mode = getUpdateMode();

            if (mode != 0)
                _wordDocument.beginUpdate(mode);

            try
            {
                execute();
            }
            finally
            {
                // The finally block ends the update even when execute throws, so beginUpdate and
                // endUpdate stay paired.
                if (mode != 0)
                    _wordDocument.endUpdate(mode);
            }
        }
    }

    @Override
    public void onStart()
    {
        // A new checking pass forgets earlier marks, so every position can be reported again.
        if (markedPositions != null)
            markedPositions.clear();

        if (markListener != null)
            markListener.onStart();
    }

    @Override
    public void onSuggestionsUpdated(String[] suggestions)
    {
    }

    @Override
    public void onSettingsChanged(SettingsInfo info)
    {
    }

    /**
     * Positions already reported through onPosition; it is null until attachEditor, and onPosition
     * ignores calls until then.
     */
    SparseBooleanArray markedPositions = null;
    SpellCheckController.ChangeListener markListener = null;

    @Override
    public SparseBooleanArray getMarkedPositions()
    {
        return markedPositions;
    }

    @Override
    public void onPosition(int position)
    {
        // Each position is stored and forwarded to markListener only the first time, until onStart
        // clears the set.
        if (markedPositions != null && !markedPositions.get(position))
        {
            markedPositions.put(position, true);

            if (markListener != null)
                markListener.onPosition(position);
        }
    }

    @Override public void setMarkListener( SpellCheckController.ChangeListener listener )
    {
        markListener = listener;
    }

    @Override
    public void markPositionFromTap(int position)
    {
        // A tap goes through the same duplicate check as positions reported by the checker.
        onPosition(position);
    }
}
