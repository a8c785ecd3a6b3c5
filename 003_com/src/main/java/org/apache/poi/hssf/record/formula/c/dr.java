package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class dr implements Function {

    /**
     * Example: a=2, b=1, c=4, d=8 gives -2 * (8 - (8/4) * 1) = -12.
     */
    public static double b(double a, double b, double c, double d) {
        double r = 0.0;
        // A zero c would divide by zero. The NaN returned here becomes j.NUM_ERROR in a().
        if (c == 0.0) r = Double.NaN;
        else if (c == b) r = 0.0;
        else r = -a * (d - (d / c) * b);
        return r;

    }

    @Override
    public k a(k[] operands, int srcRow, short srcCol) {
        k result;
        try {
            // Fewer than four operands gives j.NA, and more than four returns j.VALUE_INVALID at once.
            if (operands.length < 4)
                result = j.NA;
            else if (operands.length > 4)
                return j.VALUE_INVALID;
            else {
                double a = OperandResolver.toDouble(operands[0], srcRow, srcCol);
                double b = OperandResolver.toDouble(operands[1], srcRow, srcCol);
                double c = OperandResolver.toDouble(operands[2], srcRow, srcCol);
                double d = OperandResolver.toDouble(operands[3], srcRow, srcCol);
                double r = b(a, b, c, d);
                // An infinite result maps to j.DIV_ZERO and NaN maps to j.NUM_ERROR.
                result = Double.isInfinite(r) ? j.DIV_ZERO
                        : Double.isNaN(r) ? j.NUM_ERROR
                        : new x(r);
            }
        } catch (EvaluationException publicException) {
            result = publicException.bhm();
        }
        catch(OutOfMemoryError|StackOverflowError e){
            // memory errors are returned to the spreadsheet as an error value
            result = ak.eBS;
        }
        catch(Throwable e){
            // any other failure becomes an error value
            result = j.VALUE_INVALID;
        }
        
        return result;
    }

}
