package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class VarP implements Function {
    /**
     * Computes the statistic of the given values around their mean.
     */
    public static double b(k[] values, double mean)
            throws EvaluationException {
        // The flags are passed unchanged to Var.a; VarPA makes the same call with its last two flags
        // set to true.
        return Var.a(
                values, mean, false, true, true, false, false);
    }

    @Override
    public k a(k[] args, int srcRow, short srcCol) {
        k result;
        try {
            if (args.length < 1) {
                result = j.NA;
            } else if (args.length > 255) {
                result = j.VALUE_INVALID;
            } else {
                // The mean is checked before b runs because b takes it as input. An infinite mean
                // gives j.DIV_ZERO and a NaN mean gives j.NUM_ERROR, the same mapping used for the final
                // value.
                double mean =
                        Var.i(args);
                if (Double.isInfinite(mean)) {
                    result = j.DIV_ZERO;
                } else if (Double.isNaN(mean)) {
                    result = j.NUM_ERROR;
                } else {
                    double kurtosis = b(args, mean);
                    if (Double.isInfinite(kurtosis)) {
                        result = j.DIV_ZERO;
                    } else if (Double.isNaN(kurtosis)) {
                        result = j.NUM_ERROR;
                    } else {
                        result = new x(kurtosis);
                    }
                }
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
