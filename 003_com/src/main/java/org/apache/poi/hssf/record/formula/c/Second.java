package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * Needs exactly one non-negative argument and returns the getSecond value of TimeOfDay; no failure
 * escapes as an exception.
 */
public class Second implements Function {
    public k a(k[] args, int srcRow, short srcCol) {
        k result;
        try {
            if (args.length < 1) {
                // Function Require at Least One Argument
                result = j.NA;
            }
            else if (args.length > 1) {
                // Function Takes No More Than 1 Arguments
                result = j.VALUE_INVALID;
            }
            else {
                double x = OperandResolver.toTimeSerial(args[0], srcRow, srcCol);
                
                // Zero passes this check; only values below zero give DIV_ZERO.
                if (x < 0) {
                    // Argument Cannot Be Negative
                    result = j.DIV_ZERO;
                }
                else {
                    TimeOfDay s = new TimeOfDay(x);
    
                    result = new x(s.getSecond());
                }
            }
        }
        catch (EvaluationException e) {
            result = e.bhm();
        }
        catch (OutOfMemoryError e) {
            // Resource exhaustion gives ak.eBS, which is distinct from the VALUE_INVALID returned for any
            // other Throwable.
            result = ak.eBS;
        }
        catch (StackOverflowError e) {
            result = ak.eBS;
        }
        catch (Throwable e) {
            result = j.VALUE_INVALID;
        }
    
        return result;
    }
}
