/*
 * Evaluates a three-argument time function. Hour, minute and second are resolved in that order,
 * and each is checked before the next is resolved. A value below zero or above Short.MAX_VALUE
 * gives j.DIV_ZERO. Valid values go to toDayFraction, and its result is wrapped in an x. Fewer
 * arguments give j.NA and more give j.VALUE_INVALID. Exceptions map to bhm(), ak.eBS or
 * j.VALUE_INVALID.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class Time implements Function {

	/**
	 * Capping at Short.MAX_VALUE keeps the seconds sum in toDayFraction within int range: 32767 * 3661 =
	 * 119,959,987.
	 */
	private static boolean isOutOfRange(int value) {
		return value < 0 || value > Short.MAX_VALUE; 
	}
	
    public static double toDayFraction(int hour, int minute, int second) {

    	// Taking the total seconds mod 86400 wraps times past one day. 12:00:00 gives 43200/86400
    	// = 0.5, and 25:00:00 gives 90000 % 86400 = 3600, which is about 0.0417.
    	return (((hour * 3600) + (minute * 60) + (second)) % 86400) / 86400.0;
    }

    @Override
    public k a(k[] arguments, int srcRow, short srcCol) {
        k result;
        try {
            if(arguments.length < 3)
                result = j.NA;
            else if (arguments.length > 3)
                result = j.VALUE_INVALID;
            else {
                int hour =  OperandResolver.toInt(arguments[0], srcRow, srcCol);
	            // Because the hour check comes first, a bad hour means the minute and second are
	            // never resolved.
	            if(isOutOfRange(hour))
	                result = j.DIV_ZERO;
	            else {
	                int minute = OperandResolver.toInt(arguments[1], srcRow, srcCol);
		            if(isOutOfRange(minute))
		                result = j.DIV_ZERO;
		            else {
	                    int seconds = OperandResolver.toInt(arguments[2], srcRow, srcCol);
			            if(isOutOfRange(seconds))
			                result = j.DIV_ZERO;
			            else {
			            	double frac = toDayFraction(hour, minute, seconds);
                            result = new x(frac);
			            }
		            }
	            }             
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
