/*
 * Resolves one argument to an integer and returns the one-character string for that code, which
 * must be from 1 to 255. The argument count is checked before any conversion, and each failure
 * becomes an error result instead of being thrown.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

/**
 * Excel function CHAR
 */
public class Char implements Function {

    @Override
    public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args, int srcCellRow, short srcCellCol) {
        org.apache.poi.hssf.record.formula.eval.k ve;
        try {
            // No argument gives NA, and more than one gives VALUE_INVALID.
            if (args.length < 1) {
                ve = org.apache.poi.hssf.record.formula.eval.j.NA;
            } else if (args.length > 1) {
                ve = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
            } else {
                int c = OperandResolver.toInt(args[0], srcCellRow, srcCellCol);
                if (c < 1) {
                    ve = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
                } else if (c > 255) {
                    ve = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
                } else {
                    // The cast keeps the value as a UTF-16 code unit, so 65 gives "A" and 233
                    // gives "é".
                    String s = String.valueOf((char)c);
                    ve = new org.apache.poi.hssf.record.formula.eval.ah(s);
                }
            }
        } catch (EvaluationException e) {
            ve = e.bhm();
        } catch (OutOfMemoryError | StackOverflowError e) {
            // Memory and stack exhaustion get their own result here. Any other Throwable, such as
            // a runtime exception from the conversion, falls to the next catch and gives
            // VALUE_INVALID.
            ve = org.apache.poi.hssf.record.formula.eval.ak.eBS;
        } catch (Throwable e) {
            ve = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
        }
        return ve;
    }
}
