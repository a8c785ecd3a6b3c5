/*
 * Computes POISSON. probability gives the chance of exactly x events for a given mean, and
 * cumulative gives the chance of at most x. The function method requires exactly three arguments,
 * rejects negative inputs and picks one of the two by the boolean third argument. Infinite or NaN
 * results become j.DIV_ZERO.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class Poisson implements Function
{

    /**
     * Returns the poisson distribution
     */
    public static double probability(int x, double mean)
    {
        // Computes e^-mean * mean^x / x!, e.g. x = 2 and mean = 3 give e^-3 * 9 / 2, about 0.224.
        return Math.exp(-mean) / MathX.factorial(x) * Math.pow(mean, x);
    }

    /**
     * Returns the cumulative poisson distribution
     */
    public static double cumulative(int x, double mean)
    {
        // At the top of each pass, power holds mean^i and factorial holds i!, so each step adds
        // one term mean^i/i! without recomputing it; sum starts at 1 for the i = 0 term.
        double factorial = 1;
        double sum = 1;
        double power = mean;

        for (int i = 1; (i <= x);)
        {
            // Stops adding terms once the sum has overflowed or become NaN.
            if (Double.isInfinite(sum))
                break;
            if (Double.isNaN(sum))
                break;

            sum += power / factorial;
            power *= mean;
            i++;
            factorial *= i;
        }
        // For x = 2 and mean = 3 the sum is 1 + 3 + 4.5 = 8.5, giving about 0.423.
        return Math.exp(-mean) * sum;
    }

    @Override
    public k a(k[] args, int srcCol, short srcRow)
    {
        try
        {
            if (args.length < 3)
                return j.NA;
            if (args.length > 3)
                return j.VALUE_INVALID;

            int x = OperandResolver.toInt(args[0], srcCol, srcRow);
            // Negative counts and negative means give j.DIV_ZERO.
            if (x < 0)
                return j.DIV_ZERO;

            double v1 = OperandResolver.toDouble(args[1], srcCol, srcRow);
            if (v1 < 0.0)
                return j.DIV_ZERO;

            boolean cumulative = OperandResolver.toBoolean(args[2], srcCol, srcRow);
            double d;
            if(cumulative)
            {
                d = cumulative(x, v1);
            } else 
            {
                d = probability(x, v1);
            }
            if (Double.isInfinite(d))
                return j.DIV_ZERO;
            if (Double.isNaN(d))
                return j.DIV_ZERO;
            return new org.apache.poi.hssf.record.formula.eval.x(d);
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
