/*
 * Evaluates the standard normal cumulative distribution for one argument by calling
 * NormDist.cumulative with mean 0 and deviation 1. a() accepts exactly one operand, reporting none
 * as NA and more than one as VALUE_INVALID. It maps an infinite or NaN result to DIV_ZERO.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class NormSDist implements Function {

    public static double cumulative(double a) {
        return NormDist.cumulative(a, 0, 1);
    } 

    @Override
    public k a(k[] args, int srcRow, short srcCol) {
        double result;
        k veResult;
        try {
            if (args.length < 1) {
                veResult = j.NA;
            } else if (args.length > 1) {
                veResult = j.VALUE_INVALID;
            } else {
                double argX = OperandResolver.toDouble(args[0], srcRow, srcCol);
                result = cumulative(argX);
                // Both non-finite cases give DIV_ZERO, matching NormDist.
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
