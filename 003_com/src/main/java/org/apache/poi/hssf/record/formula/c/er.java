package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;
import org.apache.poi.hssf.record.formula.eval.y;

/**
 * Converts a value to a number: numbers are returned as they are, errors
 * are propagated and anything else gives 0.
 */
public class er implements Function
{
    public static double e(k value, int srcCellRow, short srcCellColumn)
        throws EvaluationException
    {
        double retval;
        // The argument is first passed through OperandResolver.getSingleValue together with the source cell position.
        k correspondingValue = OperandResolver.getSingleValue(value, srcCellRow, srcCellColumn);
        // A y gives its number and a j error is thrown; every other value gives 0.
        if (correspondingValue instanceof y)
        {
            retval = ((y)correspondingValue).bhi();
        }
        else if (correspondingValue instanceof j)
        {
            throw new EvaluationException((j) correspondingValue);
        }
        else
        {
            // Anything else returns 0
            retval = 0.0;
        }
        
        return retval;
    }
    
    /**
     * Evaluates N functions.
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
            // Exactly one argument is accepted: fewer gives NA, more gives VALUE_INVALID.
            if (args.length < 1) // Range checking
            {
                return j.NA;
            }
            else if (args.length > 1)
            {
                return j.VALUE_INVALID;
            }
            
            // Evaluate the function
            final double value = e(args[0], srcCol, srcRow);
            retval = new x(value);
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
