/*
 * Evaluates a one-argument date function by resolving the argument with OperandResolver.toText,
 * passing that text to HSSFDateUtil.mX and wrapping the double it returns in an x. With no
 * argument the result is j.NA, and with more than one it is j.VALUE_INVALID. An
 * EvaluationException gives its own bhm() value, and OutOfMemoryError and StackOverflowError give
 * ak.eBS.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;

public class DateValue implements Function {
	
    @Override
    public k a(k[] arguments, int srcRow, short srcCol) {
        k result;
        try {
            if(arguments.length < 1)
                result = j.NA;
            else if (arguments.length > 1)
                result = j.VALUE_INVALID;
            else {
				// Any throwable from the conversion other than EvaluationException,
				// OutOfMemoryError and StackOverflowError ends as j.VALUE_INVALID.
				double dateValue = HSSFDateUtil.mX(OperandResolver.toText(arguments[0], srcRow, srcCol));
                result = new x(dateValue);
            }
        } catch (EvaluationException e) {
            result = e.bhm();
        } catch(OutOfMemoryError e){
            result = ak.eBS;  
        } catch(StackOverflowError e2) {
            result = ak.eBS;  
        } catch(Throwable e1) {
            result = j.VALUE_INVALID;
        }

        return result;
    }    
}
