package org.apache.poi.hssf.record.aggregates;

import java.util.List;

import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.SharedFormulaRecord;
import org.apache.poi.hssf.record.formula.AreaPtg;
import org.apache.poi.hssf.record.formula.ExpPtg;
import org.apache.poi.hssf.record.formula.RefPtg;
import org.apache.poi.hssf.record.formula.as;

/**
 * The shared formulas of a sheet. A cell of a shared formula holds only a pointer to the range's
 * first cell; the manager turns such a cell into a formula of its own, with the references the
 * shared tokens give for that cell.
 */
public final class a {

    /** A manager without shared formulas. */
    public static final a ezb = new a(new SharedFormulaRecord[0]);

    private final SharedFormulaRecord[] sharedFormulas;

    private a(SharedFormulaRecord[] sharedFormulas) {
        this.sharedFormulas = sharedFormulas;
    }

    public static a a(List<SharedFormulaRecord> records) {
        if (records.isEmpty())
            return ezb;
        return new a(records.toArray(new SharedFormulaRecord[records.size()]));
    }

    /**
     * Gives a cell of a shared formula its own tokens, taken from the shared formula that covers
     * the cell, and clears its shared flag. Returns false when no shared formula covers the cell.
     */
    public boolean a(FormulaRecord formula) {
        int row = formula.getRow();
        int col = formula.aVU();
        as[] tokens = formula.aZq();
        SharedFormulaRecord shared = null;
        if (tokens.length == 1 && tokens[0] instanceof ExpPtg) {
            ExpPtg exp = (ExpPtg) tokens[0];
            for (SharedFormulaRecord s : sharedFormulas) {
                if (s.isFirstCell(exp.getRow(), exp.getColumn())) {
                    shared = s;
                    break;
                }
            }
        }
        if (shared == null) {
            for (SharedFormulaRecord s : sharedFormulas) {
                if (s.isInRange(row, col)) {
                    shared = s;
                    break;
                }
            }
        }
        if (shared == null)
            return false;
        as[] expanded = as.readFormula(shared.getFormulaBytes(), 0);
        for (as ptg : expanded) {
            if (ptg instanceof RefPtg)
                ((RefPtg) ptg).toAbsolute(row, col);
            else if (ptg instanceof AreaPtg)
                ((AreaPtg) ptg).toAbsolute(row, col);
        }
        formula.setParsedExpression(expanded);
        formula.setSharedFormula(false);
        return true;
    }
}
