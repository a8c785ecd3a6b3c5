package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * Modified internal rate of return for a series of periodic cash flows.
 * Negative values are discounted with the finance rate, non-negative values
 * are grown with the reinvestment rate.
 */
public class Mirr implements Function
{
    /**
     * Calculates the modified internal rate of return.
     *
     * @param cashFlow The cash flow values; <code>NaN</code> entries are skipped.
     * @param financeRate A <code>double</code>.
     * @param reinvestmentRate A <code>double</code>.
     * @return A <code>double</code> value of the function's evaluation.
     * @throws EvaluationException for handling invalid and missing parameters.
     */
    public static double a(ValueVector cashFlow, double financeRate, double reinvestmentRate)
        throws EvaluationException
    {
        // Rates become per-period factors, e.g. a rate of 0.1 gives 1.1.
        final double finance = financeRate + 1.0;
        final double reinvest = reinvestmentRate + 1.0;
        final int length = cashFlow.getLength();
        
        // Initialize accumulators and working variables
        // n counts the numeric values
        int n = 0;
        double discount = 1;
        double growth = 1;
        double nValue = 0;
        double pValue = 0;
        
        for (int i = 0; i != length; i++)
        {
            // NaN entries are skipped and count towards neither n nor either factor.
            final double rate = cashFlow.getDouble(i);
            if (!Double.isNaN(rate))
            {
                if (rate < 0.0) // Negative finance value
                {
                    // Each negative value is divided by finance raised to its period index, the
                    // number of numeric values before it; non-negative values likewise by growth.
                    nValue += rate / discount;
                }
                else // Non-negative value
                {
                    pValue += rate / growth;
                }
                
                // Discount and growth multiply by one more period for every value
                discount *= finance;
                growth *= reinvest;
                
                // Increment number of periods
                n++;
            }
        }
        
        // Example: flows -100, 60, 60 with both rates 0.1 give nValue -100, pValue 60/1.1 + 60/1.21 =
        // 104.132 and growth 1.331. That yields (104.132 * 1.331) / (100 * 1.1) = 1.26, and
        // sqrt(1.26) - 1 ≈ 0.1225. A single numeric value makes the exponent infinite, and with no
        // negative value nValue is 0. The caller reports infinite results as DIV_ZERO and NaN as NUM_ERROR.
        return Math.pow((-pValue * growth) / (nValue * reinvest),
            1.0 / (n - 1)) - 1.0;
    }
    
    /**
     * Evaluates the cash flows, the finance rate and the reinvestment rate.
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
            final ValueVector values = OperandResolver.a(args[0], false, false, false, false);
            final double rate1 = OperandResolver.toDouble(args[1], srcCol, srcRow);
            final double rate2 = OperandResolver.toDouble(args[2], srcCol, srcRow);
            
            final double irr = a(values, rate1, rate2);
            
            if (Double.isInfinite(irr))
            {
                retval = j.DIV_ZERO;
            }
            else if (Double.isNaN(irr))
            {
                retval = j.NUM_ERROR;
            }
            else
            {
                retval = new x(irr);
            }
        }
        catch (EvaluationException e)
        {
            retval = e.bhm();
        }
        catch (OutOfMemoryError oome)
        {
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
