package com.fenlerel.office.word.view.BoxMaster;

import java.util.ArrayList;
import com.fenlerel.office.word.view.Base.LayoutResult;
import java.util.List;
import java.util.ListIterator;

/**
 * Spans stay sorted by start and never overlap, because the insert methods merge any spans that
 * touch or overlap.
 */
class SpanList {
    List<Span> spans = new ArrayList<>();

    /**
     * Constructor
     */
    public SpanList() {
    }

    /**
     * Returns pos if it lies within a span, otherwise the position just
     * before the next span, or 0x7FFFFFFF if no span follows.
     */
    public int findLimit(int pos) {
        // Example: with a single span starting at 10, pos 5 gives 9.
        for (Span span : spans) {

            if (span.contains(pos)) {
                return pos;
            }

            if (pos < span.getStart()) {
                return span.getStart() - 1;
            }
        }
        return 0x7FFFFFFF;

    }

    /**
     * Finds the nearest span for position pos
     */
    public Span findNearestSpan(int pos) {
        Span nearest = null;

        for (Span span : spans) {
            if (span.contains(pos))
                return span;

            if (pos >= span.getStart()) {
                nearest = span;
            } else {
                // Between two spans the closer one wins, and a tie keeps the earlier one. Returns
                // null only for an empty list.
                if (nearest == null || pos - nearest.getEnd() > span.getStart() - pos) {
                    nearest = span;
                }
                break;
            }
        }

        return nearest;
    }

    // true if no span overlaps the range [pos, pos + len)
     public boolean isFree(int pos, int len) {
        for(Span span : spans)
        {
            if (span.getStart() < pos + len && pos < span.getEnd())
                return false;
            // Spans are sorted, so none further on can overlap the range.
            if (pos + len < span.getStart())
                break;
        }
        return true;
    }

    /**
     * Adds a non-sticky span for range <i>[pos,pos+len]</i>
     *
     * @param pos position in document
     * @param len length of the range
     */
    public void addSpan(int pos, int len) {
        insertSpan(pos, len, false);
    }

    /**
     * Inserts a span
     * @param pos span's position
     * @param len span's length
     * @param sticky whether the span is sticky
     */
    public void insertSpan(int pos, int len, boolean sticky) {
        ListIterator<Span> iterator = spans.listIterator();

        boolean found = false;
        // Finds the first span ending after pos; every span before it lies at or before pos.
        while (iterator.hasNext()) {
            Span r = iterator.next();
            if (r.getEnd() > pos) {
                found = true;
                break;
            }
        }

        Span span;
        if (iterator.hasPrevious() && found) {
            span = iterator.previous();

            // The new range ends before this span, so it is added in front of it as its own span
            // and the cursor is set on it.
            if (pos + len < span.getStart()) {
                iterator.add(span = new Span(pos, len, sticky));
                span = iterator.previous();

            } else {
                span.setRange(pos, len, sticky);
            }

            // merge left
            do {
                if (!iterator.hasPrevious())
                    break;
                Span mLeft = iterator.previous();

                // Spans that only touch (end equal to start) are merged as well.
                if (mLeft.getEnd() < span.getStart()) {
                    iterator.next();
                    break;
                }

                span.mergeFrom(mLeft, mLeft.sticky);
                iterator.remove();

            } while (true);

        } else {
            // No span ends after pos: the new span is appended, or joins a last span that it
            // touches.
            Span last = spans.isEmpty() ? null : spans.get(spans.size() - 1);
            if (last != null && last.getEnd() == pos)
                last.mergeFrom(new Span(pos, len), sticky);
            else
                iterator.add(span = new Span(pos, len, sticky));
            return;
        }

        iterator.next();

        // merge right
        while (iterator.hasNext()) {
            Span mRight = iterator.next();
            if (mRight.getStart() > span.getEnd())
                break;

            span.mergeFrom(mRight, mRight.sticky);
            iterator.remove();
        }
    }

    // inserts a span of length len at pos and shifts the spans after it
    public void insertAndShift(int pos, int len) {
        ListIterator<Span> iterator = spans.listIterator();

        boolean found = false;
        while (iterator.hasNext()) {
            Span r = iterator.next();
            if (r.getEnd() > pos) {
                found = true;
                break;
            }
        }

        Span span;
        if (iterator.hasPrevious() && found) {
            span = iterator.previous();
            if (pos < span.getStart()) {
                iterator.add(span = new Span(pos, len));
                span = iterator.previous();

            } else {
                int end = span.getEnd();
                // Example: span [5,10), insert at 7 with len 3 gives [5,13).
                span.unionRange(pos, end + len - pos);
            }

            // merge left
            while (iterator.hasPrevious()) {
                Span mLeft = iterator.previous();
                if (mLeft.getEnd() < span.getStart()) {
                    iterator.next();
                    break;
                }
                span.unionWith(mLeft);
                iterator.remove();
            }

            iterator.next();

            // merge right
            while (iterator.hasNext()) {
                Span mRight = iterator.next();
                // Each following span is shifted before the overlap test, so the test uses its new
                // position.
                mRight.shift(len);
                if (mRight.getStart() > span.getEnd())
                    break;

                span.unionWith(mRight);
                iterator.remove();
            }

            while (iterator.hasNext()) {
                Span mRight = iterator.next();
                mRight.shift(len);
            }

        } else {
            Span last = spans.isEmpty() ? null : spans.get(spans.size() - 1);
            if (last != null && last.getEnd() == pos)
                last.unionWith(new Span(pos, len));
            else
                iterator.add(span = new Span(pos, len));
        }
    }

    /**
     * Removes range <i>[pos,pos+len]</i>
     *
     * @param pos position in document
     * @param len length of the range
     */

    public void removeRange(int pos, int len) {
        ListIterator<Span> iterator = spans.listIterator();

        while (iterator.hasNext()) {
            Span r = iterator.next();
            if (pos + len < r.getStart())
                break;

            if (r.getEnd() < pos)
                continue;

            // A span fully inside the removed range is dropped and overlapping ends are trimmed. A
            // span covering the whole range is split in two, keeping its sticky flag. Later spans
            // keep their positions.
            if (pos <= r.getStart()) {
                if (r.getEnd() <= pos + len) {
                    iterator.remove();
                    continue;
                } else {
                    int end = pos + len;
                    r.set(end, r.getEnd() - end);
                }

            } else {
                if (r.getEnd() <= pos + len) {
                    r.set(r.getStart(), pos - r.getStart());
                    continue;
                } else {
                    int end = pos + len;
                    int rlen = r.getEnd() - end;
                    r.set(r.getStart(), pos - r.getStart());
                    iterator.add(new Span(end, rlen, r.sticky));
                }
            }
            break;
        }
    }

    /**
     * False if pos lies within a span, true otherwise. outRange receives the
     * span containing pos or the free range around it.
     *
     * @param pos position within the document
     * @return false if a span covers position pos
     */
    public boolean locate(int pos, LayoutResult outRange) {
        int r0 = 0;
        for (Span span : spans) {
            if (span.contains(pos)) {
                if (outRange != null)
                    outRange.copyFrom(span);
                return false;
            }

            if (pos >= span.getStart()) {
                r0 = span.getEnd();
            } else {
                if (outRange != null)
                    outRange.set(r0, span.getStart() - r0);
                return true;
            }
        }

        // Length -1 marks a free range that runs to the end of the document.
        if (outRange != null)
            outRange.set(r0, -1);

        return true;
    }
}
