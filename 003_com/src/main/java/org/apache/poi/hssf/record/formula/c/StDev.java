package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class StDev implements Function
{
    public static double a(ValueVector va, double avg, boolean paired) throws EvaluationException {
        return Math.sqrt(Var.b(va, avg, paired));
    }

    /**
     * Takes the mean from the caller, so Skew.skewness can reuse one avg for several steps.
     */
    public static double a(k[] vals, double avg) throws EvaluationException {
        return Math.sqrt(Var.b(vals, avg));
    }

    public k a(k[] args, int srcRow, short srcCol) {
        k result;
        try {
            if (args.length < 1) {
                // Function Require at Least One Argument
                result = j.NA;
            }
            else if (args.length > 255) {
                // Function Takes No More Than 255 Arguments
                result = j.VALUE_INVALID;
            }
            else {
                // The mean comes from Var.i and the deviations from Var.b, both over the same
                // arguments.
                double v = a(args, Var.i(args));
    
                // A negative Var.b result would make sqrt return NaN, which is reported as NUM_ERROR.
                result = Double.isInfinite(v) ? j.DIV_ZERO : ((Double.isNaN(v) ? j.NUM_ERROR : new x(v)));
            }
        } catch (EvaluationException e) {
            result = e.bhm();
        } catch (OutOfMemoryError e) {
            result = ak.eBS;
        } catch (StackOverflowError e) {
            result = ak.eBS;
        } catch (Throwable e) {
            result = j.VALUE_INVALID;
        }

        return result;
    }
}
