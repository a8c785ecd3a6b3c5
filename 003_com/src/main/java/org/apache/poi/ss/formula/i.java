package org.apache.poi.ss.formula;

/**
 * The workbook a formula is evaluated in, as functions that look up sheets see it.
 */
public interface i {

    /** The index of the sheet with this name, or -1. */
    int getSheetIndex(String sheetName);

    /** The name of the sheet at index. */
    String getSheetName(int sheetIndex);
}
