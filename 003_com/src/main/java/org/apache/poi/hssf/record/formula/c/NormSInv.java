/*
 * Turns a probability into a point on the standard normal distribution through NormInv.inverse.
 * a() checks the argument count and then the range before searching. Probabilities below 0 or
 * above 1 give DIV_ZERO, and a search that returns NaN gives NA. With mean 0 the search is
 * confined to -100 to 100.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * One-argument inverse of the standard normal distribution, using the same search as NormInv.inverse with
 * mean 0 and deviation 1.
 */
public class NormSInv implements Function {

    public static double inverse(double a) {
        return NormInv.inverse(a, 0, 1);
    }

    @Override
    public k a(k[] args, int srcRow, short srcCol) {
        double result;
        k veResult;
        try {
            // No argument gives NA and more than one gives VALUE_INVALID, the same split as
            // NormSDist.
            if (args.length < 1) {
                veResult = j.NA;
            } else if (args.length > 1) {
                veResult = j.VALUE_INVALID;
            } else {
                double argProbability = OperandResolver.toDouble(args[0], srcRow, srcCol);
                if (argProbability < 0.0d) {
                	veResult = j.DIV_ZERO;
                }  
                else if (argProbability > 1.0d) {
                	veResult = j.DIV_ZERO;
                }
                else {              
	                result = inverse(argProbability);
	                if (Double.isNaN(result)) {
		            	veResult = j.NA;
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
