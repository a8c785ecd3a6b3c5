/*
 * Keeps a list of cell ranges, each tied to a sheet index, and answers whether a sheet, row and
 * column fall inside any of them.
 */
package com.fenlerel.office.excel.cellrange;

import java.util.ArrayList;

public class RangeList {

    protected ArrayList<RangeEntry> ranges = new ArrayList<RangeEntry>();

    public int getSize() {
        return ranges.size();
    }

    /**
     * Entries before startIndex are skipped and null entries are ignored, so an empty list or a
     * startIndex past the end gives false.
     */
    public boolean containsCell(int sheet, int row, int column, int startIndex) {
        int size = ranges.size();
        if(size <= 0) {
            return false;
        }
        for(int index = 0; index < size; index++) {
            if (index >= startIndex) {
                RangeEntry entry = ranges.get(index);
                if(entry != null && entry.contains(sheet, row, column)) {
                    return true;
                }
            }
        }
        return false;
    }

    static class RangeEntry {
        int sheetIndex;
        org.apache.poi.hssf.b.b range;

        public RangeEntry() {
        }

        /**
         * The sheet must match first. A null or invalid range never contains anything, and both
         * bounds are inclusive.
         */
        public boolean contains(int sheet, int row, int column) {
            if(sheet != sheetIndex)
                return false;
            if(range == null || !range.isValid()) {
                return false;
            }
            return (range.aWD() <= column) && (range.aWE() >= column) && (range.aXz() <= row) && (range.aXA() >= row);
        }
    }

}
