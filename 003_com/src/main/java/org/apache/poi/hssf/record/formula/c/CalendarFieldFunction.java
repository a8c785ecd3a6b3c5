/*
 * Turns one argument into a date serial, truncates it to a whole day and reads one calendar field
 * from it, through three shared instances for year, month and day of month. A serial of zero is
 * answered from fixed values without any date conversion, and a negative serial gives DIV_ZERO.
 */
package org.apache.poi.hssf.record.formula.c;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;

/**
 * Excel functions YEAR, MONTH and DAY
 */
public final class CalendarFieldFunction implements Function {

    public static final Function YEAR = new CalendarFieldFunction(Calendar.YEAR,         false);
    /**
     * Only this instance sets addOne, so a January date yields 1 rather than the raw Calendar
     * value.
     */
    public static final Function MONTH = new CalendarFieldFunction(Calendar.MONTH,        true);
    public static final Function DAY = new CalendarFieldFunction(Calendar.DAY_OF_MONTH, false);

    private final int calendarField;
    private final boolean addOne;

    private CalendarFieldFunction(int field, boolean addOne) {
    	this.calendarField = field;
    	this.addOne = addOne;
    }

    /**
     * A serial value of 0 is taken as day 0 of January 1900.
     */
    private int getCalField(long lval) {
        int dval = 0;
        if (lval == 0) {
            switch(calendarField) {
                case Calendar.MONTH:
                    dval = 1;
                    break;
                case Calendar.YEAR:
                    dval = 1900;
                    break;
                // DAY uses DAY_OF_MONTH, which has the same value as Calendar.DATE, so it lands
                // here and keeps 0. The three shared instances never reach the default case.
                case Calendar.DATE:
                    break;
                default:
                    throw new IllegalStateException("bad date field " + calendarField);
            }
        } else {
            Date d = HSSFDateUtil.a(lval, false);
            Calendar c = new GregorianCalendar();
            // A null date from the conversion falls back to the current time. The calendar uses
            // the default time zone.
            c.setTime(d == null ? new Date() : d);
            dval = c.get(calendarField);
            // Calendar month start counting from 0
            if (addOne) {
                dval++;
            }
        }
        return dval;
    }

    @Override
    public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args, int srcCellRow, short srcCellCol) {
        if (args.length != 1) {
            return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
        }

        double nd;
        try {
            nd = OperandResolver.toDateSerial(args[0], srcCellRow, srcCellCol);
        } catch (EvaluationException e) {
            return e.bhm();
        }

        // The cast truncates toward zero, so 3.7 gives day 3 and -0.5 gives 0, which takes the
        // zero branch instead of DIV_ZERO.
        long lval = (long) nd;

        org.apache.poi.hssf.record.formula.eval.k ve;
        // Negative serials give DIV_ZERO.
        if (lval < 0) {
            ve = org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
        } else {
            ve = new org.apache.poi.hssf.record.formula.eval.x(getCalField(lval));
        }
        return ve;
    }
}
