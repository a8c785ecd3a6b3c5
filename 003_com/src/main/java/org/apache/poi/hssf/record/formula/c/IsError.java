package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.f;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;

/**
 * Tests whether its single argument is an error value.  An error raised while
 * evaluating the argument counts as an error value too and is not propagated.
 */
public class IsError implements Function {
    @Override
    public k a(k[] args, int srcRow, short srcCol) {
        k result;
        try {
            // With no arguments the result is j.NA, and with more than one it is j.VALUE_INVALID.
            if (args.length < 1) {
                result = j.NA;
            } else if (args.length > 1) {
                result = j.VALUE_INVALID;
            } else {
                k v0 = OperandResolver.getSingleValue(args[0], srcRow, srcCol);
                // Only a j value yields f.eBx. The single value j.NA yields f.eBw, even though it
                // is a j.
                result = v0 == j.NA
                        ? f.eBw
                        : v0 instanceof j ? f.eBx : f.eBw;
            }
        }
        catch (EvaluationException publicException) {
            // An exception thrown while evaluating the argument gives f.eBx, the same result as an
            // argument that is a j.
            result = f.eBx;
        }
        catch(OutOfMemoryError|StackOverflowError e){
            // memory errors are returned to the spreadsheet as an error value
            result = ak.eBS;
        }
        catch(Throwable e){
            // any other failure becomes an error value
            result = j.VALUE_INVALID;
        }
        return result;
    }
}
