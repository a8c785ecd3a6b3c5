/*
 * Merges or splits a cell range on one sheet. Each entry index returned by q(range) is captured
 * with Ls and removed with GL, and for a merge the range itself is then passed to r. redo repeats
 * this, calling t on each captured range before r. undo runs in the reverse order: t on the merged
 * range first, then r on each captured range. The stream holds the sheet index, the merge flag and
 * the range written by its n method.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

public class MergeSplitCellsCommand extends ExcelUndoCommand {

    at _workbook;
    int _sheetId;
    boolean _bIsMerge;
    /**
     * Filled by mergeOrSplitCells and read by redo and undo; nothing shown here empties it.
     */
    ArrayList<b> _overlappedMerges = new ArrayList<b>();
    b _mergedRange;

    @Override
    public void clear() {
        _workbook = null;
    }

    public void mergeOrSplitCells(ExcelViewer excelViewer, at workbook, am activeSheet, boolean bIsMerge, b range)
    {
        _workbook = workbook;
        _sheetId = _workbook.r(activeSheet);
        _bIsMerge = bIsMerge;
        _mergedRange = range;

        // A null result leaves nothing to capture or remove.
        ArrayList<Integer> mergedRangesWithIntersection = activeSheet.q(range);
        if (mergedRangesWithIntersection != null) {
            int size = mergedRangesWithIntersection.size();
            for (int i = 0; i < size; i++) {
                // Example: indices 2, 5 and 3 first remove entry 2 and adjust the rest to 4 and 2,
                // then remove entry 4, then entry 2, which are the entries first numbered 5 and 3.
                Integer mergeIdx = mergedRangesWithIntersection.get(i);
                b cellRange = activeSheet.Ls(mergeIdx.intValue());
                _overlappedMerges.add(cellRange);
                activeSheet.GL(mergeIdx);
                // later indices shift down after a removal
                for (int j = i + 1; j < size; j++) {
                    Integer nextIdx = mergedRangesWithIntersection.get(j);
                    if (nextIdx > mergeIdx) {
                        mergedRangesWithIntersection.set(j, nextIdx - 1);
                    }
                }
            }

        }

        // A split only removes the overlapping entries; a merge also passes the range to r.
        if (bIsMerge)
            activeSheet.r(range);
    }

    @Override
    public int getTypeId() {
        return 20;
    }

    @Override
    public void readState(ExcelViewer excelViewer, at workbook, RandomAccessFile sbs) {

        try {
            am activeSheet = workbook.LB(sbs.readInt());
            boolean bIsMerge = sbs.readBoolean();
            // The zero range only holds values; m fills it from the stream.
            b range = new b(0,0,0,0);
            range.m(sbs);

            mergeOrSplitCells(excelViewer, workbook, activeSheet, bIsMerge, range);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void writeState(RandomAccessFile sbs) {

        try {
            // Order must match readState: sheet index, merge flag, then the range.
            sbs.writeInt(_sheetId);
            sbs.writeBoolean(_bIsMerge);
            _mergedRange.n(sbs);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void redo() {
        am activeSheet = _workbook.LB(_sheetId);
        for (b range : _overlappedMerges) {
            activeSheet.t(range);
        }
        if (_bIsMerge)
            activeSheet.r(_mergedRange);
    }

    @Override
    public void undo() {
        am activeSheet = _workbook.LB(_sheetId);
        // Runs redo's steps in reverse order: t on the merged range first, then r on each captured
        // range.
        if (_bIsMerge)
            activeSheet.t(_mergedRange);
        for (b range : _overlappedMerges) {
            activeSheet.r(range);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no cast check runs, and the return type lets callers write
        // throw sneakyThrow(e).
        throw (T) thrown;
    }
}
