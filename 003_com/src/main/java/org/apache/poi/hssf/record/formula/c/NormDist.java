/*
 * Evaluates the normal distribution for a point, mean and deviation, dispatching on the fourth
 * argument to one of the two static formulas. a() converts the operands in order and rejects
 * deviations below 0.000001. The fourth operand is read only after that check passes, so an error
 * in it is not reported when the deviation is rejected. Non-finite results map to DIV_ZERO.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * Four-argument normal distribution function: the fourth argument chooses between the cumulative
 * value (cumulative) and the density (density).
 */
public class NormDist implements Function {

    /**
     * Standardises the point as z = (a - b) / c and returns 1 / (k * c * exp(z*z/2)) for the fixed
     * constant k. At a == b the exponential is 1, so the result is 1 / (k * c).
     */
    public static double density(double a, double b, double c) {
        double a2 = (a - b) / c;
        return 1 / (2.5066282746310002d * c * Math.exp(a2 * a2 * 0.5d));
    }

    public static double cumulative(double a, double b, double c) {
        // Maps the result of Erf.erf from the range -1..1 onto 0..1 by adding 1 and halving.
        return (Erf.erf((a - b) / (1.4142135623730951d * c)) + 1.0d) * 0.5d;
    }

    @Override
    public k a(k[] args, int srcRow, short srcCol) {
        double result;
        k veResult;
        try {
            if (args.length < 4) {
                veResult = j.NA;
            } else if (args.length > 4) {
                veResult = j.VALUE_INVALID;
            } else {
                double argX = OperandResolver.toDouble(args[0], srcRow, srcCol);
                double argMean = OperandResolver.toDouble(args[1], srcRow, srcCol);
                double argStd  = OperandResolver.toDouble(args[2], srcRow, srcCol);
                // The threshold also catches zero and negative deviations, which would otherwise
                // divide by zero or give a negative density.
                if (argStd < 0.000001d) {
                	veResult = j.DIV_ZERO;
                }
                else {
	                // true selects cumulative and false selects density.
	                boolean sigma = OperandResolver.toBoolean(args[3], srcRow, srcCol);
	                if (sigma) {
	                	result = cumulative(argX, argMean, argStd);
                    } else {
                        result = density(argX, argMean, argStd);
                    }
	                // Both infinite and NaN results map to DIV_ZERO here, whereas NetPresentValue
	                // reports NaN as NUM_ERROR.
	                if (Double.isInfinite(result)) {
	                	veResult = j.DIV_ZERO;
	                }
	                else if (Double.isNaN(result)) {
	                	veResult = j.DIV_ZERO;
	                }
	                else {
	                	veResult = new x(result);
	                }
                }
            }
        } catch (EvaluationException e) {
            // EvaluationException yields its own value, memory and stack exhaustion yield ak.eBS,
            // and any other throwable yields VALUE_INVALID.
            veResult = e.bhm();
        } catch (OutOfMemoryError e) {
        	veResult = ak.eBS;    	
        } catch (StackOverflowError e) {
        	veResult = ak.eBS;    	        	
        } catch (Throwable e) {
        	veResult = j.VALUE_INVALID;
        }
        return veResult;
    }
}
