package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class StDevPA implements Function {
    public static double a(k[] vals, double avg) throws EvaluationException {
        // Math.sqrt gives NaN for a negative VarPA.b result, which a() reports as NUM_ERROR.
        return Math.sqrt(VarPA.b(vals, avg));
    }

    public k a(k[] args, int srcRow, short srcCol) {
        k result;
        try {
            if (args.length < 1) {
                // Function Require at Least One Argument
                result = j.NA;
            }
            else if (args.length > 255) {
                // Function Takes No More Than 255 Arguments
                result = j.VALUE_INVALID;
            }
            else {
                // Takes the mean from VarA.i and the deviations from VarPA.b.
                double v = a(args, VarA.i(args));
    
                // Infinity maps to DIV_ZERO and NaN to NUM_ERROR; any other value is wrapped as the result.
                result = Double.isInfinite(v) ? j.DIV_ZERO : ((Double.isNaN(v) ? j.NUM_ERROR : new x(v)));
            }
        } catch (EvaluationException e) {
            result = e.bhm();
        } catch (OutOfMemoryError e) {
            result = ak.eBS;
        } catch (StackOverflowError e) {
            result = ak.eBS;
        } catch (Throwable e) {
            result = j.VALUE_INVALID;
        }
        
        return result;
    }
}
