package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

/**
 * Excel function CODE
 */
public class Code implements Function {

    @Override
    public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args, int srcCellRow, short srcCellCol) {
        org.apache.poi.hssf.record.formula.eval.k ve;
        try {
            if (args.length < 1) {
                ve = org.apache.poi.hssf.record.formula.eval.j.NA;
            } else if (args.length > 1) {
                ve = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
            } else {
                // Only the first char counts, as a UTF-16 code unit, so "ABC" gives 65. An empty
                // string makes charAt throw, and the Throwable catch turns that into VALUE_INVALID.
                char c = OperandResolver.toText(args[0], srcCellRow, srcCellCol).charAt(0);
                ve = new org.apache.poi.hssf.record.formula.eval.x(c);
            }
        } catch (EvaluationException e) {
            ve = e.bhm();
        } catch (OutOfMemoryError | StackOverflowError e) {
            ve = org.apache.poi.hssf.record.formula.eval.ak.eBS;
        } catch (Throwable e) {
            ve = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
        }
        return ve;
    }
}
