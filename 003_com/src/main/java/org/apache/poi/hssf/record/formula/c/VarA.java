/*
 * Computes a sample variance like Var, with the same two passes, by delegating to Var's static
 * loops. The difference is that every coercion flag is true. Inside an ArrayValueVector the two f
 * constants therefore count as their bhi() and ai text counts as 0, where Var would skip both.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

public class VarA implements Function {
    
    public static double b(org.apache.poi.hssf.record.formula.eval.k[] values, double mean) throws EvaluationException {
        // Example for an array holding 2, 4 and some text: the text reads as 0, so the mean is 2.
        // The squared deviations are 0 + 4 + 4 = 8, and the sample variance is 8 / 2 = 4.0. Var
        // skips the text and gets mean 3 and variance 2 / 1 = 2.0.
        return Var.a(values, mean, true, true, true, true, true);
    }

    public static double i(org.apache.poi.hssf.record.formula.eval.k[] values) throws EvaluationException {
        return Var.a(values, true, true, true, true);
    }
    
    /**
     * Same argument limits, error mapping and mean-then-variance order as Var; only the coercion
     * flags differ.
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
