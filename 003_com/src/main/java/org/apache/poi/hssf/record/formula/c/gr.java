/*
 * Standardizes a value by returning (v - m) / sd for exactly three numeric arguments. Before
 * dividing, it rejects a zero or negative sd with DIV_ZERO.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class gr implements Function {
    /**
     * For v = 7, m = 5 and sd = 2 this gives (7 - 5) / 2 = 1; a v below m gives a negative result.
     */
    public static double h(double v, double m, double sd) {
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
                // If a conversion throws EvaluationException, the first catch returns that
                // exception's bhm() value instead of a number.
                double v = OperandResolver.toDouble(args[0], srcRow, srcCol);
                double m = OperandResolver.toDouble(args[1], srcRow, srcCol);
                double sd = OperandResolver.toDouble(args[2], srcRow, srcCol);
        
                // Unlike gp, both zero and negative sd give DIV_ZERO, so the division below never uses
                // zero.
                if (sd <= 0) {
                    // Standard Deviation Cannot Be A Non-Positive Value
                    result = j.DIV_ZERO;
                }
                else {
                    double n = gr.h(v, m, sd);
        
                    // The quotient is wrapped as is, with no mapping of infinite or NaN results to
                    // error values as gp does.
                    result = new x(n);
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
