/*
 * Inverts the normal cumulative distribution for a probability, mean and deviation. a() checks the
 * probability range first, then the deviation, and only then calls inverse; a NaN from inverse is
 * reported as NA. inverse repeatedly evaluates NormDist.cumulative at a trial point and narrows a
 * bracket around the target. It rounds the accepted point to five decimal places.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class NormInv implements Function {

    /**
     * Searches for the x at which NormDist.cumulative(x, b, c) reaches probability a. The search starts at x = b
     * and stays between b - 100 and b + 100. It gives up after 33 steps. Returns NaN if the search
     * does not converge or lands at a bound.
     */
    public static double inverse(double a, double b, double c) {
        // based on Bisection Method
        double l = b - 100;
        double r = b + 100;
        double m = 1;
        double next = 0;
        int iterationCount = 33;
        double result = Double.NaN;
        double x = b;
        for (int i = 0; i != iterationCount; i++) {
        	double _cdf = NormDist.cumulative(x, b, c);
            
            if (Double.isInfinite(_cdf)) {
            	result = Double.NaN;
                break;
            }
            if (Double.isNaN(_cdf)) {
                result = Double.NaN;
                break;
            }
            // Narrows the bracket: a cumulative value above the target pulls the right bound down
            // to x, otherwise the left bound moves up to x.
            if (_cdf > a) {
                r = x;
            } else {
                l = x;
            }
            if (_cdf != 0) {
                m = 1 - (a / _cdf);
                next = x - m;
            }
            if (_cdf == 0 || l < next || next < r) {
                next = (l + r) * 0.5d;
                m = next - x;
            }
            // The negated form also ends the search when m is NaN, since NaN fails every
            // comparison.
            if (!(Math.abs(m) >= 0.000001d)) {
                // A point this close to b - 100 or b + 100 has reached a starting bound rather
                // than the target, so it is reported as NaN.
                if (Math.abs(next - b) > 99.999999d) {
                    result = Double.NaN;
                    break;
                }
                // Rounds to five decimal places: next / 0.000001 * 0.1 is next * 100000, so
                // 1.2345678 becomes 123456.78, rounds to 123457 and scales back to 1.23457.
                result = Math.round(next / 0.000001d * 0.1d) * 0.000001d * 10;
                break;
            }
            x = next;
        }
        return result;
    }

    @Override
    public k a(k[] args, int srcRow, short srcCol) {
        double result;
        k veResult;
        try {
            if (args.length < 3) {
                veResult = j.NA;
            } else if (args.length > 3) {
                veResult = j.VALUE_INVALID;
            } else {
	            // The probability is checked before mean and deviation are read, so an error in
	            // those operands is not reported when the probability is out of range. Both
	            // out-of-range sides give DIV_ZERO.
	            double argProbability = OperandResolver.toDouble(args[0], srcRow, srcCol);
	            if (argProbability < 0.0d) {
	                veResult = j.DIV_ZERO;
	            }  
	            else if (argProbability > 1.0d) {
	            	veResult = j.DIV_ZERO;
	            }
	            else {	            
		            double argMean = OperandResolver.toDouble(args[1], srcRow, srcCol);
		            double argStd  = OperandResolver.toDouble(args[2], srcRow, srcCol);
		            
		            // Zero and negative deviations fall under this threshold too.
		            if (argStd < 0.000001d) {
		            	veResult = j.DIV_ZERO;
		            }
		            else {
			            // A NaN from the search, including a run of all 33 steps without stopping,
			            // comes back as NA.
			            result = inverse(argProbability, argMean, argStd);
			            if (Double.isNaN(result)) {
			            	veResult = j.NA;
			            }
			            else {
			            	veResult = new x(result);
			            }
		            }
	            }
            }
        } catch (EvaluationException e) {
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
