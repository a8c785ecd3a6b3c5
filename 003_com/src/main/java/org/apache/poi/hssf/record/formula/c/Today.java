/*
 * Returns the current date at midnight in the default time zone, converted by HSSFDateUtil.c and
 * wrapped in an x.
 */
package org.apache.poi.hssf.record.formula.c;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;

public class Today implements Function {

    @Override
    public k a(k[] arguments, int srcRow, short srcCol) {
		k result;
		// Takes no arguments; any argument gives j.VALUE_INVALID.
		if(arguments.length > 0)
		    result = j.VALUE_INVALID;
		else {
		    Calendar calendar = new GregorianCalendar();
		    // This set call leaves milliseconds untouched, which is why the next line clears them
		    // separately. Both steps are needed so no time of day remains.
		    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		    calendar.set(Calendar.MILLISECOND, 0);
		    result = new x(HSSFDateUtil.c(calendar.getTime()));
		}
		
		return result;
    }

}
