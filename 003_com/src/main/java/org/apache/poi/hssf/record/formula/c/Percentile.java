/*
 * Computes PERCENTILE. b(arr, k) returns the k-th percentile of the numbers in a ValueVector. It
 * uses e and d directly for the minimum and maximum, and otherwise sorts a copy without NaN
 * entries and interpolates linearly between neighbouring values. The function method requires
 * exactly two arguments and turns an infinite or NaN result into j.DIV_ZERO.
 */
package org.apache.poi.hssf.record.formula.c;

import java.util.Arrays;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * Implementation of Excel Percentile () Function<p/>
 *
 */
public class Percentile implements Function
{

    public static double b(ValueVector arr, double k) throws EvaluationException {
        // A NaN k, or one outside 0..1, gives NaN, which the caller turns into j.DIV_ZERO.
        if (Double.isNaN(k))
        {
            return Double.NaN;
        } else if (k < 0.0) {
            return Double.NaN;
        } else if (k == 0.0) {
            return e(arr);
        } else if (k == 1.0) {
            return d(arr);
        }

        if (k > 1.0) {
            return Double.NaN;
        }

        // numCount sizes the copy that b(arr, numCount) fills with the non-NaN entries.
        int numCount = FTest.countNumbers(arr);
        if (numCount == 0)
        {
            return Double.NaN;
        }

        double[] numArr = b(arr, numCount);
        Arrays.sort(numArr);
        // Position in the sorted array, e.g. {1,2,3,4} with k = 0.4 gives r = 1.2, ir = 1 and 2 +
        // (3-2)*0.2 = 2.2.
        double r = k * (numCount-1);
        int ir = (int) r;
        // a single value has no upper neighbour to interpolate with
        if (ir + 1 >= numCount)
        {
            return numArr[ir];
        }
        double pv = numArr[ir] + (numArr[ir+1] - numArr[ir])*(r - ir);
        return pv;
    }


    /**
     * Copies the non-NaN entries in order. count must equal their number: more entries would
     * overrun the array, and fewer would leave zeros at its end that sorting would mix in.
     */
    public static double[] b(ValueVector vArr, int count) throws EvaluationException
    {
        int k = 0;
        double[] result = new double[count];
        int len = vArr.getLength();
        for (int i=0; i!=len; i++)
        {
            double d = vArr.getDouble(i);
            if (Double.isNaN(d))
            {
                continue;
            }
            result[k] = d;
            k++;
        }
        return result;
    }

    public static double e(ValueVector arr) throws EvaluationException
    {
        // NaN entries never win a comparison, so they are ignored. An empty array leaves positive
        // infinity, which the caller turns into j.DIV_ZERO.
        double v = Double.POSITIVE_INFINITY;
        int len = arr.getLength();
        for (int i=0; i!=len; i++)
        {
            double ve = arr.getDouble(i);
            if (ve < v) {
                v = ve;
            }
        }
        return v;
    }

    /**
     * Maximum, mirroring e: the comparison skips NaN entries, and an empty array yields negative
     * infinity.
     */
    public static double d(ValueVector arr) throws EvaluationException
    {
        double v = Double.NEGATIVE_INFINITY;
        int len = arr.getLength();
        for (int i=0; i!=len; i++)
        {
            double ve = arr.getDouble(i);
            if (ve > v) {
                v = ve;
            }
        }
        return v;
    }

    @Override
    public k a(k[] args, int srcCol, short srcRow)
    {
        try
        {
            // Fewer than two arguments give j.NA, more give j.VALUE_INVALID.
            if(args.length<2)
            {
                return j.NA;
            }
            if (args.length>2)
            {
                return j.VALUE_INVALID;
            }
            ValueVector vArr1 = OperandResolver.a(args[0], true, true, false, false, 0.0);
            double v1 = OperandResolver.toDouble(args[1], srcCol, srcRow);
            double d = b(vArr1, v1);

            if (Double.isInfinite(d)) {
                return j.DIV_ZERO;
            } else if (Double.isNaN(d)) {
                return j.DIV_ZERO;
            } else {
                return new x(d);
            }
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
