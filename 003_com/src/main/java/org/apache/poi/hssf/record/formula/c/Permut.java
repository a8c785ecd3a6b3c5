package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

 /*
Computes the permutation .
Syntax PERMUT(number, number_chosen)
Number = total number
number_chosen= number in each permutation
*/

public class Permut implements Function
{

    /**
     * Product of the newObjects consecutive integers ending at objects. For example, permutations(5, 2) = 4
     * * 5 = 20.
     */
    public static double permutations(int objects, int newObjects) throws EvaluationException
    {
        // Checks to see if the values of the arguments are valid
        if (objects <= 0) throw EvaluationException.bhl();
        if (newObjects < 0) throw EvaluationException.bhl();
        // objects must be positive, newObjects may not be negative and newObjects may not exceed objects.
        if (objects < newObjects) throw EvaluationException.bhl();
        double result= 1;
        //multiplies objects by objects-1 etc until all objects have been calculated
        for (int i = (objects - newObjects + 1); i <= objects; i++)
        {
            result *= i;
            // Fails as soon as the product overflows to infinity instead of returning infinity.
            if (Double.isInfinite(result)) throw EvaluationException.bhl();
        }

        return result;
    }


    @Override
    public k a(k[] args, int srcCol, short srcRow)
    {
        try
        {
            // PERMUT takes exactly two arguments.
            if (args.length < 2)
                return j.NA;
            if (args.length > 2)
                return j.VALUE_INVALID;

            // Works out values of the arguments - objects and newObjects
            int objects = OperandResolver.toInt(args[0], srcCol,srcRow);
            int newObjects = OperandResolver.toInt(args[1], srcCol,srcRow);

            // Actually runs the permut function
            double d = permutations(objects, newObjects);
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
