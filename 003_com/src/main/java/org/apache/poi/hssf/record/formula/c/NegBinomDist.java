package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * Negative binomial distribution function.
 */
public class NegBinomDist implements Function
{
    /**
     * Determines the probability of a specific <code>x</code> value.
     * @param numberFailures The number of failures.
     * @param numberSuccesses The number of successes.
     * @param successRate The probability of success.
     * @return <code>double</code> the result of the operation.  <code>NaN</code> and
     * <code>+/- Infinity</code> are possible results.
     */
    public static double probability(int numberFailures, int numberSuccesses, double successRate)
    {
        // For 2 failures and 3 successes, MathX.nChooseK receives 4 and 2.
        final int large = numberFailures + numberSuccesses - 1;
        final int small = numberSuccesses - 1;
        final double top = MathX.nChooseK(large, small);
        
        // With rate 0.5, 2 failures and 3 successes, the two powers are 0.25 and 0.125. An
        // infinite or NaN product is reported by a() as DIV_ZERO.
        final double quot = top * Math.pow(1 - successRate, numberFailures) * Math.pow(successRate, numberSuccesses);
        return quot;
    }
    
    /**
     * Evaluates the number of failures, the number of successes and the
     * probability of success.
     * @param args Standard <code>k</code> parameter.
     * @return the numeric result of the function if successfully calculated,
     * otherwise an error value.
     */
    @Override
    public k a(k args[], int srcCol, short srcRow)
    {
        k retval;
        
        try
        {
            // Exactly three arguments are accepted: fewer gives NA, more gives VALUE_INVALID.
            if (args.length < 3) // Range checking
            {
                return j.NA;
            }
            else if (args.length > 3)
            {
                return j.VALUE_INVALID;
            }
            
            // Evaluate the function
            final int numberFailures = OperandResolver.toInt(args[0], srcCol, srcRow);
            // Arguments are checked in order, and each is evaluated only after the previous one
            // passes. Failures must be at least 0, successes at least 1, and the rate strictly
            // between 0 and 1; any breach gives DIV_ZERO.
            if (numberFailures < 0)
            {
                return j.DIV_ZERO;
            }
            final int numberSuccesses = OperandResolver.toInt(args[1], srcCol, srcRow);
            if (numberSuccesses < 1)
            {
                return j.DIV_ZERO;
            }
            final double successRate = OperandResolver.toDouble(args[2], srcCol, srcRow);
            if (successRate <= 0.0)
            {
                return j.DIV_ZERO;
            }
            else if (successRate >= 1.0)
            {
                return j.DIV_ZERO;
            }
            
            final double result = probability(numberFailures, numberSuccesses, successRate);
            if (Double.isInfinite(result))
            {
                retval = j.DIV_ZERO;
            }
            else if (Double.isNaN(result))
            {
                retval = j.DIV_ZERO;
            }
            else
            {
                retval = new x(result);
            }
        }
        catch (EvaluationException e)
        {
            retval = e.bhm();
        }
        catch (OutOfMemoryError oome)
        {
            // Memory or stack exhaustion gives ak.eBS; any other throwable gives VALUE_INVALID.
            retval = ak.eBS;
        }
        catch (StackOverflowError soe)
        {
            retval = ak.eBS;
        }
        catch (Throwable t)
        {
            retval = j.VALUE_INVALID;
        }
        
        return retval;
    }
}
