/*
 * Keeps a list of FlaggedRange objects ordered by start and answers position queries against it.
 * The lookups scan from the front and stop at the first range starting past the queried point, so
 * they depend on that ascending order. addRange and shiftRanges insert before the first range that
 * ends after the new start and merge the neighbours that touch or overlap it. remove trims or
 * splits ranges but leaves later ranges where they are.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.list.SimpleList;
import com.fenlerel.office.word.view.Base.BlockLayout;
import java.util.List;
import java.util.ListIterator;

class RangeList
{
	List<FlaggedRange> ranges = new SimpleList();

	public RangeList()
	{
	}

	// Returns false when ptr lies inside a range; otherwise stores the surrounding gap in range.
	public boolean locate(int ptr, BlockLayout range)
	{
		// end tracks where the last range before ptr finishes, so a gap before the first range
		// starts at 0.
		int end = 0;

		for (FlaggedRange r : this.ranges)
		{
			if (r.contains(ptr))
			{
				if (range != null)
					range.copyFrom(r);

				return false;
			}

			if (ptr >= r.getStart())
			{
				end = r.getEnd();
			}
			else
			{
				// Example: ranges ending at 5 and starting at 10 with ptr 7 give range.set(5, 5),
				// the gap from 5 to 10.
				if (range != null)
					range.set(end, r.getStart() - end);

				return true;
			}
		}

		// Past the last range the gap is open-ended and its length is set to -1.
		if (range != null)
			range.set(end, -1);

		return true;
	}

	public int snapToRange(int x)
	{
		for (FlaggedRange r : this.ranges)
		{
			if (r.contains(x)) {
				return x;
			}
	 		// x lies before this range and in no earlier one, so it snaps to one before the
	 		// range's start, e.g. x 3 with a range starting at 10 gives 9.
	 		if (x < r.getStart())
	 		{
				x = r.getStart() - 1;

				return x;
	 		}
	 	}
		// Beyond every range the result is Integer.MAX_VALUE.
		return 2147483647;
	}

	public FlaggedRange rangeAt(int ptr) {
		FlaggedRange lr = null;

		for (FlaggedRange r : this.ranges) {
			if (r.contains(ptr))
				return r;

			if (ptr >= r.getStart()) {
				lr = r;
			} else {
				// Between two ranges the nearer wins and ties go to the earlier: lr ending at 5,
				// next starting at 11 and ptr 8 give 3 <= 3, so lr is returned.
				if ((lr != null) && (ptr - lr.getEnd() <= r.getStart() - ptr))
					return lr;
				return r;
			}
		}

		// Null for an empty list; otherwise ptr lies past every range and the last one is
		// returned.
		return lr;
	}

	public void add(int start, int end)
	{
		addRange(start, end, false);
	}

	/**
	 * The second argument is used as a length: it is passed to FlaggedRange as one, and start +
	 * end is compared with the next range's start.
	 */
	public void addRange(int start, int end, boolean sticky)
	{
		ListIterator itr = this.ranges.listIterator();

		boolean found = false;
		// Stops at the first range ending after start; found stays false when every range ends at
		// or before start.
		while (itr.hasNext())
		{
			FlaggedRange r = (FlaggedRange)itr.next();
			if (r.getEnd() <= start) {
				continue;
			}
			found = true;

			break;
		}

		if ((itr.hasPrevious()) && (found))
		{
			FlaggedRange f = (FlaggedRange)itr.previous();

			// previous() left the cursor before f, so add inserts the new range ahead of it and
			// the second previous() makes the new range the one others merge into.
			if (start + end < f.getStart())
			{
				itr.add(new FlaggedRange(start, end, sticky));
				f = (FlaggedRange)itr.previous();
			}
			else {
				f.setRange(start, end, sticky);
			}

			// Absorbs earlier ranges that reach f's start; at the first that doesn't, next() puts
			// the cursor back just before f.
			while (itr.hasPrevious())
			{
				FlaggedRange r = (FlaggedRange)itr.previous();
				if (r.getEnd() < f.getStart())
				{
					itr.next();
					break;
				}
				f.mergeFrom(r, f.sticky && r.sticky);
				itr.remove();
			}

			// Steps over f so the forward loop sees only the ranges after it.
			itr.next();

			while (itr.hasNext())
			{
				FlaggedRange r = (FlaggedRange)itr.next();
				if (r.getStart() > f.getEnd()) {
					break;
				}
				f.mergeFrom(r, f.sticky && r.sticky);
				itr.remove();
			}

		}
		else
		{
			// No range ends after start, so the range goes at the end, joining the last one when
			// it ends exactly at start.
			FlaggedRange last = this.ranges.isEmpty() ? null : this.ranges.get(this.ranges.size() - 1);
			if ((last != null) && (last.getEnd() == start))
				last.mergeFrom(new FlaggedRange(start, end, sticky), last.sticky && sticky);
			else
				itr.add(new FlaggedRange(start, end, sticky));
		}
	}

	/**
	 * Ranges meeting the span from position to position + size are removed, trimmed or split;
	 * offsets of ranges after the span are not shifted.
	 */
	public void remove(int position, int size)
	{
		ListIterator itr = this.ranges.listIterator();

		while (itr.hasNext())
		{
			FlaggedRange r = (FlaggedRange)itr.next();
			if (position + size < r.getStart())
			{
				break;
			}if (r.getEnd() < position)
			{
				continue;
			}
			if (position <= r.getStart())
			{
				if (r.getEnd() <= position + size)
				{
					itr.remove();
					continue;
				}
				else
				{
					// Only the head of r was covered, so r now begins at the end of the removed
					// span.
					r.set(position + size, r.getEnd() - (position + size));
					break;
				}
			} else {
				if (r.getEnd() <= position + size)
				{
					r.set(r.getStart(), position - r.getStart());
					continue;
				} else {
					// The removed span lies inside r: r at 10 length 20 with remove(15, 5) keeps
					// 10 length 5 and adds 20 length 10, which inherits r's sticky flag.
					FlaggedRange f = new FlaggedRange(position + size, r.getEnd() - (position + size), r.sticky);

					r.set(r.getStart(), position - r.getStart());
					itr.add(f);
				}
			}
			break;
		}
	}

	/**
	 * end is a length here: false if any range overlaps start to start + end, true once a range
	 * starts beyond that or the list ends.
	 */
	public boolean isFree(int start, int end)
	{
		for (FlaggedRange r : this.ranges)
		{
			if ((r.getStart() < start + end) && (start < r.getEnd()))
			{
				return false;
			}

			if (start + end >= r.getStart()) {
				continue;
			}
			return true;
		}

		return true;
	}

	/**
	 * Inserts delta positions at start: the new span becomes a non-sticky range, is merged with
	 * ranges it touches, and every later range moves by delta.
	 */
	public void shiftRanges(int start, int delta)
	{
		ListIterator itr = this.ranges.listIterator();

		boolean found = false;
		while (itr.hasNext())
		{
			FlaggedRange r = ((FlaggedRange)itr.next());
			if (r.getEnd() <= start) {
				continue;
			}
			found = true;

			break;
		}

		if ((itr.hasPrevious()) && (found))
		{
			FlaggedRange f = ((FlaggedRange)itr.previous());

			if (start < f.getStart())
			{
				itr.add(new FlaggedRange(start, delta));
				f = ((FlaggedRange)itr.previous());
			}
			else {
				// start falls inside f, so f is extended from start to its old end plus delta.
				f.extend(start, f.getEnd() + delta - start);
			}

			while (itr.hasPrevious())
			{
				FlaggedRange r = ((FlaggedRange)itr.previous());
				if (r.getEnd() < f.getStart())
				{
					itr.next();
					break;
				}
				f.merge(r);
				itr.remove();
			}

			itr.next();

			// Following ranges are moved by delta first and then merged while they still start at
			// or before f's end; the loop after this only moves the rest.
			while (itr.hasNext())
			{
				FlaggedRange r = ((FlaggedRange)itr.next());
				r.shift(delta);
				if (r.getStart() > f.getEnd()) {
					break;
				}
				f.merge(r);
				itr.remove();
			}

			while (itr.hasNext())
			{
				FlaggedRange r = ((FlaggedRange)itr.next());
				r.shift(delta);
			}

		}
		else
		{
			// Nothing ends after start, so nothing needs moving; the span is appended or joined to
			// a last range ending exactly at start.
			FlaggedRange last = this.ranges.isEmpty() ? null : this.ranges.get(this.ranges.size() - 1);
			if ((last != null) && (last.getEnd() == start))
				last.merge(new FlaggedRange(start, delta));
			else
				itr.add(new FlaggedRange(start, delta));
		}
	}
}
