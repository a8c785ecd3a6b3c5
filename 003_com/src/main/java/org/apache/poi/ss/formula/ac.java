package org.apache.poi.ss.formula;

/**
 * The sheet a formula is evaluated on.
 */
public interface ac {

    /** The index of the sheet in its workbook. */
    int getSheetIndex();
}
