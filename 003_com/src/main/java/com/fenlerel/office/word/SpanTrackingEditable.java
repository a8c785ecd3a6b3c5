/*
 * Presents the text of an editor View as an Android Editable, so input methods and key listeners
 * can edit it. Reads go straight to the view's text document. Each insert, delete or replace
 * becomes cursor, selection and typing calls on the view, and afterwards the Android selection is
 * copied back from the view. Spans are not stored in the document but in four parallel arrays
 * here. Because the instance registers as a TextChangeListener, each insertion or deletion the
 * document reports moves or drops those spans. Watchers among the spans are told of each span
 * added, moved or removed.
 */
package com.fenlerel.office.word;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.SpanWatcher;
import android.text.method.TextKeyListener;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.TextChangeListener;
import com.fenlerel.office.word.view.BoxMaster.BoxSelection;
import com.fenlerel.office.word.view.View;

import java.lang.reflect.Array;

/**
 * Editable that exposes the text of a word View; edits are forwarded to the
 * view, while spans are kept in parallel arrays of tags, starts, ends and flags.
 */
public class SpanTrackingEditable implements Editable, TextChangeListener
{
    /**
     * Applied in order by replace; while null, replace runs no filtering.
     */
    private InputFilter[] inputFilters;
    private View editorView;
    /**
     * Entry i of spanTags, spanStarts, spanEnds and spanFlags together describe one span, and only
     * indexes below spanCount are live. Tags are matched by identity, so setSpan keeps each tag at
     * most once.
     */
    private Object[] spanTags;
    private int[] spanStarts;
    private int[] spanEnds;
    private int[] spanFlags;
    private int spanCount = 0;
    
    public SpanTrackingEditable(View editorView, TextKeyListener keyListener)
    {
        // Starts with room for 10 spans, since computeCapacity(0) is 10.
        int capacity = computeCapacity(0);
        spanTags = new Object[capacity];
        spanStarts = new int[capacity];
        spanEnds = new int[capacity];
        spanFlags = new int[capacity];
        this.editorView = editorView;
        // This registration is what makes onTextInserted and onTextDeleted run for document edits;
        // destroy removes it.
        editorView.getTextDocument().addListener(this);
    }

    /**
     * Typing goes into one undo step that stays open while it goes on at the cursor: opened here
     * when none is open; the model closes it (onRelease) before the next command or an undo, and a
     * cursor move releases it (releaseUndoListener).
     */
    private void continueTyping()
    {
        final DocumentModel model = editorView.getTextDocument().getTextModel();
        final ElementRangeSink text = editorView.getTextDocument();
        // An open group means typing is being continued, so nothing is recorded again.
        if (model.isInUndoGroup())
            return;
        model.setUndoListener(new DocumentModel.UndoListener()
        {
            @Override
            public void onRelease()
            {
                // Runs when the group closes: the view state at that moment becomes the redo
                // state, and then the command is ended.
                text.redoViewState(editorView.saveState());
                model.endCommand();
            }
        });
        // The state is taken now, before the caller inserts or deletes, so it holds the cursor as
        // it was before this run of typing.
        editorView.getTextDocument().undoViewState(editorView.saveState());
    }

    private void insertTextOrNewline(CharSequence text)
    {
        continueTyping();
        View view = editorView;
        // Only text equal to the one-character String "\n" goes to insertNewLine; anything else,
        // including longer text that contains a newline, is inserted as it is.
        if (text.equals("\n"))
        {
            view.insertNewLine();
        }
        else
        {
            view.insertText(text);
        }
    }

    /**
     * Pushes the Android selection of this Editable to the view, and touches the view only when
     * the two differ. A collapsed selection becomes a plain cursor. A range is compared with the
     * view's box selection, or with its cursor when that selection is empty.
     */
    private void syncSelectionToView()
    {
        int selStart = Selection.getSelectionStart(this);
        int selEnd = Selection.getSelectionEnd(this);
        View _editorView = editorView;
        if (selStart == selEnd)
        {
            if (_editorView.hasSelection() || _editorView.getCursorPosition() != selStart)
            {
                moveCursorTo(selStart);
            }
        }
        else
        {
            BoxSelection boxSelection = _editorView.getBoxSelection();
            int boxSelStart, boxSelEnd;
            if (boxSelection.isEmpty())
            {
                boxSelEnd = boxSelStart = _editorView.getCursorPosition();
            }
            else
            {
                boxSelStart = boxSelection.getStartOffset();
                boxSelEnd = boxSelection.getEndOffset();
            }
            if (selStart != boxSelStart || selEnd != boxSelEnd)
            {
                // Keeps the direction of the view's selection: when it runs backwards, the anchor
                // goes at selEnd and the selection is extended to selStart.
                if (boxSelection.isReversed())
                {
                    setViewSelection(selEnd, selStart);
                }
                else
                {
                    setViewSelection(selStart, selEnd);
                }
            }
        }
    }

    /**
     * Watchers are looked up over the union of the old and new range, so a watcher covering either
     * range hears of the move; for example, moving from [2,4] to [8,9] queries [2,9].
     */
    private void notifySpanChanged(Object what, int from, int to, int start, int end)
    {
        SpanWatcher[] watchers = getSpans(Math.min(from, start), Math.max(to, end), SpanWatcher.class);
        for (SpanWatcher watcher : watchers)
        {
            watcher.onSpanChanged(this, what, from, to, start, end);
        }
    }

    /**
     * Sets or moves a span. A tag already present (by identity) is updated in place and reported
     * as changed. A new tag is appended, growing all four arrays together when needed, and
     * reported as added.
     */
    private void setSpanInternal(boolean notify, Object what, int start, int end, int flags)
    {
        checkRange(start, end);
        int count = spanCount;
        Object[] spans = spanTags;
        int i;
        for (i = 0; i < count; i++)
        {
            if (spans[i] == what)
            {
                int prevStart = spanStarts[i];
                int prevEnd = spanEnds[i];
                spanStarts[i] = start;
                spanEnds[i] = end;
                spanFlags[i] = flags;
                if (notify)
                {
                    notifySpanChanged(what, prevStart, prevEnd, start, end);
                }
                return;
            }
        }
        // Grows while one slot is still free. For example, at capacity 10 the tenth span
        // (spanCount 9) triggers a copy into arrays of computeCapacity(10) = 30.
        if (spanCount + 1 >= spanTags.length)
        {
            int capacity = computeCapacity(spanCount + 1);
            Object[] spanTagsNew = new Object[capacity];
            int[] spanStartsNew = new int[capacity];
            int[] spanEndsNew = new int[capacity];
            int[] spanFlagsNew = new int[capacity];
            System.arraycopy(spanTags, 0, spanTagsNew, 0, spanCount);
            System.arraycopy(spanStarts, 0, spanStartsNew, 0, spanCount);
            System.arraycopy(spanEnds, 0, spanEndsNew, 0, spanCount);
            System.arraycopy(spanFlags, 0, spanFlagsNew, 0, spanCount);
            spanTags = spanTagsNew;
            spanStarts = spanStartsNew;
            spanEnds = spanEndsNew;
            spanFlags = spanFlagsNew;
        }
        spanTags[spanCount] = what;
        spanStarts[spanCount] = start;
        spanEnds[spanCount] = end;
        spanFlags[spanCount] = flags;
        spanCount++;
        // The new span is stored before watchers are looked up, so a SpanWatcher that is being
        // added is told of itself.
        if (notify)
        {
            notifySpanAdded(what, start, end);
        }
    }

    /**
     * Copies the view's selection, or its cursor as an empty range, into this Editable's Android
     * selection.
     */
    private void applySelectionFromView()
    {
        BoxSelection boxSelection = editorView.getBoxSelection();
        int boxSelStart, boxSelEnd;
        if (boxSelection.isEmpty())
        {
            boxSelEnd = boxSelStart = editorView.getCursorPosition();
        }
        else
        {
            boxSelStart = boxSelection.getStartOffset();
            boxSelEnd = boxSelection.getEndOffset();
        }
        Selection.setSelection(this, boxSelStart, boxSelEnd);
    }

    /**
     * Twice the size plus 10, so 0 gives 10 and 10 gives 30.
     */
    static int computeCapacity(int size)
    {
        return (size << 1) + 10;
    }

    private void notifySpanAdded(Object what, int start, int end)
    {
        SpanWatcher[] watchers = getSpans(start, end, SpanWatcher.class);
        for (SpanWatcher watcher : watchers)
        {
            watcher.onSpanAdded(this, what, start, end);
        }
    }

    /**
     * Throws IndexOutOfBoundsException unless 0 <= start <= end <= length().
     */
    private void checkRange(int start, int end)
    {
        if (end < start)
        {
            throw new IndexOutOfBoundsException();
        }
        int length = length();
        if (start > length || end > length)
        {
            throw new IndexOutOfBoundsException();
        }
        if (start < 0 || end < 0)
        {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Anchor first, then extend, so boxSelEnd becomes the moving end; passing the ends swapped
     * gives a reversed selection.
     */
    private void setViewSelection(int boxSelStart, int boxSelEnd)
    {
        editorView.beginSelection();
        editorView.setSelectionAnchor(boxSelStart);
        editorView.extendSelectionTo(boxSelEnd);
    }

    private void notifySpanRemoved(Object what, int start, int end)
    {
        SpanWatcher[] watchers = getSpans(start, end, SpanWatcher.class);
        for (SpanWatcher watcher : watchers)
        {
            watcher.onSpanRemoved(this, what, start, end);
        }
    }

    /**
     * Selection state in the view is cleared and ended before the cursor moves, leaving a plain
     * caret at newPos.
     */
    private void moveCursorTo(int newPos)
    {
        editorView.clearSelection();
        editorView.endSelection();
        editorView.setCursorPosition(newPos);
    }

    /**
     * Adjusts spans after [repStart, repEnd] is replaced by textLength characters, where offset is
     * the change in length. Boundaries after repEnd shift by offset. A boundary inside the range
     * goes to the end of the new text if its Spanned mode is POINT (2), and otherwise to repStart.
     * For example, inserting 3 characters at 4 turns a start at 6 into 9, and a start at 4 stays 4
     * with MARK but becomes 7 with POINT. Walking from the last index down lets a span be removed
     * without skipping its neighbour.
     */
    private void shiftSpans(int repStart, int repEnd, int textLength)
    {
        int offset = textLength - (repEnd - repStart);
        for (int i = spanCount - 1; i >= 0; i--)
        {
            // shift the starts
            if (spanStarts[i] > repEnd)
            {
                spanStarts[i] += offset;
            }
            else if (spanStarts[i] >= repStart)
            {
                // Bits 4 to 7 of the flags hold the start's mode and bits 0 to 3 the end's, as in
                // Spanned's SPAN_POINT_MARK_MASK.
                int flagsStart = (spanFlags[i] & 0xF0) >> 4;
                if (flagsStart == 2)
                {
                    spanStarts[i] = repEnd + offset;
                }
                else
                    spanStarts[i] = repStart;
            }

            // shift ends
            if (spanEnds[i] > repEnd)
            {
                spanEnds[i] += offset;
            }
            else if (spanEnds[i] >= repStart)
            {
                int flagsEnd = spanFlags[i] & 0xF;
                if (flagsEnd == 2)
                {
                    spanEnds[i] = repEnd + offset;
                }
                else
                    spanEnds[i] = repStart;
            }

            // make sure the spans were not collapsed
            if (spanEnds[i] < spanStarts[i] || spanEnds[i] == spanStarts[i] && (spanFlags[i] & 0x33) == 0x21)
            {
                // delete span
                System.arraycopy(spanTags, i + 1, spanTags, i, spanCount - (i + 1));
                // Drops this span because its end fell before its start, or because it became
                // empty while its flags under mask 0x33 equal 0x21 (SPAN_EXCLUSIVE_EXCLUSIVE); the
                // entries above it slide down one slot.
                System.arraycopy(spanStarts, i + 1, spanStarts, i, spanCount - (i + 1));
                System.arraycopy(spanEnds, i + 1, spanEnds, i, spanCount - (i + 1));
                System.arraycopy(spanFlags, i + 1, spanFlags, i, spanCount - (i + 1));
                spanCount--;
            }
        }
    }

    /**
     * Only the field changes; the listener registration made in the constructor is left as it is.
     */
    public void setEditorView(View editorView)
    {
        this.editorView = editorView;
    }
    
    /**
     * Pulls the view's current selection into this Editable.
     */
    public void updateSelection()
    {
        applySelectionFromView();
    }

    /**
     * Pushes this Editable's selection to the view.
     */
    public void syncSelectionFromView()
    {
        syncSelectionToView();
    }

    @Override
    public Editable append(char c)
    {
        return append(String.valueOf(c));
    }

    @Override
    public Editable append(CharSequence text)
    {
        // Appending replaces the empty range at the end, so it takes the insert path of replace.
        int length = length();
        return replace(length, length, text, 0, text.length());
    }

    @Override
    public Editable append(CharSequence text, int start, int end)
    {
        int length = length();
        return replace(length, length, text, start, end);
    }

    @Override
    public void onBeginEdit()
    {
        assert (false);
    }

    @Override
    public void onEndEdit()
    {
    }

    @Override
    public void onEditStateChanged()
    {
    }

    @Override
    public void onTextInserted(int start, int length)
    {
        // A pure insertion: the empty range [start, start] is replaced by length characters.
        shiftSpans(start, start, length);
    }

    @Override
    public void onTextDeleted(int start, int length)
    {
        // A deletion: [start, start + length] is replaced by nothing, so the offset is -length.
        shiftSpans(start, start + length, 0);
    }

    public void onTextReplaced(int start, int length)
    {
    }

    @Override
    public void onTextChanged(int start, int length)
    {
    }

    @Override
    public char charAt(int index)
    {
        // Fetches a one-character slice of the document on each call.
        return subSequence(index, index + 1).charAt(0);
    }

    @Override
    public void clear()
    {
        // Deletes the whole text through replace; the spans are then adjusted by shiftSpans
        // through the document's listener calls.
        replace(0, length(), "", 0, 0);
    }

    @Override
    public void clearSpans()
    {
        // Removes spans last to first. spanCount is lowered before each notice, so a watcher that
        // queries spans sees only those still present, without the one being removed.
        for (int i = spanCount - 1; i >= 0; i--)
        {
            Object what = spanTags[i];
            int prevStart = spanStarts[i];
            int prevEnd = spanEnds[i];
            spanCount = i;
            spanTags[i] = null;
            notifySpanRemoved(what, prevStart, prevEnd);
        }
    }

    @Override
    public Editable delete(int startPos, int endPos)
    {
        return replace(startPos, endPos, "", 0, 0);
    }

    /**
     * Unregisters from the document and drops the view, filters and tags; methods that reach the
     * view or the tags fail after this.
     */
    public void destroy()
    {
        if (editorView != null && editorView.getTextDocument() != null)
            editorView.getTextDocument().removeListener(this);
        editorView = null;
        inputFilters = null;
        spanTags = null;
    }

    @Override
    public void getChars(int startPos, int endPos, char[] dest, int destoff)
    {
        // Copies endPos - startPos characters into dest, starting at destoff.
        CharSequence chars = subSequence(startPos, endPos);
        int len = chars.length();
        for (int i = 0; i < len; i++)
        {
            dest[destoff + i] = chars.charAt(i);
        }
    }

    @Override
    public InputFilter[] getFilters()
    {
        return inputFilters;
    }

    @Override
    public int getSpanEnd(Object tag)
    {
        // Searches by identity from the last entry and returns -1 when the tag is not a span here.
        int count = spanCount;
        Object[] spans = spanTags;
        for (int i = count - 1; i >= 0; i--)
        {
            if (spans[i] == tag)
            {
                return spanEnds[i];
            }
        }
        return -1;
    }

    @Override
    public int getSpanFlags(Object tag)
    {
        // Returns 0 when the tag is not a span here.
        int count = spanCount;
        Object[] spans = spanTags;
        for (int i = count - 1; i >= 0; i--)
        {
            if (spans[i] == tag)
            {
                return spanFlags[i];
            }
        }
        return 0;
    }

    @Override
    public int getSpanStart(Object tag)
    {
        // Returns -1 when the tag is not a span here.
        int count = spanCount;
        Object[] spans = spanTags;
        for (int i = count - 1; i >= 0; i--)
        {
            if (spans[i] == tag)
            {
                return spanStarts[i];
            }
        }
        return -1;
    }

    /**
     * Returns the spans of type kind that overlap [queryStart, queryEnd]. A non-empty span that
     * only touches a non-empty query at one edge is left out, while empty spans and empty queries
     * count touching: span [2,5] is not in query [5,8] but is in [5,5]. Spans with a priority
     * (flags & 0xFF0000) go ahead of spans of lower priority, and the rest keep list order.
     */
    @Override
    public <T> T[] getSpans(int queryStart, int queryEnd, Class<T> kind)
    {
        int count = 0;
        Object[] ret = null;
        Object ret1 = null;
        int spanCountTemp = spanCount;
        Object[] tags = spanTags;
        int[] starts = spanStarts;
        int[] ends = spanEnds;
        int[] flags = spanFlags;
        T[] ret2;

        for (int i = 0; i < spanCountTemp; i++)
        {
            int spanStart = starts[i];
            int spanEnd = ends[i];

            if (spanStart > queryEnd || spanEnd < queryStart)
                continue;
            if (spanStart != spanEnd && queryStart != queryEnd)
            {
                if (spanStart == queryEnd)
                    continue;
                if (spanEnd == queryStart)
                    continue;
            }

            if (kind != null && !kind.isInstance(tags[i]))
                continue;

            // The first match is held in ret1, so a query with zero or one result allocates only
            // the final array.
            if (count == 0)
            {
                ret1 = tags[i];
                count++;
            }
            else
            {
                if (count == 1)
                {
                    // Room for this span and every later one, plus the one already found: with 10
                    // spans and i = 4 that is 7 slots.
                    ret2 = (T[]) Array.newInstance(kind, spanCountTemp - i + 1);
                    ret = (Object[]) ret2;
                    ret[0] = ret1;
                }

                int spanPriority = flags[i] & 0xFF0000;
                if (spanPriority != 0)
                {
                    int j;
                    // Finds the first entry of lower priority and inserts before it, so entries of
                    // equal priority keep their order.
                    for (j = 0; j < count; j++)
                    {
                        int prio = getSpanFlags(ret[j]) & 0xFF0000;

                        if (spanPriority > prio)
                            break;
                    }

                    System.arraycopy(ret, j, ret, j + 1, count - j);
                    ret[j] = tags[i];
                    count++;
                }
                else
                {
                    ret[count++] = tags[i];
                }
            }
        }

        if (count == 0)
        {
            ret2 = (T[]) Array.newInstance(kind, 0);
        }
        else if (count == 1)
        {
            ret2 = (T[]) Array.newInstance(kind, 1);
            ret2[0] = (T) ret1;
        }
        else if (count == ret.length)
        {
            ret2 = (T[]) ret;
        }
        else
        {
            // Trims the working array to the spans found.
            ret2 = (T[]) Array.newInstance(kind, count);
            System.arraycopy(ret, 0, ret2, 0, count);
        }
        return ret2;
    }

    @Override
    public Editable insert(int where, CharSequence text)
    {
        return replace(where, where, text, 0, text.length());
    }

    @Override
    public Editable insert(int where, CharSequence text, int start, int end)
    {
        return replace(where, where, text, start, end);
    }

    @Override
    public int length()
    {
        // The editable text is one character shorter than the document, so the document's last
        // character is left out of length(), toString and the append position.
        return editorView.getTextDocument().getLength() - 1;
    }

    @Override
    public int nextSpanTransition(int start, int limit, Class kind)
    {
        // Returns the nearest span start or end of type kind that lies strictly after start and
        // before limit, or limit if there is none. For example, start 0, limit 10 and a span [3,7]
        // give 3. A null kind matches every span.
        int count = spanCount;
        Object[] tags = spanTags;
        int[] starts = spanStarts;
        int[] ends = spanEnds;

        if (kind == null)
        {
            kind = Object.class;
        }

        for (int i = 0; i < count; i++)
        {
            int spanStart = starts[i];
            int spanEnd = ends[i];
            if (spanStart > start && spanStart < limit && kind.isInstance(tags[i]))
                limit = spanStart;
            if (spanEnd > start && spanEnd < limit && kind.isInstance(tags[i]))
                limit = spanEnd;
        }
        return limit;
    }

    @Override
    public void removeSpan(Object what)
    {
        // Only the last entry with this identity is removed; the freed slot at the end is nulled,
        // and watchers over the old range are told.
        int count = spanCount;
        Object[] spans = spanTags;
        for (int i = count - 1; i >= 0; i--)
        {
            if (spans[i] == what)
            {
                int prevStart = spanStarts[i];
                int prevEnd = spanEnds[i];
                System.arraycopy(spanTags, i + 1, spanTags, i, spanCount - (i + 1));
                System.arraycopy(spanStarts, i + 1, spanStarts, i, spanCount - (i + 1));
                System.arraycopy(spanEnds, i + 1, spanEnds, i, spanCount - (i + 1));
                System.arraycopy(spanFlags, i + 1, spanFlags, i, spanCount - (i + 1));
                spanCount--;
                spanTags[spanCount] = null;
                notifySpanRemoved(what, prevStart, prevEnd);
                break;
            }
        }
    }

    @Override
    public Editable replace(int start, int end, CharSequence tb)
    {
        return replace(start, end, tb, 0, tb.length());
    }

    /**
     * Runs the filters, then maps the edit onto view calls. An empty source over an empty range
     * does nothing. An empty range inserts at start, and an empty source deletes [start, end].
     * Otherwise [start, end] is selected and the new text is typed over it. Afterwards the view's
     * selection is copied back.
     */
    @Override
    public Editable replace(int start, int end, CharSequence tb, int tbStart, int tbEnd)
    {
        int filtersCount;

        if (inputFilters != null && (filtersCount = inputFilters.length) > 0)
        {
            CharSequence source = tb;
            int sourceStart = tbStart;
            int sourceEnd = tbEnd;
            int repStart = start;
            int repEnd = end;
            // Each filter sees the output of the one before, always against the same destination
            // range; a null result keeps the filter's input.
            for (int i = 0; i < filtersCount; i++)
            {
                CharSequence replacement = inputFilters[i].filter(source, sourceStart, sourceEnd, this, repStart, repEnd);
                if (replacement != null)
                {
                    source = replacement;
                    sourceStart = 0;
                    sourceEnd = source.length();
                }
            }
            tb = source;
            tbStart = sourceStart;
            tbEnd = sourceEnd;
        }

        if (end == start)
        {
            if (tbStart == tbEnd)
            {
                return this;
            }

            // Typing at the caret with no selection continues the open undo group. Otherwise the
            // caret moves and the group is released, so this insertion starts a new undo step.
            if (!editorView.hasSelection() && start == editorView.getCursorPosition())
            {
            }
            else
            {
                moveCursorTo(start);
                editorView.getTextDocument().getTextModel().releaseUndoListener();
            }

            insertTextOrNewline(tb.subSequence(tbStart, tbEnd));

        }
        else if (tbStart == tbEnd)
        {
            // A one-character deletion just before the caret with no selection, as from a
            // backspace, stays in the open group; any other deletion selects the range and starts
            // a new undo step.
            if (!editorView.hasSelection() && end == editorView.getCursorPosition() && end - start == 1)
            {
                editorView.endSelection();
            }
            else
            {
                if (!editorView.hasSelection() || editorView.getSelectionStart() != start || editorView.getSelectionEnd() != end)
                    setViewSelection(start, end);
                editorView.getTextDocument().getTextModel().releaseUndoListener();
            }
            // Called after any release above, so the deletion itself is recorded inside a group.
            continueTyping();
            editorView.delete();
        }
        else
        {
            // A replacement always releases the group first, so it is never merged with earlier
            // typing.
            if (!editorView.hasSelection() || editorView.getSelectionStart() != start || editorView.getSelectionEnd() != end)
                setViewSelection(start, end);
            editorView.getTextDocument().getTextModel().releaseUndoListener();
            insertTextOrNewline(tb.subSequence(tbStart, tbEnd));
        }

        // The view moves its caret during the edit, so the Android selection is refreshed from it.
        applySelectionFromView();

        return this;
    }

    @Override
    public void setFilters(InputFilter[] filters)
    {
        inputFilters = filters;
    }

    @Override
    public void setSpan(Object what, int start, int end, int flags)
    {
        setSpanInternal(true, what, start, end, flags);
    }

    @Override
    public CharSequence subSequence(int startPos, int endPos)
    {
        // The document call takes a start and a length, not an end.
        return editorView.getTextDocument().getText(startPos, endPos - startPos);
    }

    @Override
    public String toString()
    {
        // Builds the whole text from the document on each call.
        return subSequence(0, length()).toString();
    }
}
