/*
 * Turns year, month and day numbers into a date serial number through a lenient GregorianCalendar
 * and HSSFDateUtil.a. It handles February 29, 1900 specially, because the Gregorian calendar has
 * no such date.
 */
package org.apache.poi.hssf.record.formula.c;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;

public final class DateFunction extends ff.a {

	public static final cm INSTANCE = new DateFunction();

	private DateFunction() {
		super(3, 3);
	}

	@Override
	protected double b(double[] args) throws EvaluationException {
		int year = normalizeYear(args[0]);
		// Month arrives 1-based and Calendar wants it 0-based, so from here on a month of 1 means
		// February.
		int month = (int) args[1] - 1;
		int day = (int) args[2];

		if (year < 0 || month < 0 || day < 0) {
			throw new EvaluationException(j.ftc);
		}

		if (year == 1900 && month == 1 && day == 29) {
			return 60;
		}

		boolean dayAdj = false;
		if (year == 1900) {
			// Day values like these roll past the end of February 1900, so the day is shifted back
			// by one before Calendar rolls it over.
			if ((month == 0 && day >= 60) || (month == 1 && day >= 30)) {
				dayAdj = true;
			}
		}

		int adjDay = dayAdj ? day - 1 : day;

		Calendar c = new GregorianCalendar();
		c.set(year, month, adjDay, 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		return HSSFDateUtil.a(c.getTime(), false);
	}

	private static int normalizeYear(double retval) {
		// Years 0 to 1899 are offset by 1900, so 99 becomes 1999. A negative year becomes -1,
		// which b rejects with j.ftc.
		int y = (int) retval;

		if (y < 0) {
			y = -1;
		} else if (y < 1900) {
			y += 1900;
		}
		return y;
	}
}
