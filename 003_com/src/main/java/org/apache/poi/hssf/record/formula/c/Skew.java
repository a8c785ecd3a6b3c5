/*
 * Computes sample skewness over one to 255 arguments. The mean comes from Var and the standard
 * deviation from StDev. Then each argument is flattened to a vector, and the cubed standardized
 * deviations of its non-NaN entries are summed. a() checks the argument count, calls skewness, and
 * maps infinite, NaN and thrown results to error values.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class Skew implements Function {
    public static double skewness(k[] vals) throws EvaluationException {
        double avg = Var.i(vals);
        double sdev = StDev.a(vals, avg);
    
        int n = 0;
        double sum = 0;
    
        for (int iarr = 0; iarr != vals.length; ++iarr) {
            ValueVector va = OperandResolver.a(vals[iarr], true, true, false, false, 0.0);
    
            for (int i = 0, imax = va.getLength(); i != imax; ++i) {
                double cur = va.getDouble(i);
    
                // n counts only entries that resolve to a non-NaN number in this loop, and it is
                // this n that the correction factor below uses.
                if (!Double.isNaN(cur)) {
                    // A zero sdev gives NaN or infinity here, which a() turns into NUM_ERROR or DIV_ZERO.
                    cur = (cur - avg)/sdev;
                    sum += cur * (cur * cur);
                    ++n;
                }
            }
        }
    
        // The bias factor is n/((n-1)(n-2)); with four numbers it is 4/(3*2), about 0.667, applied
        // to the sum of cubes.
        return (n < 3) ? Double.NaN : ((double)n / ((n - 1) * (n - 2))) * sum;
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
                double k = Skew.skewness(args);
    
                // Infinity maps to DIV_ZERO; NaN, including fewer than three numbers, maps to NUM_ERROR.
                result = Double.isInfinite(k) ? j.DIV_ZERO : ((Double.isNaN(k) ? j.NUM_ERROR : new x(k)));
            }
        } catch (EvaluationException e) {
            // Every failure becomes a result: bhm() of an EvaluationException, ak.eBS for resource
            // exhaustion, and VALUE_INVALID for anything else.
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
