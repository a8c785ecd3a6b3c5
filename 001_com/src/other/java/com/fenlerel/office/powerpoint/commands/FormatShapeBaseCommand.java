/*
 * Base for undoable text formatting on a range of runs in a shape's text; subclasses supply
 * applyFormat and revertFormat. redo records the bvu() counts of the runs at the selection edges,
 * applies the format and calls fk with the selection. undo reverts the format, passes the recorded
 * counts to fj and calls fk again. findRunIndex maps a character position to a run index, stepping
 * around empty and carriage-return runs, and the static has… checks use it to tell whether any run
 * in a range matches. save and load add the selection bounds after the base data, and load ends
 * with redo.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.RandomAccessFile;

import org.apache.poi.hslf.cache.i;
import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.ar;
import org.apache.poi.hslf.model.at;

public abstract class FormatShapeBaseCommand extends ShapeChangeCommand {
    /**
     * Split state read in captureSplits during redo (bvu() of the edge runs and their indices) and
     * replayed by restoreSplits in undo; a count of 0 means no call for that edge.
     */
    int _endRunIdxForSplit = 0;
    int _selectionEnd;
    int _selectionStart;
    int _splitsAtEnd = 0;
    int _splitsAtStart = 0;
    int _startRunIdxForSplit = 0;
    // The runs that the last changeIndent left at their level (at 4 on an increase, at 0 on a
    // decrease): the reverse change that undo makes leaves them too.
    private boolean[] _keptLevels = new boolean[0];

    public abstract void applyFormat();

    public abstract void revertFormat();

    /**
     * Binds the shape and selection before redo, which needs both for captureSplits and
     * applyFormat.
     */
    public final void applyRange(at body, int selStart, int selEnd) {
        setSelectionRange(body, selStart, selEnd);
        redo();
    }

    /**
     * revertFormat works on the runs as applyFormat left them, before restoreSplits passes the
     * recorded counts to fj.
     */
    public final void undo() {
        revertFormat();
        restoreSplits();
        getTextShape().fk(this._selectionStart, this._selectionEnd);
    }

    /**
     * captureSplits runs first, so it reads bvu() of the edge runs before applyFormat changes the
     * runs.
     */
    public final void redo() {
        captureSplits();
        applyFormat();
        getTextShape().fk(this._selectionStart, this._selectionEnd);
    }

    void setSelectionRange(at body, int selStart, int selEnd) {
        bindShape(body);
        this._selectionStart = selStart;
        this._selectionEnd = selEnd;
    }

    /**
     * Checks runs from the one at selStart to the one holding selEnd - 1, or selEnd itself for an
     * empty selection. For example, selStart 0 and selEnd 5 look up positions 0 and 4. A missing
     * start run falls back to the last run, and a missing end run limits the check to the start
     * run.
     */
    private static boolean anyRunMatches(at body, int selStart, int selEnd, RunMatcher matcher) {
        ar paragraph = body.bpV();
        int selBeginIdx = findRunIndex(paragraph, selStart, true);
        if (selBeginIdx == -1) {
            selBeginIdx = paragraph.bpz().length - 1;
        }
        int selEndRun = findRunIndex(paragraph, selEnd > selStart ? selEnd - 1 : selEnd, false);
        if (selEndRun == -1) {
            selEndRun = selBeginIdx;
        }
        i[] runs = paragraph.bpz();
        for (int x = selBeginIdx; x <= selEndRun; x++) {
            if (matcher.matches(runs[x])) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasIncreasableRuns(at body, int selStart, int selEnd) {
        return anyRunMatches(body, selStart, selEnd, new IncreasableRunMatcher());
    }

    public static boolean hasDecreasableRuns(at body, int selStart, int selEnd) {
        return anyRunMatches(body, selStart, selEnd, new DecreasableRunMatcher());
    }

    public static boolean hasUnflaggedRuns(at body, int selStart, int selEnd) {
        return anyRunMatches(body, selStart, selEnd, new UnflaggedRunMatcher());
    }

    public static boolean hasFlaggedRuns(at body, int selStart, int selEnd) {
        return anyRunMatches(body, selStart, selEnd, new FlaggedRunMatcher());
    }

    // Finds the run at the given position, stepping over empty runs that only close a paragraph.
    private static int findRunIndex(ar paragraph, int idx, boolean inclusive) {
        // When Em gives -1 and the last run has no trailing "\r", the last run is used, so a
        // position past the end maps onto it.
        int runIdx = paragraph.Em(idx);
        i[] runs = paragraph.bpz();
        if (runIdx == -1 && runs != null && runs.length > 0 && !runs[runs.length - 1].bpy().endsWith("\r")) {
            runIdx = runs.length - 1;
        }
        // For a start position, a run that is empty or exactly "\r" and follows a run without "\r"
        // moves back one, so the range begins on that preceding run.
        if (inclusive && runIdx > 0) {
            String curRun = runs[runIdx].bpy();
            String prevRun = runs[runIdx - 1].bpy();
            if ((curRun.compareTo("\r") == 0 || curRun.length() == 0) && !prevRun.endsWith("\r")) {
                runIdx--;
            }
        } else if (!inclusive && runIdx != -1 && runIdx < runs.length - 1) {
            String nextRun = runs[runIdx + 1].bpy();
            String curRun2 = runs[runIdx].bpy();
            if (nextRun.length() == 0 && !curRun2.endsWith("\r")) {
                runIdx++;
            }
        }
        return runIdx;
    }

    /**
     * Only when the selection start has no run and the last run ends in "\r": it calls v("",
     * false) and bpv(), then points the start split at the old last index with a count of 1,
     * replacing what captureSplits recorded.
     */
    private void splitTrailingNewline(at shape) {
        ar paragraph = shape.bpV();
        if (paragraph.Em(this._selectionStart) == -1) {
            i[] runs = paragraph.bpz();
            if (runs[runs.length - 1].bpy().endsWith("\r")) {
                paragraph.v("", false);
                paragraph.bpv();
                this._startRunIdxForSplit = runs.length - 1;
                this._splitsAtStart = 1;
            }
        }
    }

    private void captureSplits() {
        ar paragraph = getTextShape().bpV();
        // The end split is recorded only when its run differs from the start run, and a lookup of
        // -1 leaves the earlier values in place.
        int activeStartRunIdx = findRunIndex(paragraph, this._selectionStart, true);
        int activeEndRunIdx = findRunIndex(paragraph, this._selectionEnd, false);
        if (activeStartRunIdx != -1) {
            this._splitsAtStart = paragraph.bpz()[activeStartRunIdx].bvu();
            this._startRunIdxForSplit = activeStartRunIdx;
        }
        if (activeEndRunIdx != -1 && activeEndRunIdx != activeStartRunIdx) {
            int activeEndRunIdx2 = findRunIndex(paragraph, this._selectionEnd, false);
            this._splitsAtEnd = paragraph.bpz()[activeEndRunIdx2].bvu();
            this._endRunIdxForSplit = activeEndRunIdx2;
        }
    }

    private void restoreSplits() {
        ar paragraph = getTextShape().bpV();
        // A count of 0 means nothing was recorded at that edge, so fj is not called.
        if (this._splitsAtEnd > 0) {
            paragraph.fj(this._endRunIdxForSplit, this._splitsAtEnd);
        }
        if (this._splitsAtStart > 0) {
            paragraph.fj(this._startRunIdxForSplit, this._splitsAtStart);
        }
    }

    private static class IncreasableRunMatcher extends RunMatcher {
        private IncreasableRunMatcher() {
            super();
        }

        @Override
        boolean matches(i run) {
            return run.bvE() < 4 && run.bvW() == null;
        }
    }

    private static class DecreasableRunMatcher extends RunMatcher {
        private DecreasableRunMatcher() {
            super();
        }

        @Override
        boolean matches(i run) {
            return run.bvE() > 0 && run.bvW() == null;
        }
    }

    private static class UnflaggedRunMatcher extends RunMatcher {
        private UnflaggedRunMatcher() {
            super();
        }

        @Override
        boolean matches(i run) {
            return !run.bvF().bwK() && run.bvW() == null;
        }
    }

    private static class FlaggedRunMatcher extends RunMatcher {
        private FlaggedRunMatcher() {
            super();
        }

        @Override
        boolean matches(i run) {
            return run.bvF().bwK() && run.bvW() == null;
        }
    }

    /**
     * Each subclass tests a single run. All four require bvW() to be null, and the two indent
     * matchers use the same 0 and 4 bounds as changeIndent.
     */
    private static abstract class RunMatcher {
        abstract boolean matches(i run);
    }

    /**
     * Calls gx(val) on each run from the start run to the end run. selEnd is treated as exclusive
     * for a non-empty selection, and nothing changes when the start position has no run.
     */
    public void setBullet(boolean val) {
        at shape = getTextShape();
        splitTrailingNewline(shape);
        int selEnd = this._selectionEnd;
        if (this._selectionEnd > this._selectionStart) {
            selEnd--;
        }
        int activeStartRunIdx = findRunIndex(shape.bpV(), this._selectionStart, true);
        if (activeStartRunIdx != -1) {
            int activeEndRunIdx = findRunIndex(shape.bpV(), selEnd, false);
            i[] runs = shape.bpV().bpz();
            // activeEndRunIdx can be -1, and then the loop body never runs.
            for (int x = activeStartRunIdx; x <= activeEndRunIdx; x++) {
                runs[x].gx(val);
            }
        }
    }

    /**
     * Moves each run in range one level up or down within 0 to 4, skipping runs the previous call
     * marked as kept, then marks runs whose level did not move. Example: an increase takes runs at
     * 4 and 2 to 4 and 3 and marks the first. The undo decrease then leaves the first at 4 and
     * returns the second to 2.
     */
    public void changeIndent(boolean indent) {
        at shape = getTextShape();
        splitTrailingNewline(shape);
        int selEnd = this._selectionEnd;
        if (this._selectionEnd > this._selectionStart) {
            selEnd--;
        }
        int activeStartRunIdx = findRunIndex(shape.bpV(), this._selectionStart, true);
        if (activeStartRunIdx != -1) {
            int activeEndRunIdx = findRunIndex(shape.bpV(), selEnd, false);
            i[] runs = shape.bpV().bpz();
            // Sized to every run, with runs outside the range left false, so only runs in this
            // range carry a mark into the next call.
            boolean[] kept = new boolean[runs.length];
            for (int x = activeStartRunIdx; x <= activeEndRunIdx; x++) {
                int lvl = runs[x].bvE();
                boolean keep = x < this._keptLevels.length && this._keptLevels[x];
                if (indent) {
                    if (lvl < 4 && !keep) {
                        lvl++;
                    }
                } else if (lvl > 0 && !keep) {
                    lvl--;
                }
                kept[x] = lvl == runs[x].bvE();
                runs[x].U(lvl, true);
            }
            this._keptLevels = kept;
        }
    }

    public void clear() {
    }

    /**
     * Reads the selection after the base data, matching save, then redo applies the format to the
     * loaded document.
     */
    @Override
    public void load(j doc, RandomAccessFile is) {
        try {
            super.load(doc, is);
            this._selectionStart = is.readInt();
            this._selectionEnd = is.readInt();
            redo();
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    @Override
    public void save(RandomAccessFile os) {
        try {
            super.save(os);
            os.writeInt(this._selectionStart);
            os.writeInt(this._selectionEnd);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
