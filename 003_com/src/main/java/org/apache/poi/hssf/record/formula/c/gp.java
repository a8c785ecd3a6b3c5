package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class gp implements Function {
    /**
     * Returns how many sd units v lies from m. Example: v=12, m=10, sd=4 gives 0.5.
     */
    public static double g(double v, double m, double sd) {
        return (v - m)/sd;
    }

    public k a(k[] args, int srcRow, short srcCol) {
        k result;
        try {
            if (args.length < 3) {
                // Function Requires Three Arguments
                result = j.NA;
            }
            else if (args.length > 3) {
                // Function Takes No More Than Three Arguments
                result = j.VALUE_INVALID;
            }
            else {
                double v = OperandResolver.toDouble(args[0], srcRow, srcCol);
                double m = OperandResolver.toDouble(args[1], srcRow, srcCol);
                double sd = OperandResolver.toDouble(args[2], srcRow, srcCol);
        
                // Only an sd of exactly zero is rejected, with NUM_ERROR. A negative sd is accepted and
                // flips the sign.
                if (sd == 0) {
                    // Standard Deviation Cannot Be Zero
                    result = j.NUM_ERROR;
                }
                else {
                    double n = gp.g(v, m, sd);
        
                    // Both infinite and NaN results give DIV_ZERO. Either can come from infinite inputs
                    // or overflow.
                    result = Double.isInfinite(n) ? j.DIV_ZERO : ((Double.isNaN(n) ? j.DIV_ZERO : new x(n)));
                }
            }
        }
        catch (EvaluationException e) {
            result = e.bhm();
        }
        catch (OutOfMemoryError e) {
            result = ak.eBS;
        }
        catch (StackOverflowError e) {
            result = ak.eBS;
        }
        catch (Throwable e) {
            result = j.VALUE_INVALID;
        }

        return result;
    }

}
