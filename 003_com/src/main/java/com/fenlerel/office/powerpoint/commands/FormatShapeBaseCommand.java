/*
 * Base for undoable commands that change formatting on a selected character range of a text shape.
 * redo first records how the runs at the selection's start and end are split
 * (splitRunsAtSelection). It then lets the subclass's applyEffect change the runs, and finally
 * passes the selection to eD on the text shape. undo runs revertEffect, hands the recorded split
 * counts to eC through undoSplitRuns, then calls eD again. The selection is a start and an
 * exclusive end, saved after the base shape fields, and load replays the command by calling redo.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.b.ar;
import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.c.d;

public abstract class FormatShapeBaseCommand extends ShapeChangeCommand
{
	/**
	 * Predicate over one run, used by anyRunMatches; every filter shown here also requires aQW()
	 * to be null.
	 */
	private abstract static class RunFilter
	{
		abstract boolean matches(org.apache.poi.hslf.c.c r);
	}

	private static class IncreaseIndentFilter extends RunFilter
	{
		@Override
		boolean matches(org.apache.poi.hslf.c.c r)
		{
			// The bound 4 matches the limit changeIndent raises runs to.
			return r.aQD() < 4 &&
				   r.aQW() == null;
		}
	}

	private static class DecreaseIndentFilter extends RunFilter
	{
		@Override
		boolean matches(org.apache.poi.hslf.c.c r)
		{
			// Mirrors the floor of 0 that changeIndent lowers runs to.
			return r.aQD() > 0 &&
				   r.aQW() == null;
		}

	}

	/**
	 * The Ltr and Rtl filters differ only in whether aQE() is true, so for any range holding a run
	 * with a null aQW(), at least one of hasLtrRun and hasRtlRun is true.
	 */
	private static class LtrRunFilter  extends RunFilter
	{
		@Override
		boolean matches(org.apache.poi.hslf.c.c r)
		{
			return !r.aQE().isTrue() &&
			r.aQW() == null;
		}
	}

	private static class RtlRunFilter  extends RunFilter
	{
		@Override
		boolean matches(org.apache.poi.hslf.c.c r)
		{
			return r.aQE().isTrue() &&
			r.aQW() == null;
		}
	}

	/**
	 * Exclusive end of the selection, set by setSelection or load and reused by every later redo
	 * and undo.
	 */
	int _selectionEnd;
	int _selectionStart;
	/**
	 * Split counts and run indexes recorded by splitRunsAtSelection or prepareStartSplit and
	 * consumed by undoSplitRuns; a count of 0 means nothing is passed to eC.
	 */
	int _splitsAtStart = 0;
	int _startRunIdxForSplit = 0;
	int _splitsAtEnd   = 0;
	int _endRunIdxForSplit = 0;
	// The runs that the last changeIndent left at their level (at 4 on an increase, at 0 on a
	// decrease): the reverse change that undo makes leaves them too.
	private boolean[] _keptLevels = new boolean[0];

	/**
	 * Records aQt() of the runs holding the selection start and end, with their indexes, before
	 * applyEffect runs. The end is recorded only when it lies in a different run than the start.
	 * When a run is not found, the earlier values stay as they were.
	 */
	private void splitRunsAtSelection()
	{
		at s = getTextShape();

		ar c = s.getTextRun();
		int firstRun = findRunIndex(c, _selectionStart, true);
		int lastRun  = findRunIndex(c, _selectionEnd, false);

		if (firstRun != -1)
		{
			_splitsAtStart = c.aKR()[firstRun].aQt();
			_startRunIdxForSplit = firstRun;
		}

		if (lastRun != -1 && lastRun != firstRun)
		{
			int lastRun2 = findRunIndex(c, _selectionEnd, false);
		
			_splitsAtEnd   = c.aKR()[lastRun2].aQt();
			_endRunIdxForSplit = lastRun2;
		}	
	}

	/**
	 * Hands the counts to eC, end run (the higher index) first, then the start run; undo calls
	 * this after revertEffect, so the effect is reverted on the run layout redo produced.
	 */
	private void undoSplitRuns()
	{
		at s = getTextShape();
		ar c = s.getTextRun();

		if (_splitsAtEnd > 0)
		{
			c.eC(_endRunIdxForSplit, _splitsAtEnd);
		}
		if (_splitsAtStart > 0)
		{
			c.eC(_startRunIdxForSplit, _splitsAtStart);
		}

	}

	/* Finds the run for a text position, skipping empty runs at paragraph boundaries. */
	private static int findRunIndex(ar c, int selection, boolean atStart)
	{
		// When zf returns -1 and the last run does not end with "\r", the last run is taken; after
		// a trailing "\r" the result stays -1 for callers to handle.
		int idx = c.zf(selection);

		org.apache.poi.hslf.c.c[] runs = c.aKR();
		if (idx == -1
			&& runs != null
			&& runs.length > 0
			&& !runs[runs.length - 1].aKQ().endsWith("\r"))
		{
			idx = runs.length - 1;
		}

		// For a start position, a run that is empty or just "\r" and follows a run not ending in
		// "\r" gives way to that previous run: runs ["ab", "\r"] with idx 1 return 0.
		if (atStart)
		{
			if (idx > 0)
			{
				String tCur  = runs[idx].aKQ();
				String tPrev = runs[idx - 1].aKQ();
				if ((tCur.compareTo("\r") == 0
					 || tCur.length() == 0)
					&& !tPrev.endsWith("\r"))
				{
					idx--;
				}
			}
		}
		else
		{
			// For an end position, an empty run right after a run not ending in "\r" is included:
			// runs ["ab", ""] with idx 0 return 1.
			if (idx != -1 && idx < runs.length - 1)
			{
				String tCur  = runs[idx + 1].aKQ();
				String tPrev = runs[idx].aKQ();
				if (tCur.length() == 0 && !tPrev.endsWith("\r"))
				{
					idx++;
				}
			}
		}
		
		return idx;
	}


	private static boolean anyRunMatches(at s, int start,
									  int end,
									  RunFilter filter)
	{
		boolean retVal = false;
		ar c = s.getTextRun();

		// No start run means the last run is used.
		int firstRun = findRunIndex(c, start, true);
		if (firstRun == -1)
		{
			firstRun = c.aKR().length - 1;
		}

		// end is exclusive, so the last position tested is end - 1: start 2 and end 5 test
		// position 4, while an empty range (end == start) tests end itself.
		int lastRun  = findRunIndex(c, end > start ? end - 1 : end, false);
		if (lastRun == -1)
		{
			lastRun = firstRun;
		}

		org.apache.poi.hslf.c.c[] runs = c.aKR();

		for (int i = firstRun; i <= lastRun; i++)
		{
			if (filter.matches(runs[i]))
			{
				retVal = true;
				break;
			}
		}

		return retVal;
	}

	/**
	 * When the selection start is in no run and the text ends with "\r", findRunIndex would return
	 * -1, so an empty run is appended with n("", false) and then aKN() is called. The index comes
	 * from the array fetched before the append, so it names the old last run, and the count of 1
	 * makes undoSplitRuns pass it to eC. This runs inside applyEffect, after splitRunsAtSelection,
	 * so its values replace the start values recorded there.
	 */
	private void prepareStartSplit(at s)
	{
		ar c = s.getTextRun();
		
		if (c.zf(_selectionStart) == -1)
		{
			org.apache.poi.hslf.c.c[] runs = c.aKR();
			if (runs[runs.length - 1].aKQ().endsWith("\r"))
			{
				/* append a dummy run */
				c.n("", false);
				c.aKN();

				_startRunIdxForSplit = runs.length - 1;
				_splitsAtStart = 1;
			}
		}
	}

	/**
	 * These static queries run the filters over a shape's range without a command instance, with
	 * the same exclusive-end rule as anyRunMatches.
	 */
	public static boolean canIncreaseIndent(at s, int start, int end)
	{
		return anyRunMatches(s, start, end, new IncreaseIndentFilter());
	}

	public static boolean canDecreaseIndent(at s, int start, int end)
	{
		return anyRunMatches(s, start, end, new DecreaseIndentFilter());
	}

	public static boolean hasLtrRun(at s, int start, int end)
	{
		return anyRunMatches(s, start, end, new LtrRunFilter());
	}

	public static boolean hasRtlRun(at s, int start, int end)
	{
		return anyRunMatches(s, start, end, new RtlRunFilter());
	}


	/**
	 * applyEffect and revertEffect must undo each other on the runs, since undo calls revertEffect
	 * and then undoSplitRuns, the reverse of redo's order.
	 */
	public abstract void applyEffect();
	public abstract void revertEffect();

	/**
	 * After the base fields, start is written before end; load reads them back in that order.
	 */
	@Override
    public void save(RandomAccessFile out) throws IOException
	{
		super.save(out);
		out.writeInt(_selectionStart);
		out.writeInt(_selectionEnd);
	}

	@Override
    public void load(d slideShow, RandomAccessFile in) throws IOException
	{
		super.load(slideShow, in);
		_selectionStart = in.readInt();
		_selectionEnd   = in.readInt();
		// Loading replays the command, so a loaded command is already applied to the document.
		redo();
	}

	/**
	 * Entry point for a first execution: binds the shape, stores the range, and applies it through
	 * redo.
	 */
	public final void applySelection(at s, int start, int end)
	{
		setSelection(s, start, end);
		redo();
	}


	public void applyBullets(boolean val)
	{
		at s = getTextShape();

		prepareStartSplit(s);

		// end becomes inclusive: a selection 3..7 covers positions 3 to 6, and a caret (start ==
		// end) keeps end.
		int end = _selectionEnd;

		if (_selectionEnd > _selectionStart)
		{
			end--;
		}

		int firstRun = findRunIndex(s.getTextRun(), _selectionStart, true);

		// When there is no start run, no run is changed.
		if (firstRun != -1)
		{
			int lastRun  = findRunIndex(s.getTextRun(), end, false);
			org.apache.poi.hslf.c.c[] runs = s.getTextRun().aKR();

			for (int i = firstRun; i <= lastRun; i++)
			{
				runs[i].fu(val);
			}
		}
	}

	public void changeIndent(boolean bAdd)
	{
		at s = getTextShape();

		prepareStartSplit(s);

		int end = _selectionEnd;

		if (_selectionEnd > _selectionStart)
		{
			end--;
		}

		int firstRun = findRunIndex(s.getTextRun(), _selectionStart, true);

		if (firstRun != -1)
		{
			int lastRun  = findRunIndex(s.getTextRun(), end, false);
			org.apache.poi.hslf.c.c[] runs = s.getTextRun().aKR();
			// kept becomes _keptLevels for the next call; runs skipped as continuations stay
			// false.
			boolean[] kept = new boolean[runs.length];

			for (int i = firstRun; i <= lastRun; i++)
			{
				// The runs of one paragraph share its style, which the first of them has changed.
				if (i > firstRun && runs[i].aQU() == runs[i - 1].aQU())
				{
					continue;
				}

				int il = runs[i].aQD();
				// Worked case: a run at 4 stays at 4 on an increase and is marked, so the decrease
				// in undo also leaves it at 4. A run at 2 goes to 3 unmarked, and undo returns it
				// to 2.
				boolean keep = i < _keptLevels.length && _keptLevels[i];

				if (bAdd)
				{
					if (il < 4 && !keep)
					{
						il++;
					}
				}
				else
				{
					if (il > 0 && !keep)
					{
						il--;
					}

				}

				kept[i] = il == runs[i].aQD();
				runs[i].P(il, true);
			}
			_keptLevels = kept;
		}
	}

	/**
	 * Binds the shape first, so the base class records its sheet and position before the range is
	 * stored.
	 */
	void setSelection(at s,
					  int selectionStart,
					  int selectionEnd)
	{
		bindShape(s);
		_selectionStart = selectionStart;
		_selectionEnd   = selectionEnd;
	}


	@Override
    public void clear()
	{
	}

	/**
	 * final, so subclasses cannot reorder the steps; the selection goes to eD only after the runs
	 * are restored.
	 */
	@Override
    public final void undo()
	{
		revertEffect();
		undoSplitRuns();

		getTextShape().eD(_selectionStart, _selectionEnd);
	}

	/**
	 * Order: record the splits, apply the effect, then pass the selection to eD.
	 */
	@Override
    public final void redo()
	{
		splitRunsAtSelection();
		applyEffect();
		getTextShape().eD(_selectionStart, _selectionEnd);
	}
}
