package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class TInv implements Function{
	
    /**
     * Seeks the inverse of the two-tailed Student t distribution between -100 and 100,
     * mixing ratio steps with bisection for at most 33 iterations.
     * 
     * @param eval the two-tailed probability
     * @param degreesFreedom degrees of freedom
     * @return the rounded inverse, or NaN when none was found
     */
    public static double inverse(double eval, int degreesFreedom) {
        double inverseT;
        double xt = 0;
        double xtMax = 100, xtMin = -100;
        double Ta0 = 0;
        double Ta1 = 1;
        double deltaY = 0;
        // At most 33 steps; running out returns NaN, which the caller reports as j.NA.
        for(int i = 0; i != 33; i++) {
            Ta0 = TDist.a(xt, degreesFreedom, 2);
            
            // A non-finite probability from TDist.a ends the search at once with NaN.
            if(Double.isInfinite(Ta0))
                return Double.NaN;
            
            if(Double.isNaN(Ta0)) 
            	return Double.NaN;
            
            // The two-tailed probability falls as xt grows, so a value below eval means the answer
            // lies below xt.
            if(Ta0 < eval)
                xtMax = xt;
            else
                xtMin = xt;

            // step taken from the ratio of the probabilities
            if(Ta0 != 0) {
                deltaY = 1 - eval / Ta0;            
                Ta1 = xt - deltaY;
            }
            
            if(Ta0 == 0 || Ta1 < xtMin || xtMax < Ta1) {
                // fall back to bisection
                Ta1 = 0.5 * (xtMax + xtMin);
                deltaY = Ta1 - xt;
            }
            
            // Written as a negated test so that a NaN deltaY also stops the loop.
            if(!(Math.abs(deltaY) >= 0.000001)) {
            	// Scaling by 1e5 before rounding keeps 5 decimals. Example: 1.2345678 gives
            	// round(123456.78) = 123457, so 1.23457. A result near the +/-100 bounds counts as
            	// not found.
            	inverseT = Math.abs(Ta1) > 99.999999 ? Double.NaN : Math.round(Ta1 / 0.000001 * 0.1) * 0.000001 * 10;
            	return inverseT;
            }
            xt = Ta1;
       }
        
        return Double.NaN;
    }

    @Override
    public k a(k[] arguments, int srcRow, short srcCol) {
        k result;
        try {
            if(arguments.length < 2)
                result = j.NA;
            else if (arguments.length > 2)
                result = j.VALUE_INVALID;
            else {
            	double probability = OperandResolver.toDouble(arguments[0], srcRow, srcCol);
	            // Probabilities outside [0, 1] are rejected before degrees of freedom are read.
	            if(probability < 0)
		                result = j.DIV_ZERO;
	            else if(probability > 1)
	                result = j.DIV_ZERO;
	            else {
		            int degreesFreedom = OperandResolver.toInt(arguments[1], srcRow, srcCol);
		            if(degreesFreedom < 1) {
		                result = j.DIV_ZERO;
		            } else {
		                double dist = inverse(probability, degreesFreedom);
		                if(Double.isNaN(dist))
		                    result = j.NA;
		                else
		                    result = new x(dist);
		            }
	            }
            }
        } catch (EvaluationException e) {            
            result = e.bhm();
        } catch(OutOfMemoryError e) {
            result = ak.eBS;  
        } catch(StackOverflowError e2) {
            result = ak.eBS;  
        } catch(Throwable e1) {
            result = j.VALUE_INVALID;
        }
        
        return result;
    }    
}
