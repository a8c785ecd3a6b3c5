/*
 * Computes a sample variance over 1 to 255 operands in two passes over the same arguments. i finds
 * the mean with the five-argument a, and b hands that mean to the seven-argument a, which sums
 * squared deviations. Both passes wrap each operand through OperandResolver's vector factory,
 * passing 0 as its default, and skip NaN elements. Because both passes use the same flags, the two
 * passes count the same set of elements. The ValueVector forms b and n run the same loops over a
 * single vector. VarA reuses these static loops with different flags.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

public class Var implements Function {
    
    /**
     * Worked example: the values 2, 4 and 6 with mean 4 give squared deviations 4 + 0 + 4 = 8. A
     * sample divides by 3 - 1 = 2 for 4.0, and a population divides by 3 for about 2.667.
     */
    public static double a(
            org.apache.poi.hssf.record.formula.eval.k[] values, double mean,
            boolean isSample, boolean boolInMix,
            boolean parseText, boolean boolAsNumber, boolean textAsZero)
            throws EvaluationException
    {
        double sumSqDev = 0;
        int count = 0;
        for (int i=0; i != values.length; i++) {
            // A top-level s.eBL operand becomes a SingleValueVector holding 0 and is therefore counted.
            ValueVector va = OperandResolver.a(values[i], boolInMix, parseText, boolAsNumber, textAsZero, 0);
            int ix = 0;
            for (int len=va.getLength(); ix != len; ix++) {
                double d = va.getDouble(ix);
                if (!Double.isNaN(d)) {
                    sumSqDev += (d - mean) * (d - mean);
                    count++;
                }
            }
        }
        int dof = isSample ? -1 : 0; // population or sample
        count += dof;
        // A sample of one value leaves count at 0, and a population with no counted value also
        // stays at 0. Either way NaN is returned instead of dividing, and the caller maps it to
        // NUM_ERROR.
        if (count < 1) {
            return Double.NaN;
        }
        else {
            return sumSqDev / count;
        }
    }

    public static double a(
            org.apache.poi.hssf.record.formula.eval.k[] values, 
            boolean boolInMix, boolean parseText,
            boolean boolAsNumber, boolean textAsZero)
            throws EvaluationException
    {
        double sum = 0;
        int count = 0;
        for (int i=0; i != values.length; i++) {
            ValueVector va = OperandResolver.a(values[i], boolInMix, parseText, boolAsNumber, textAsZero, 0);
            int ix = 0;
            for (int len=va.getLength(); ix != len; ix++) {
                double d = va.getDouble(ix);
                if (!Double.isNaN(d)) {
                    sum += d;
                    count++;
                }
            }
        }
        // There is no guard on count. With no counted element the result is 0.0 / 0, which is NaN,
        // and the caller reports NUM_ERROR.
        return sum / count;
    }

    public static double b(ValueVector va, double mean, boolean forceCalcSampleVariance) throws EvaluationException {
        double sumSqDev = 0;
        int count = 0;
        int ix = 0;
        for (int len=va.getLength(); ix != len; ix++) {
            double d = va.getDouble(ix);
            if (!Double.isNaN(d)) {
                sumSqDev += (d - mean) * (d - mean);
                count++;
            }
        }
        // -0 is the int 0, so the population branch divides by the full count.
        int dof = forceCalcSampleVariance ? -1 : -0; // population or sample
        count += dof;
        if (count < 1) {
            return Double.NaN;
        }
        else {
            return sumSqDev / count;
        }
    }

    public static double b(org.apache.poi.hssf.record.formula.eval.k[] values, double mean) throws EvaluationException {
        // Var's flags: booleans and numeric text are taken only as top-level operands. Inside an
        // ArrayValueVector, boolAsNumber and textAsZero are false, so such elements give NaN and
        // are skipped.
        return a(values, mean, true, true, true, false, false);
    }

    public static double i(org.apache.poi.hssf.record.formula.eval.k[] values) throws EvaluationException {
        return a(values, true, true, false, false);
    }
    
    public static double n(ValueVector va) throws EvaluationException {
        double sum = 0;
        int count = 0;
        int ix = 0;
        for (int len=va.getLength(); ix != len; ix++) {
            double d = va.getDouble(ix);
            if (!Double.isNaN(d)) {
                sum += d;
                count++;
            }
        }
        // As in the array form, an empty or all-NaN vector gives 0.0 / 0, which is NaN.
        return sum / count;
    }
    
    /**
     * Accepts 1 to 255 arguments. The mean must come first because the variance pass measures
     * deviations from it. At either stage an infinite result maps to DIV_ZERO and NaN maps to NUM_ERROR.
     */
    @Override
    public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args, int srcRow, short srcCol) {
        org.apache.poi.hssf.record.formula.eval.k result;

        try {
            if (args.length < 1) {
                result = org.apache.poi.hssf.record.formula.eval.j.NA;
            } else 
            if (args.length > 255) {
                result = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
            } else {
                // Do the average.
                double mean = i(args);
                if (Double.isInfinite(mean)) {
                    result = org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
                } else if (Double.isNaN(mean)) {
                    result = org.apache.poi.hssf.record.formula.eval.j.NUM_ERROR;
                } else {
                    // Do the variance.
                    double variance = b(args, mean);
                    if (Double.isInfinite(variance)) {
                        result = org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
                    } else if (Double.isNaN(variance)) {
                        result = org.apache.poi.hssf.record.formula.eval.j.NUM_ERROR;
                    } else {
                        result = new org.apache.poi.hssf.record.formula.eval.x(variance);
                    }
                }
            }
        }
        catch (EvaluationException e) {
            // The exception's bhm() becomes the result, so a j element met in any operand, or text
            // that fails to parse, ends the whole call.
            result = e.bhm();
        }
        catch (OutOfMemoryError e) {
            result = org.apache.poi.hssf.record.formula.eval.ak.eBS;
        }
        catch (StackOverflowError e) {
            result = org.apache.poi.hssf.record.formula.eval.ak.eBS;
        }
        catch (Throwable e) {
            result = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
        } 
            
        return result;
    }
}
