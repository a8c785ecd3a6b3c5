/*
 * Declares one evaluation method that, unlike the a methods of the Function classes shown, takes
 * the cell column before the row.
 */
package org.apache.poi.hssf.record.formula.c;

public interface ThreeDRefFunction {
    org.apache.poi.hssf.record.formula.eval.ao evaluate(org.apache.poi.hssf.record.formula.eval.k[] operands,
            org.apache.poi.ss.formula.i scope, org.apache.poi.ss.formula.ac frmPtgRefEval,
            org.apache.poi.ss.formula.h bookEvaluator, int cellCol, int cellRow, short extModelIndex);
}
