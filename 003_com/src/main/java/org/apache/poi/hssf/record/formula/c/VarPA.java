package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class VarPA implements Function {
    /**
     * Computes the statistic of the given values around their mean.
     */
    public static double b(k[] values, double mean)
            throws EvaluationException {
        return Var.a(
                values, mean, false, true, true, true, true);
    }

    @Override
    public k a(k[] args, int srcRow, short srcCol) {
        k result;
        try {
            // Between 1 and 255 arguments are accepted; none gives j.NA and more than 255 gives
            // j.VALUE_INVALID.
            if (args.length < 1) {
                result = j.NA;
            } else if (args.length > 255) {
                result = j.VALUE_INVALID;
            } else {
                // The mean comes from VarA.i while b goes through Var.a. An infinite mean gives j.DIV_ZERO
                // and a NaN mean gives j.NUM_ERROR before b ever runs.
                double mean =
                        VarA.i(args);
                if (Double.isInfinite(mean)) {
                    result = j.DIV_ZERO;
                } else if (Double.isNaN(mean)) {
                    result = j.NUM_ERROR;
                } else {
                    double skewness = b(args, mean);
                    if (Double.isInfinite(skewness)) {
                        result = j.DIV_ZERO;
                    } else if (Double.isNaN(skewness)) {
                        result = j.NUM_ERROR;
                    } else {
                        result = new x(skewness);
                    }
                }
            }
        } catch (EvaluationException e) {
            result = e.bhm();
        } catch (OutOfMemoryError | StackOverflowError e) {
            result = ak.eBS;
        } catch (Throwable e) {
        	// Any other Throwable, including runtime exceptions, becomes j.VALUE_INVALID, so this method
        	// never throws.
        	result = j.VALUE_INVALID;
        }
        return result;
    }
}
