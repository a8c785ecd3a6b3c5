package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class Weekday implements Function {
    /*
     * Outputs the day of the week for a date value. Return types 1 and 2
     * give a value from 1 to 7, return type 3 gives a value from 0 to 6;
     * any other return type throws an EvaluationException.
     */
    public static long a(double dateVal, byte returnType)
            throws EvaluationException {
        // cast to long to truncate non-integer values
        long dayNum = (long) dateVal;

        // Negative dates are rejected before this call, so % never yields a negative value here.
        // Example for dayNum 1: type 1 gives 1, type 2 gives 7 and type 3 gives 6.
        switch (returnType) {
        case 1:
            return ((dayNum + 6) % 7) + 1;
        case 2:
            return ((dayNum + 5) % 7) + 1;
        case 3:
            return (dayNum + 5) % 7;
        default:
            throw EvaluationException.bhl();
        }

    }

    @Override
    public k a(k[] args, int srcRow, short srcCol) {
        byte returnType = 1;
        k result;
        try {
            switch (args.length) {
            case 0:
                return j.NA;
            case 2:
                // Falls through to case 1; with one argument returnType stays 1.
                returnType = OperandResolver
                        .a(args[1], srcRow, srcCol, (byte) 1);
            case 1:
                break;
            default:
                return j.VALUE_INVALID;
            }
            double dateVal = OperandResolver.toDateSerial(args[0], srcRow, srcCol);
            // Rejecting negatives here keeps the remainder arithmetic in a non-negative range.
            if (dateVal < 0) {
                result = j.DIV_ZERO;
            } else {
                long weekday = a(dateVal, returnType);
                result = new x(weekday);
            }
        } catch (EvaluationException e) {
            result = e.bhm();
        } catch (OutOfMemoryError | StackOverflowError e) {
            result = ak.eBS;
        } catch (Throwable e) {
        	result = j.VALUE_INVALID;
        }
        return result;
    }
}
