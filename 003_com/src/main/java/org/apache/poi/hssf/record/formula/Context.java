package org.apache.poi.hssf.record.formula;

/**
 * What rendering and parsing a formula need to know about its workbook: the sheets behind the
 * EXTERNSHEET indexes and the defined names.
 */
public interface Context {

    /** The name of the sheet the EXTERNSHEET entry points at, or null. */
    String getSheetNameByExternSheet(int externSheetIndex);

    /** The EXTERNSHEET index for a sheet of this workbook, added when missing. */
    int getExternSheetIndex(String sheetName);

    /** The text of the defined name at index (0-based). */
    String getNameText(int nameIndex);

    /** The 0-based index of the defined name, or -1. */
    int getNameIndex(String name);

    /** The name of an external (add-in) function of a NAMEX token. */
    String resolveNameXText(NameXPtg ptg);

    /** The NAMEX token for an add-in function, or null when the workbook cannot refer to it. */
    NameXPtg getNameXPtg(String name);
}
