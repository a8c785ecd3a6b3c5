/*
 * Computes PERCENTRANK. percentRank finds where x falls among the values in a ValueVector,
 * interpolating between the nearest values below and above it. The function method checks the
 * argument count, reads the optional digit count and truncates the rank to that many decimals. A
 * NaN rank, meaning x lies outside the data, becomes j.NA, and an infinite rank becomes
 * j.DIV_ZERO.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * Implementation of Excel PercentRank () Function<p/>
 *
 */
public class PercentRank implements Function
{

    public static double percentRank(ValueVector arr, double x) throws EvaluationException
    {
        // less counts values below nl and range counts copies of nl; more counts values above nr
        // and upperRange counts copies of nr.
        int range = 0, less = 0, more = 0;
        int upperRange = 0;

        // nl ends as the largest value not above x and nr as the smallest value not below x; a
        // value equal to x is counted on both sides.
        double nl=Double.NEGATIVE_INFINITY;
        double nr=Double.POSITIVE_INFINITY;

        for (int i=0, len=arr.getLength(); i!=len; i++)
        {
            double d = arr.getDouble(i);
            if (d<=x){
                if (d<nl){
                    less++;
                } else if (d==nl){
                    range++;
                } else {
                    // A new, larger nl moves the copies of the old nl into less.
                    less+=range;
                    range=1;
                    nl=d;
                }
            }
            if (d>=x){
                if (d>nr){
                    more++;
                } else if (d==nr){
                    upperRange++;
                } else {
                    more+=upperRange;
                    upperRange=1;
                    nr=d;
                }
            }
        }

        // No value at or below x, or none at or above it, means x lies outside the data.
        if (Double.isInfinite(nl)){
            return Double.NaN;
        } else if (Double.isInfinite(nr)){
            return Double.NaN;
        } else if (nl == nr){
            // Here x is in the data, and its rank is the share of the other values that lie below
            // it, e.g. {1,2,4} with x = 2 gives 1/(1+1) = 0.5. When every value equals x, both
            // counts are zero and the division gives NaN, so a single value ranks 1 and repeated
            // values rank 0.
            double temp = (double) less/ (more + less);

            if(Double.isNaN(temp)){
                if(range==1){
                    return 1.0;
                }
                return 0.0;
            }
            return temp;
        }

        // Otherwise the result is interpolated between the ranks of nl and nr, e.g. {1,2,4} with x
        // = 3 gives lower 0.5, upper 1.0 and rank 0.5 + (1/2)*0.5 = 0.75.
        double lower = (double) less / (more + less + upperRange);
        double upper = (double) (less + range) / (more + less + range);

        double rank = lower + (x -nl) / (nr - nl) * (upper - lower);
        return rank;
    }

    @Override
    public k a(k[] args, int srcCol, short srcRow)
    {
        try
        {
            // Three significant digits by default. A value below 1 gives j.DIV_ZERO.
            int digits=3;
            // Fewer than two arguments give j.NA, and more than three give j.VALUE_INVALID.
            switch (args.length)
            {
                case 0 :
                case 1 :
                    return j.NA;
                case 2 :
                    break;
                case 3 :
                    digits=OperandResolver.b(args[2],srcCol,srcRow,3);
                    if(digits<1){
                        return j.DIV_ZERO;
                    }
                    break;
                default :
                    return j.VALUE_INVALID;
            }

            ValueVector vArr1 = OperandResolver.a(args[0], true, true, false, false, 0.0);
            double d = OperandResolver.toDouble(args[1], srcCol, srcRow);
            double rank = percentRank(vArr1, d);

            if(Double.isInfinite(rank)){
                return j.DIV_ZERO;
            } else if (Double.isNaN(rank)){
                return j.NA;
            }

		    // Truncates rather than rounds: with 3 digits, 0.6667 becomes floor(666.7)/1000 =
		    // 0.666.
		    long postFix=(long)Math.pow(10,digits);
		    rank=Math.floor(rank*postFix)/postFix;

            return new x(rank);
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
