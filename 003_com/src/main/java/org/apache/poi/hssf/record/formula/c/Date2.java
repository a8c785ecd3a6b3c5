package org.apache.poi.hssf.record.formula.c;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;

/**
 * DATE() function.
 */
public final class Date2 extends NumericFunction.MultiArg {

	public static final Function INSTANCE = new Date2();

	private Date2() {
		super(3, 3);
	}

	/**
	 * Years below 1900 are taken as offsets from 1900; a negative year
	 * becomes -1.
	 */
	private static int normalizeYear(double year) {
		// The cast truncates toward zero: 99.9 gives 99, which becomes 1999, and -0.5 gives 0,
		// which becomes 1900.
		int nYear = (int) year;

		if (nYear < 0) {
			nYear = -1;
		} else if (nYear < 1900) {
			nYear += 1900;
		}
		return nYear;
	}

	@Override
	protected double evaluate(double[] d) throws EvaluationException {
		int nYear = normalizeYear(d[0]);
		int iMonth = (int) d[1] - 1;	/* java month starts with 0 */
		int iDayOfMonth = (int) d[2];

		// A day of 0 is allowed. The lenient GregorianCalendar rolls it to the last day of the
		// previous month.
		if (nYear < 0 || iMonth < 0 || iDayOfMonth < 0)
		{
			throw new EvaluationException(org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID);
		}

		// 29 Feb 1900 is serial day 60
		if (nYear == 1900 && iMonth == 1 && iDayOfMonth == 29) {
			return (double) 60;
		}

		// For example, 30 Feb 1900 becomes day 29, which the calendar rolls to 1 Mar.
		if (nYear == 1900) {
			// days past 29 Feb 1900 are shifted back by one
			if ((iMonth == 0 && iDayOfMonth >= 60) || (iMonth == 1 && iDayOfMonth >= 30)) {
				iDayOfMonth -= 1;
			}
		}

		Calendar c = new GregorianCalendar();
		c.set(nYear, iMonth, iDayOfMonth, 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);

		return HSSFDateUtil.a(c.getTime(), false);
	}
}
