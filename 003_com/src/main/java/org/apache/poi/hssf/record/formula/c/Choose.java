/*
 * Picks one of its arguments by a 1-based index taken from the first argument, and returns that
 * argument object as it was passed, with no conversion.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

/**
 * Excel function CHOOSE
 */
public class Choose implements Function {

    @Override
    public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args, int srcCellRow, short srcCellCol) {
        org.apache.poi.hssf.record.formula.eval.k ve;
        try {
            if (args.length < 2) {
                ve = org.apache.poi.hssf.record.formula.eval.j.NA;
            } else if (args.length > 255) {
                ve = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
            } else {
                int index = OperandResolver.toInt(args[0], srcCellRow, srcCellCol);
                if (index < 1) {
                    ve = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
                } else if (index >= args.length) {
                    // The choices sit at args[1] onward, so CHOOSE(2, "a", "b", "c") returns
                    // args[2], which is "b". An index equal to args.length is one past the last
                    // choice.
                    ve = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
                } else {
                    ve = args[index];
                }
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
