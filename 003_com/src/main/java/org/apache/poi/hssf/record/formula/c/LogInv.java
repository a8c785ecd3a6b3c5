package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * Computes exp(NormSInv.inverse(p) * c + b) for a probability p between 0 and 1 and a positive c.
 */
public class LogInv implements Function {

    public static double inverse(double a, double b, double c) {
        // Example: if NormSInv.inverse(a) is 0, with b = 1 and c = 2 the result is e, about 2.718.
        return Math.exp(NormSInv.inverse(a) * c + b);
    }

    @Override
    public k a(k[] operands, int srcRow, short srcCol) {
        k result;
        try {
            // Exactly three operands are needed. Fewer gives j.NA, and more returns j.VALUE_INVALID.
            if (operands.length < 3)
                result = j.NA;
            else if (operands.length > 3)
                return j.VALUE_INVALID;
            else {
                double a = OperandResolver.toDouble(operands[0], srcRow, srcCol);
                // An a outside [0, 1] returns j.DIV_ZERO before b and c are evaluated.
                if (a < 0.0)
                	return j.DIV_ZERO;
                if (a > 1.0)
                	return j.DIV_ZERO;
                double b = OperandResolver.toDouble(operands[1], srcRow, srcCol);
                double c = OperandResolver.toDouble(operands[2], srcRow, srcCol);
                
                // c must be strictly positive. Zero or negative returns j.DIV_ZERO.
                if (c <= 0)
                	return j.DIV_ZERO;
                
                double r = inverse(a, b, c);
                // Both infinite and NaN results map to j.DIV_ZERO here, whereas dr maps NaN to j.NUM_ERROR.
                result = Double.isInfinite(r) ? j.DIV_ZERO
                        : Double.isNaN(r) ? j.DIV_ZERO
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
