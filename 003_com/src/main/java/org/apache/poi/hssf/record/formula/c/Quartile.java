/*
 * Computes QUARTILE by turning the quart argument into a fraction and passing it to Percentile.b,
 * so sorting, interpolation and NaN handling are shared with PERCENTILE. The function method
 * requires exactly two arguments and turns an infinite or NaN result into j.DIV_ZERO.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * Implementation of Excel Quartile ()functions
 *
 */
public class Quartile implements Function
{


    /**
     * quart 0..4 maps to k = 0, 0.25, 0.5, 0.75 or 1, so 0 gives the minimum and 4 the maximum.
     * Any other quart gives NaN, which the caller turns into j.DIV_ZERO.
     */
    public static double quartile(ValueVector numArr, int quart) throws EvaluationException{
        return Percentile.b(numArr, quart * 0.25);
    }

    @Override
    public k a(k[] args, int srcCol, short srcRow)
    {
        try
        {
            if (args.length < 2) {
                return j.NA;
            }
            if (args.length > 2) {
                return j.VALUE_INVALID;
            }
 
            ValueVector vArr1 = OperandResolver.a(args[0], true, true, false, false, 0.0);
            // quart is read as an int, e.g. quart 1 on {1,2,3,4} gives k = 0.25, r = 0.75 and 1 +
            // (2-1)*0.75 = 1.75.
            double v = quartile(vArr1, OperandResolver.toInt(args[1], srcCol, srcRow));

            if (Double.isInfinite(v)) {
                return j.DIV_ZERO;
            } else if (Double.isNaN(v)) {
                return j.DIV_ZERO;
            }
            return new x(v);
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
