/*
 * Computes the standard error of predicted y for a least-squares line through paired x and y
 * values. a() resolves the first argument as y and the second as x, and requires both to have the
 * same non-zero length. standardError skips any pair where either side is NaN, takes the means,
 * then the sums of squares and cross-products. a() maps infinite results to DIV_ZERO and NaN
 * results to NUM_ERROR.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class Steyx implements Function {
    public static double standardError(ValueVector xVals, ValueVector yVals) throws EvaluationException {
        double meanX = 0;
        double meanY = 0;
    
        // n starts at the full length and drops by one per skipped pair, so it ends as the count
        // of usable pairs.
        int length = xVals.getLength();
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
    
        // At least three usable pairs are needed because the final divisor is n - 2.
        if (n < 3) {
            return Double.NaN;
        }
    
        meanX /= n;
        meanY /= n;
    
        // For x {1,2,3} and y {1,2,4}: the means are 2 and 7/3, sxx = 2, sxy = 3 and syy = 14/3,
        // so the result is sqrt((14/3 - 9/2) / 1) = sqrt(1/6), about 0.408.
        double sxx = 0;
        double syy = 0;
        double sxy = 0;
    
        // This pass uses the same skip rule as the first, so the sums cover exactly the pairs
        // counted in n.
        for (int i = 0, imax = length; i != imax; ++i) {
            double x = xVals.getDouble(i);
    
            if (Double.isNaN(x)) {
                continue;
            }
    
            double y = yVals.getDouble(i);
    
            if (Double.isNaN(y)) {
                continue;
            }
    
            sxx += (x - meanX) * (x - meanX);
            syy += (y - meanY) * (y - meanY);
            sxy += (x - meanX) * (y - meanY);
        }
    
        // If all x values are equal, sxy*sxy/sxx is 0/0 = NaN, which is reported as NUM_ERROR.
        return Math.sqrt((syy - (sxy * sxy) / sxx) / (n - 2));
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
                // The first argument is y and the second is x, which is the reverse of the
                // parameter order of standardError.
                ValueVector yVals = OperandResolver.a(args[0], false, false, false, false);
                ValueVector xVals = OperandResolver.a(args[1], false, false, false, false);
        
                // An empty y with a non-empty x falls through to the size check below and also
                // gives NA.
                if (xVals.getLength() == 0) {
                    // Arrays Must Not Be Empty
                    result = j.NA;
                }
                else if (xVals.getLength() != yVals.getLength()) {
                    // Both Arrays Must Be Of Same Size
                    result = j.NA;
                }
                else {
                    double k = Steyx.standardError(xVals, yVals);
        
                    result = Double.isInfinite(k) ? j.DIV_ZERO : ((Double.isNaN(k) ? j.NUM_ERROR : new x(k)));
                }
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
