/*
 * Keeps a list of ranges, each tagged with a sheet number, and answers whether a cell given by
 * sheet, row and column falls inside any entry from a start position onward.
 */
package com.fenlerel.office.excel.sort;

import java.util.ArrayList;

public class RangeList {

    protected java.util.ArrayList<RangeEntry> rangeEntries = new ArrayList<>();

    /**
     * Entries before startIndex and null entries are skipped. The first match ends the scan. An
     * empty list, or a startIndex past the end, gives false.
     */
    public boolean containsCell(int sheet, int row, int column, int startIndex) {
        int count = rangeEntries.size();
        if (count <= 0) {
            return false;
        }

        int i;
        for (i = 0; i < count; i++) {
            if (i >= startIndex) {
                RangeEntry entry = rangeEntries.get(i);
                if (entry != null) {
                    if (entry.contains(sheet, row, column)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


    public int getSize() {
        return rangeEntries.size();
    }


    static class RangeEntry {
        org.apache.poi.hssf.b.b range;
        int sheet;

        /**
         * Both bounds are inclusive. With bDa() 0, bDb() 9, bCd() 2 and bCe() 4, row 5 column 3
         * matches but column 5 does not. A null or invalid range never matches.
         */
        public boolean contains(int sheet, int row, int column) {
            if (sheet != this.sheet) {
                return false;
            }

            if (range != null && range.isValid()) {
                if (range.bCd() <= column && range.bCe() >= column && range.bDa() <= row && range.bDb() >= row) {
                    return true;
                }
            }

            return false;
        }

    }

}
