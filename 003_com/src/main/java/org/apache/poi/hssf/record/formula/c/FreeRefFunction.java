package org.apache.poi.hssf.record.formula.c;

/**
 * A function that needs to know where it is evaluated: the workbook, the sheet and the evaluator,
 * besides its arguments and the cell of the formula. Add-in functions implement this.
 */
public interface FreeRefFunction {

    org.apache.poi.hssf.record.formula.eval.ao a(org.apache.poi.hssf.record.formula.eval.k[] args,
            org.apache.poi.ss.formula.i workbook, org.apache.poi.ss.formula.ac sheet,
            org.apache.poi.ss.formula.h evaluator, int sheetIndex, int srcRowIndex, short srcColumnIndex);
}
