package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * Implementation of Excel function KURT
 */
public class Kurt implements Function {

    public static double kurtosis(k[] operands)
            throws EvaluationException {
        double m = Var.i(operands);
        double stdev = StDev.a(operands, m);
        int n = 0;
        double sumn = 0.0;
        for (int j = 0; j != operands.length; j++) {
            k opij = operands[j];
            ValueVector va = OperandResolver.a(opij, true, true, false, false, 0.0);
            
            int len = va.getLength();
            for (int i = 0; i != len; i++) {
                double x = va.getDouble(i);
                // NaN entries are skipped and are not counted in n.
                if (Double.isNaN(x)) continue;
                // If every counted value equals m, both numerator and stdev are zero. The
                // resulting NaN flows into the result, which a() reports as j.NUM_ERROR.
                double z = (x - m) / stdev;
                double z2=z*z;
	            sumn+=z2*z2;
                n++;
            }
        }
        // Fewer than four counted values gives NaN, because n-3 in the divisor would be zero or
        // negative. Example n=4: 20/6 * sumn - 27/2.
        return n < 4 ? Double.NaN : (double)((n + 1) * n) / ((n - 1) * (n - 2) * (n - 3)) *  sumn -
                (double)(3 * (n - 1) * (n - 1)) / ((n - 2) * (n - 3));
    }

    /**
     * Performs an kurtosis operation on the args
     */
    @Override
    public k a(k[] operands, int srcRow, short srcCol) {
        k result;
        try {
            // Between 1 and 255 operands are accepted.
            if (operands.length < 1)
                result = j.NA;
            else if (operands.length > 255)
                return j.VALUE_INVALID;
            else {
                double r = kurtosis(operands);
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
