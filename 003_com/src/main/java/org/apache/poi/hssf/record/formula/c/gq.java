/*
 * Computes the slope of the least-squares line through paired x and y values. a() resolves the
 * first argument as y and the second as x, and requires equal non-zero lengths. k averages the
 * pairs where neither side is NaN, then divides the sum of cross-products by the sum of squared x
 * deviations. Infinite results become DIV_ZERO and NaN results become NUM_ERROR.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class gq implements Function {
    public static double k(ValueVector xVals, ValueVector yVals) throws EvaluationException {
        double meanX = 0;
        double meanY = 0;
    
        int length = xVals.getLength();
        // n ends as the number of pairs with both sides non-NaN. Unlike Steyx there is no minimum
        // count, so two pairs with different x values already give a slope, while one usable pair
        // gives 0/0.
        int n = length;
    
        for (int i = 0, imax = length; i != imax; ++i) {
            double x = xVals.getDouble(i);
            double y = yVals.getDouble(i);
    
            if (Double.isNaN(x) || Double.isNaN(y)) {
                --n;
                continue;
            }
    
            meanX += x;
            meanY += y;
        }
    
        // If every pair is skipped, n is 0 and the means become NaN, which a() reports as NUM_ERROR.
        meanX /= n;
        meanY /= n;
    
        double sxy = 0, sxx = 0;
    
        // For x {1,2,3} and y {2,4,6}: the means are 2 and 4, sxy = 2 + 0 + 2 = 4 and sxx = 2, so
        // the slope is 2.
        for (int i = 0, imax = length; i != imax; ++i) {
            double x = xVals.getDouble(i);
            double y = yVals.getDouble(i);
    
            if (Double.isNaN(x) || Double.isNaN(y)) {
                continue;
            }
    
            sxy += (y - meanY) * (x - meanX);
            sxx += (x - meanX) * (x - meanX);
        }
    
        // If all x values are equal, this is 0/0 = NaN, reported as NUM_ERROR.
        return sxy/sxx;
    }

    public k a(k[] args, int srcRow, short srcCol) {
        k result;
        try {
            if (args.length < 2) {
                // Function Requires Two Arguments
                result = j.NA;
            }
            else if (args.length > 2) {
                // Function Takes No More Than Two Arguments
                result = j.VALUE_INVALID;
            }
            else {
                // The first argument is y and the second is x; swapping them would give the slope
                // of x against y.
                ValueVector yVals = OperandResolver.a(args[0], false, false, false, false);
                ValueVector xVals = OperandResolver.a(args[1], false, false, false, false);
        
                if (xVals.getLength() == 0) {
                    // Arrays Must Not Be Empty
                    result = j.NA;
                }
                else if (xVals.getLength() != yVals.getLength()) {
                    // Both Arrays Must Be Of Same Size
                    result = j.NA;
                }
                else {
                    double k = gq.k(xVals, yVals);
        
                    result = Double.isInfinite(k) ? j.DIV_ZERO : ((Double.isNaN(k) ? j.NUM_ERROR : new x(k)));
                }
            }
        }
        catch (EvaluationException e) {
            // Any EvaluationException from resolving or computing becomes its bhm() value.
            // Out-of-memory and stack-overflow give ak.eBS, and any other Throwable gives
            // VALUE_INVALID, so no exception leaves a().
            result = e.bhm();
        }
        catch (OutOfMemoryError e) {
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
