/*
 * Sorts the rows of a cell range on one sheet and keeps two row orders, so undo and redo can each
 * put one back. sort builds a RangeSorter with the current sortType and direction, sorts, reads
 * getSortedRows and getRowMapping, and applies the first. Only the sheet index, range bounds, sort
 * type and direction are saved; load runs the sort again instead of storing row orders.
 * setSortType and setAscending must come before sort, because the sorter reads those fields when
 * it is built.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.cellrange.RangeSorter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

public class SortCommand extends ExcelUndoCommand {

    protected transient an _workbook = null;

    int _sheetId;

    transient b _selection;

    /**
     * Filled from getSortedRows; sort and redo apply it.
     */
    transient ArrayList<Integer> originalOrder = null;

    /**
     * Filled from getRowMapping; undo applies it.
     */
    transient ArrayList<Integer> sortedOrder = null;

    transient int sortType = 0;

    transient boolean ascending = true;

    @Override
    public void load(ExcelViewer p_act, an p_wrkBook,
            RandomAccessFile raf) throws IOException {
        // Reads in save's order: sheet, first row, last row, first column, last column, sort type,
        // then one direction byte.
        _sheetId = raf.readInt();
        int firstRow = raf.readInt();
        int lastRow = raf.readInt();
        int firstCol = raf.readInt();
        int lastCol = raf.readInt();
        b range;

        sortType = raf.readInt();
        byte[] flag = new byte[1];
        // Any nonzero byte means ascending, while save writes only 0 or 1.
        flag[0] = raf.readByte();
        if (flag[0] == 0)
            ascending = false;
        else
            ascending = true;
        range = new b(firstRow, lastRow, firstCol, lastCol);
        aj sheet = p_wrkBook.FP(_sheetId);
        sort(p_act, p_wrkBook, sheet, range);
    }

    public void sort(ExcelViewer act, an wb, aj sheet,
            b range) {
        _workbook = wb;
        _sheetId = _workbook.f(sheet);
        // The range kept for save, undo and redo is the one bmP returns, not the argument itself.
        _selection = range.bmP();
        RangeSorter sorter = new RangeSorter(sheet, _selection, sortType,
                ascending);
        sorter.sortRows();
        originalOrder = sorter.getSortedRows();
        sortedOrder = sorter.getRowMapping();
        sorter.applyRowOrder(originalOrder);

        try {
            // Errors from bmv are ignored, so the new row order stays even if that call fails.
            _workbook.bmv();
        } catch (Throwable ex) {
        }
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public void save(RandomAccessFile raf) throws IOException {
        raf.writeInt(_sheetId);
        raf.writeInt(_selection.aXz());
        raf.writeInt(_selection.aXA());
        raf.writeInt(_selection.aWD());
        raf.writeInt(_selection.aWE());
        raf.writeInt(sortType);
        byte[] flag = new byte[1];
        if (ascending)
            flag[0] = 1;
        else
            flag[0] = 0;
        raf.writeByte(flag[0]);
    }

    @Override
    public void clear() {
        _workbook = null;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    @Override
    public void undo() {
        aj sheet = _workbook.FP(_sheetId);
        // Before any sort has run both orders are null, and undo does nothing.
        if (sortedOrder != null) {
            RangeSorter sorter = new RangeSorter(sheet, _selection, sortType,
                    ascending);
            sorter.applyRowOrder(sortedOrder);

            try {
                _workbook.bmv();
            } catch (Throwable ex) {
            }
        }
    }

    @Override
    public void redo() {
        // Same guard as undo: without a sort there is nothing to reapply.
        if (originalOrder != null) {
            aj sheet = _workbook.FP(_sheetId);
            RangeSorter sorter = new RangeSorter(sheet, _selection, sortType,
                    ascending);
            sorter.applyRowOrder(originalOrder);

            try {
                _workbook.bmv();
            } catch (Throwable ex) {
            }
        }
    }

    @Override
    public int getCommandId() {
        return 24;
    }

}
