/*
 * Presents a word-processor document as an Android Editable so the platform's text input machinery
 * can read and edit it. Reads go straight to the document held by the editor view. Every edit
 * funnels through the five-argument replace, which runs the input filters and then turns the
 * change into editor cursor, selection, insert and delete calls. It starts a new undo typing group
 * whenever the edit is not continuous typing at the cursor. Spans live locally in four parallel
 * arrays, and as a registered document listener the object shifts them when the document reports
 * inserted or removed text. Selection is mirrored both ways: applySelection copies the editor's
 * selection into Selection spans, and syncSelectionFromEditor pushes those spans back into the
 * editor.
 */
package com.fenlerel.office.word;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.SpanWatcher;
import android.text.method.TextKeyListener;

import com.fenlerel.office.word.documentModel.DocumentChangeNotifier;
import com.fenlerel.office.word.view.BaseLayoutView;
import com.fenlerel.office.word.view.BoxMaster;

import java.lang.reflect.Array;

public class SpannableEditable implements Editable, DocumentChangeNotifier
{
    /**
     * View whose document supplies the text and through whose cursor and selection every edit is
     * routed; destroy sets it to null.
     */
    private BaseLayoutView editor;
    /**
     * Filters run in array order by replace; null means no filtering.
     */
    private InputFilter[] filters;
    /**
     * Entry i of these four parallel arrays describes one span, and only indices below spanCount
     * are live. Span objects are matched by identity, and setSpan updates an existing entry
     * instead of adding, so each object appears at most once.
     */
    private Object[] spanObjects;
    private int[] spanStarts;
    private int[] spanEnds;
    private int[] spanFlags;
    private int spanCount = 0;

    /**
     * Doubles the need and adds ten, so an empty store starts with 10 slots and a need of 10 gives
     * 30.
     */
    static int computeCapacity(int need)
    {
        return (need << 1) + 10;
    }

    public SpannableEditable(BaseLayoutView editor, TextKeyListener source)
    {
        // Registering with the document here means span shifting starts at once; destroy removes
        // this registration.
        int capacity = computeCapacity(0);
        spanObjects = new Object[capacity];
        spanStarts = new int[capacity];
        spanEnds = new int[capacity];
        spanFlags = new int[capacity];

        this.editor = editor;
        editor.getDocument().addDocumentListener(this);
    }

    @Override
    public Editable append(CharSequence text)
    {
        int length = length();
        return replace(length, length, text, 0, text.length());
    }

    @Override
    public Editable append(char text)
    {
        return append(String.valueOf(text));
    }

    @Override
    public Editable append(CharSequence text, int start, int end)
    {
        int length = length();
        return replace(length, length, text, start, end);
    }

    @Override
    public void clear()
    {
        replace(0, length(), "", 0, 0);
    }

    private void notifySpanAdded(Object what, int start, int end)
    {
        // Only watchers whose own span overlaps the affected range, under getSpans' overlap rules,
        // are told about the change.
        SpanWatcher[] spans = getSpans(start, end, SpanWatcher.class);

        for (SpanWatcher object : spans)
            object.onSpanAdded(this, what, start, end);
    }

    private void notifySpanRemoved(Object what, int start, int end)
    {
        SpanWatcher[] spans = getSpans(start, end, SpanWatcher.class);

        for (SpanWatcher object : spans)
            object.onSpanRemoved(this, what, start, end);
    }

    private void notifySpanChanged(Object what, int ostart, int oend, int nstart, int nend)
    {
        // The query covers the union of old and new ranges, so watchers touching either position
        // are notified.
        SpanWatcher[] spans = getSpans(Math.min(ostart, nstart),
                Math.max(oend, nend), SpanWatcher.class);

        for (SpanWatcher object : spans)
            object.onSpanChanged(this, what, ostart, oend, nstart, nend);
    }

    @Override
    public void clearSpans()
    {
        // Walks from the top and lowers spanCount before each callback, so a watcher calling
        // getSpans during onSpanRemoved no longer sees the span being removed or any above it.
        for (int i = spanCount - 1; i >= 0; i--) {
            Object what = spanObjects[i];
            int ostart = spanStarts[i];
            int oend = spanEnds[i];

            spanCount = i;
            spanObjects[i] = null;

            notifySpanRemoved(what, ostart, oend);
        }
    }

    @Override
    public Editable delete(int st, int en)
    {
        return replace(st, en, "", 0, 0);
    }

    @Override
    public InputFilter[] getFilters()
    {
        return filters;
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
    public Editable replace(int st, int en, CharSequence source)
    {
        return replace(st, en, source, 0, source.length());
    }

    @Override
    public Editable replace(int st, int en, CharSequence source, int start, int end)
    {
        // Each filter sees the output of the previous one: a non-null result replaces the source
        // and resets start and end to cover all of it, while null keeps the current text.
        if (filters != null)
        {
            int len = filters.length;

            for (int i = 0; i < len; i++)
            {
                CharSequence out = filters[i].filter(source, start, end, this, st, en);

                if (out != null)
                {
                    source = out;
                    start = 0;
                    end = out.length();
                }
            }
        }

        // Three cases follow: pure insertion (empty target range), pure deletion (empty source
        // range) and replacement. An empty insertion returns at once, skipping applySelection.
        if (en == st)
        {
            if (start == end)
                return this;

            // Typing exactly at the cursor with no selection keeps the undo typing group;
            // inserting anywhere else first moves the cursor there and starts a new undo group, so
            // that edit undoes separately.
            if ((editor.hasSelection()) || (st != editor.getCursorTextPos()))
            {
                prepareEditorCursor(st);
                editor.getDocument().getUndoManager().breakTypingGroup();
            }

            insertText(source.subSequence(start, end));
        }
        else if (start == end)
        {
            // A one-character deletion ending at the caret with no selection is handled as a
            // backspace: only clearSelection runs and the typing group stays open. Example: with
            // the cursor at 8, delete(7, 8) takes this path, while delete(6, 8) selects 6 to 8 and
            // breaks the group.
            if ((!editor.hasSelection()) && (en == editor.getCursorTextPos()) && (en - st == 1))
                editor.clearSelection();
            else
            {
                // The editor selection is reset only when it differs from [st, en), avoiding a
                // redundant selection restart.
                if ((!editor.hasSelection()) || (editor.getSelectionStart() != st) ||
                        (editor.getSelectionEnd() != en))
                    setEditorSelection(st, en);

                editor.getDocument().getUndoManager().breakTypingGroup();
            }

            editor.delete();
        }
        else
        {
            // Replacement leaves [st, en) selected in the editor before insertText is called, and
            // breaks the typing group like a non-caret insertion.
            if ((!editor.hasSelection()) || (editor.getSelectionStart() != st) ||
                    (editor.getSelectionEnd() != en))
                setEditorSelection(st, en);

            editor.getDocument().getUndoManager().breakTypingGroup();

            insertText(source.subSequence(start, end));
        }

        // Copies the editor's resulting cursor or selection back into this Editable's Selection
        // spans, so the input machinery sees where the edit left the caret.
        applySelection();

        return this;
    }

    private void insertText(CharSequence s)
    {
        // Only a source that is exactly one newline becomes a new paragraph; longer text, even if
        // it contains newlines, goes to insertText unchanged.
        if ("\n".contentEquals(s))
            editor.insertParagraph(false, 0);
        else
            editor.insertText(s);
    }

    // Moves span bounds after the range [st, en) was replaced by shift characters.
    private void shiftSpans(int st, int en, int shift)
    {
        // newEnd is where the new text ends and dlen the net length change. Example: inserting 3
        // at 5 gives st = en = 5, newEnd = 8, dlen = 3. A span [5, 10) then ends at 13, and its
        // start moves to 8 if it is a POINT start, else stays at 5. Removal passes shift 0, so
        // newEnd = st and dlen = -(en - st).
        int newEnd = st + shift;
        int dlen = shift - (en - st);

        // Iterating downward lets a span be dropped by moving the higher, already processed
        // entries down without skipping any unvisited one.
        for (int i = spanCount - 1; i >= 0; i--) {
            if (spanStarts[i] > en) {
                spanStarts[i] += dlen;
            }
            else if (spanStarts[i] >= st)
            {
                // Bits 4-7 hold the start's point/mark kind as in Spanned. Value 2 (POINT) moves a
                // start inside the edited range to the end of the new text; anything else pins it
                // to st.
                int f = (spanFlags[i] & 0xF0) >> 4;

                if (f == 2)
                    spanStarts[i] = newEnd;
                else
                    spanStarts[i] = st;
            }
            if (spanEnds[i] > en) {
                spanEnds[i] += dlen;
            }
            else if (spanEnds[i] >= st)
            {
                // Bits 0-3 apply the same rule to the end.
                int f = spanFlags[i] & 0x0F;

                if (f == 2)
                    spanEnds[i] = newEnd;
                else
                    spanEnds[i] = st;
            }

            // A span is dropped when inverted, or when empty with flags & 0x33 equal to decimal 33
            // (0x21: POINT start, MARK end, the pattern Spanned names exclusive-exclusive).
            if ((spanEnds[i] < spanStarts[i]) ||
                    ((spanEnds[i] == spanStarts[i]) && ((spanFlags[i] & 0x33) == 33)))
            {
                System.arraycopy(spanObjects, i + 1, spanObjects, i,
                        spanCount - (i + 1));
                System.arraycopy(spanStarts, i + 1, spanStarts, i,
                        spanCount - (i + 1));
                System.arraycopy(spanEnds, i + 1, spanEnds, i,
                        spanCount - (i + 1));
                System.arraycopy(spanFlags, i + 1, spanFlags, i,
                        spanCount - (i + 1));
                spanCount--;
            }
        }
    }

    @Override
    public void setFilters(InputFilter[] filters)
    {
        this.filters = filters;
    }

    @Override
    public char charAt(int i)
    {
        // Builds a one-character subsequence from the document on every call.
        return subSequence(i, i + 1).charAt(0);
    }

    @Override
    public int length()
    {
        // The document holds one character more than is exposed, so its final character is never
        // part of this Editable, and checkRange bounds spans by this reduced length.
        return editor.getDocument().getTextLength() - 1;
    }

    @Override
    public CharSequence subSequence(int start, int end)
    {
        // The document's getText takes a start and a character count, so the end is converted to a
        // count here.
        return editor.getDocument().getText(start, end - start);
    }

    @Override
    public void getChars(int start, int end, char[] dest, int destoff)
    {
        CharSequence section = subSequence(start, end);

        int len = section.length();

        // dest must have room for end - start characters from destoff.
        for (int i = 0; i < len; i++)
            dest[destoff + i] = section.charAt(i);
    }

    @Override
    public void removeSpan(Object what)
    {
        for (int i = spanCount - 1; i >= 0; i--)
        {
            // Identity comparison, so an equal but distinct object is not removed. The vacated
            // trailing slot is nulled after compaction, then watchers are notified with the span's
            // last bounds.
            if (spanObjects[i] == what)
            {
                int ostart = spanStarts[i];
                int oend = spanEnds[i];

                int count = spanCount - (i + 1);

                System.arraycopy(spanObjects, i + 1, spanObjects, i, count);
                System.arraycopy(spanStarts, i + 1, spanStarts, i, count);
                System.arraycopy(spanEnds, i + 1, spanEnds, i, count);
                System.arraycopy(spanFlags, i + 1, spanFlags, i, count);

                spanCount--;
                spanObjects[spanCount] = null;

                notifySpanRemoved(what, ostart, oend);
                break;
            }
        }
    }

    @Override
    public void setSpan(Object what, int start, int end, int flags)
    {
        setSpanInternal(true, what, start, end, flags);
    }

    /**
     * Rejects inverted, negative or past-length ranges with IndexOutOfBoundsException before any
     * span is stored; an end equal to length() is allowed.
     */
    private void checkRange(final int start, int end)
    {
        if (end < start)
        {
            throw new IndexOutOfBoundsException();
        }

        final int textLength = length();

        if ((start > textLength) || (end > textLength))
        {
            throw new IndexOutOfBoundsException();
        }

        if (start < 0 || end < 0)
            throw new IndexOutOfBoundsException();
    }

    private void setSpanInternal(boolean send, Object what, int start, int end, int flags)
    {
        checkRange(start, end);

        int nInternalSpans = spanCount;
        Object[] spans = spanObjects;

        // An object already present is updated in place, flags included, and reported as changed
        // rather than added.
        for (int i = 0; i < nInternalSpans; i++)
        {
            if (spans[i] == what)
            {
                int ostart = spanStarts[i];
                int oend = spanEnds[i];

                spanStarts[i] = start;
                spanEnds[i] = end;
                spanFlags[i] = flags;

                if (send)
                    notifySpanChanged(what, ostart, oend, start, end);
                return;
            }
        }

        // Grows one slot early: with the initial 10 slots, adding when spanCount is 9 reallocates
        // to computeCapacity(10) = 30.
        if (spanCount + 1 >= spanObjects.length)
        {
            int newsize = computeCapacity(spanCount + 1);

            Object[] newObjects = new Object[newsize];
            int[] newSpanStarts = new int[newsize];
            int[] newSpanEnds = new int[newsize];
            int[] newSpanFlags = new int[newsize];

            System.arraycopy(spanObjects, 0, newObjects, 0, spanCount);
            System.arraycopy(spanStarts, 0, newSpanStarts, 0, spanCount);
            System.arraycopy(spanEnds, 0, newSpanEnds, 0, spanCount);
            System.arraycopy(spanFlags, 0, newSpanFlags, 0, spanCount);

            spanObjects = newObjects;
            spanStarts = newSpanStarts;
            spanEnds = newSpanEnds;
            spanFlags = newSpanFlags;
        }

        spanObjects[spanCount] = what;
        spanStarts[spanCount] = start;
        spanEnds[spanCount] = end;
        spanFlags[spanCount] = flags;
        spanCount++;

        // setSpan always passes true; false would store the span without notifying watchers.
        if (send)
            notifySpanAdded(what, start, end);
    }

    @Override
    public int getSpanEnd(Object tag)
    {
        int nInternalSpans = spanCount;
        Object[] spans = spanObjects;

        for (int i = nInternalSpans - 1; i >= 0; i--)
        {
            if (spans[i] == tag)
                return spanEnds[i];
        }

        // -1 means the object is not attached here; getSpanStart does the same and getSpanFlags
        // reports 0.
        return -1;
    }

    @Override
    public int getSpanFlags(Object tag)
    {
        int nInternalSpans = spanCount;
        Object[] spans = spanObjects;

        for (int i = nInternalSpans - 1; i >= 0; i--)
        {
            if (spans[i] == tag)
                return spanFlags[i];
        }

        return 0;
    }

    @Override
    public int getSpanStart(Object tag)
    {
        int nInternalSpans = spanCount;
        Object[] spans = spanObjects;

        for (int i = nInternalSpans - 1; i >= 0; i--)
        {
            if (spans[i] == tag)
                return spanStarts[i];
        }

        return -1;
    }

    @Override
    public <T> T[] getSpans(int queryStart, int queryEnd, Class<T> kind)
    {
        int count = 0;

        int spanCount = this.spanCount;
        Object[] spans = this.spanObjects;
        int[] spanStarts = this.spanStarts;
        int[] spanEnds = this.spanEnds;
        int[] spanFlags = this.spanFlags;

        Object[] ret1 = null;
        Object ret = null;

        for (int i = 0; i < spanCount; i++)
        {
            int spanStart = spanStarts[i];
            int spanEnd = spanEnds[i];

            // A span counts if it reaches the query at all, except that when both are non-empty,
            // merely touching at a boundary is excluded. Example: span [2, 5) is skipped for query
            // [5, 8) but returned for the empty query [5, 5).
            if (spanStart > queryEnd) {
                continue;
            }
            if (spanEnd < queryStart) {
                continue;
            }

            if (spanStart != spanEnd && queryStart != queryEnd)
            {
                if (spanStart == queryEnd) {
                    continue;
                }
                if (spanEnd == queryStart) {
                    continue;
                }
            }

            if (kind != null && !kind.isInstance(spans[i])) {
                continue;
            }

            // The first match is held in ret without allocating; the array is created only on a
            // second match.
            if (count == 0)
            {
                ret = spans[i];
                count++;
            }
            else
            {
                if (count == 1)
                {
                    // spanCount - i + 1 bounds the result: the earlier match plus every index from
                    // i on. Example: five spans with the second match at i = 1 gives five slots.
                    ret1 = (Object[])Array.newInstance(kind, spanCount - i + 1);
                    ret1[0] = ret;
                }

                // Priority sits in bits 16-23, Spanned's priority field. A nonzero priority is
                // inserted before the first collected span with a lower one, so higher priorities
                // come first; priority zero appends in array order.
                int prio = spanFlags[i] & 0xFF0000;
                if (prio != 0)
                {
                    int j;

                    for (j = 0; j < count; j++)
                    {
                        int p = getSpanFlags(ret1[j]) & 0xFF0000;

                        if (prio > p)
                            break;
                    }

                    System.arraycopy(ret1, j, ret1, j + 1, count - j);
                    ret1[j] = spans[i];
                    count++;
                }
                else
                {
                    ret1[count++] = spans[i];
                }
            }
        }

        if (count == 0)
            return (T[])Array.newInstance(kind, 0);

        if (count == 1)
        {
            Object[] single = (Object[])Array.newInstance(kind, 1);
            single[0] = ret;
            return (T[])single;
        }

        // Returns the working array directly when it is exactly full, otherwise a trimmed copy.
        if (count == ret1.length)
            return (T[])ret1;

        Object[] nret = (Object[])Array.newInstance(kind, count);
        System.arraycopy(ret1, 0, nret, 0, count);
        return (T[])nret;
    }

    @Override
    public int nextSpanTransition(int start, int limit, Class kind)
    {
        int nInternalSpans = spanCount;
        Object[] spans = spanObjects;

        int[] spanStarts = this.spanStarts;
        int[] spanEnds = this.spanEnds;
        int i;
        int s;
        int e;

        // A null kind matches every span.
        if (kind == null)
            kind = Object.class;

        // Each matching span can lower limit to its start if that lies strictly inside (start,
        // limit), or else to its end if that lies after start and below the current candidate. The
        // result is the nearest boundary after start, or the original limit if none. Example:
        // start 0, limit 10 and spans [3, 7) then [1, 4) lower limit to 3, then 1.
        for (i = 0; i < nInternalSpans; i++)
        {
            s = spanStarts[i];
            if ((s <= start || s >= limit) || !kind.isInstance(spans[i])) {
                s = limit;
            }
            e = spanEnds[i];
            if ((e <= start || e >= s) || !kind.isInstance(spans[i])) {
                e = s;
            }
            limit = e;
        }

        return limit;
    }

    @Override
    public String toString()
    {
        return subSequence(0, length()).toString();
    }

    private void syncSelectionFromEditor()
    {
        int selStart = Selection.getSelectionStart(this);

        int selEnd = Selection.getSelectionEnd(this);

        // A collapsed Selection means a plain cursor; the editor is touched only if it has a
        // selection or a different caret position.
        if (selStart == selEnd)
        {
            if ((!editor.hasSelection()) && (editor.getCursorTextPos() == selStart))
                return;

            prepareEditorCursor(selStart);

            return;
        }
        else
        {
            BoxMaster.BoxSelection sl = editor.getBoxSelection();

            int start;
            int end;

            // The editor's current range, or its caret as an empty range, is compared so an
            // unchanged selection is not restarted.
            if (!sl.isEmpty())
            {
                start = sl.getStart();
                end = sl.getEnd();
            }
            else
                start = end = editor.getCursorTextPos();

            if ((selStart != start) || (selEnd != end))
            {
                // A backward editor selection is re-applied with the ends swapped, keeping its
                // direction.
                if (sl.isBackward())
                    setEditorSelection(selEnd, selStart);
                else
                    setEditorSelection(selStart, selEnd);
            }
        }
    }

    private void applySelection()
    {
        int start;
        int end;

        BoxMaster.BoxSelection sl = editor.getBoxSelection();

        if (sl.isEmpty())
            start = end = editor.getCursorTextPos();
        else
        {
            start = sl.getStart();
            end = sl.getEnd();
        }

        // Selection.setSelection stores the range as spans through setSpan, so any SpanWatcher
        // overlapping it is notified.
        Selection.setSelection(this, start, end);
    }

    public void refreshSelection()
    {
        // Copies the editor's cursor or selection into this Editable.
        applySelection();
    }

    public void updateSelection()
    {
        // Pushes this Editable's Selection spans into the editor view.
        syncSelectionFromEditor();
    }

    private void setEditorSelection(int start, int end)
    {
        // beginSelection comes before both ends are set, start then end.
        editor.beginSelection();

        editor.setSelectionStart(start);
        editor.setSelectionEnd(end);
    }

    private void prepareEditorCursor(int pos)
    {
        // Leaves the editor with no selection and only a caret at pos.
        editor.cancelSelectionMode();
        editor.clearSelection();
        editor.setCursorTextPos(pos);
    }

    @Override
    public void flushBatch()
    {

    }

    @Override
    public void beginBatch()
    {
        assert false;
    }

    @Override
    public void onTextRemoved(int offset, int count)
    {
        // Example: removing 2 at offset 4 maps a span end at 9 to 7, and ends inside [4, 6]
        // collapse to 4.
        shiftSpans(offset, offset + count, 0);
    }

    @Override
    public void onTextInserted(int offset, int count)
    {
        // Insertion is the empty range [offset, offset) widened by count.
        shiftSpans(offset, offset, count);
    }

    @Override
    public void onSpanMoved(int oldEnd, int newEnd)
    {

    }

    @Override
    public void endBatch()
    {

    }

    public void destroy()
    {
        // After destroy the editor and span objects are null, so further calls on this instance
        // would fail.
        if (editor != null)
            if (editor.getDocument() != null)
                editor.getDocument().removeDocumentListener(this);

        editor = null;
        filters = null;
        spanObjects = null;
    }

    public void setEditor(BaseLayoutView e)
    {
        // Only the reference changes; the document listener registered in the constructor stays on
        // the original editor's document.
        editor = e;
    }

    @Override
    public void onStyleChanged(int offset, int count)
    {

    }
}
