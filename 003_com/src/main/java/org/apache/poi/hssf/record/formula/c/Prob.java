/*
 * Computes PROB. a(xArr, pArr, x1, x2) adds the probabilities whose values fall in x1..x2. It
 * first checks that the two vectors match in length, that each probability is within 0..1 and that
 * together they sum to 1. With only three arguments the upper limit equals the lower one, so only
 * values equal to x1 count.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * Implementation for the Excel function PROB
 * <p>
 *
 * <b>Syntax</b>:<br>
 * <b>PROB  </b>(<b>range</b>, <b>probability </b>,<b>lowerlimit </b>,<b>upperlimit</b>)<p>
 * <br>
 */

public class Prob implements Function
{

    public static double a(ValueVector xArr, ValueVector pArr, double x1, double x2) throws EvaluationException
    {
        int len = xArr.getLength();
        // The vectors pair up by index, so differing lengths give j.NA.
        if (len != pArr.getLength()){
            throw new EvaluationException(j.NA);
        }
	    
        double total = 0;
        double result = 0;
        
	    for (int i = 0; i != len; i ++){
	        double xv = xArr.getDouble(i);
	        // A pair with NaN on either side is skipped and adds nothing to total.
	        if (Double.isNaN(xv)){
	            continue;
	        }
	        double pv = pArr.getDouble(i);
	        if (Double.isNaN(pv)){
	            continue;
	        }
	        // Each kept probability must be within 0..1, else the EvaluationException from bhl()
	        // is thrown.
	        if (pv < 0.0){
	            throw EvaluationException.bhl();
	        } else if (pv > 1){
	            throw EvaluationException.bhl();
	        }
	        // Both limits are inclusive, e.g. x {1,2,3} with p {0.2,0.3,0.5} and limits 2..3 gives
	        // 0.8.
	        if (x1 <= xv && xv <= x2){
	            result += pv;
	        }
	        total += pv;
	    }
	    // The kept probabilities must sum to 1 within 1e-6.
	    if (Math.abs(1.0 - total) >= 1.0e-6){
	        throw EvaluationException.bhl();
	    }
        return result;
    }

    @Override
    public k a(k[] args, int srcCol, short srcRow)
    {
        try
        {
            // PROB takes three or four arguments.
            if (args.length < 3) {
                return j.NA;
            }
            if (args.length > 4) {
                return j.VALUE_INVALID;
            }

            ValueVector ar1 = OperandResolver.a(args[0], false, false, false, false);
            ValueVector ar2 = OperandResolver.a(args[1], false, false, false, false);
            
	        double x1 = OperandResolver.toDouble(args[2], srcCol, srcRow);
            double x2 = x1;
            
            if(args.length == 4){
                x2 = OperandResolver.toDouble(args[3], srcCol, srcRow);
            }
            double d = a(ar1, ar2, x1, x2);
            return new x(d);
        }
        catch (EvaluationException e)
        {
            return e.bhm();
        }
        catch (OutOfMemoryError e)
        {
            return ak.eBS;
        }
        catch (StackOverflowError e)
        {
            return ak.eBS;
        }
        catch (Throwable t)
        {
            return j.VALUE_INVALID;
        }
    }

}
