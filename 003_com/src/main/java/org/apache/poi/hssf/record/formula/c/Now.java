/*
 * Returns the current time as the number produced by HSSFDateUtil.c, or VALUE_INVALID if any
 * argument is given.
 */
package org.apache.poi.hssf.record.formula.c;

import java.util.Date;

import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;

public final class Now implements Function {

	@Override
	public k a(k[] args, int srcRow, short srcCol) {
		k veResult;
		
		if (args.length > 0) {
			veResult = j.VALUE_INVALID;
		}
		else {
			// The clock is read on every call, so repeated evaluations give different results.
			Date d = new Date(System.currentTimeMillis());
			veResult = new x(HSSFDateUtil.c(d));			
		}
		return veResult;
	}
}
