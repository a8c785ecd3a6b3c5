package org.apache.poi.hssf.usermodel;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Converts between Java dates and Excel date serials. A serial counts days from 1900-01-01 (day
 * 1), or from 1904-01-01 (day 0) in the 1904 date system; the fraction is the time of day. Excel
 * counts 1900-02-29 as a day, so serials from 61 on are one more than the days elapsed.
 */
public final class HSSFDateUtil {

    private static final long DAY_MILLISECONDS = 24L * 60 * 60 * 1000;

    /** Text date forms mX accepts, tried in this order. */
    private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd", "M/d/yyyy HH:mm:ss", "M/d/yyyy HH:mm",
            "M/d/yyyy", "d-MMM-yyyy", "d MMM yyyy", "MMM d, yyyy", "d.M.yyyy", "HH:mm:ss", "HH:mm" };

    private HSSFDateUtil() {
    }

    /**
     * @return the 1900-system serial of the date, e.g. 39448.0 for 2008-01-01 00:00, or -1 for a
     *         date before 1900
     */
    /** Whether the cell holds a number that its format shows as a date. */
    public static boolean g(f cell) {
        return HSSFDataFormatter.a(cell, null);
    }

    public static double c(Date date) {
        return a(date, false);
    }

    /**
     * @return the serial of the date in the 1900 or 1904 date system, or -1 when the date lies
     *         before the system's start
     */
    public static double a(Date date, boolean use1904windowing) {
        Calendar calStart = new GregorianCalendar();
        calStart.setTime(date);
        int year = calStart.get(Calendar.YEAR);
        if ((!use1904windowing && year < 1900) || (use1904windowing && year < 1904)) {
            return -1;
        }
        double fraction = (((calStart.get(Calendar.HOUR_OF_DAY) * 60 + calStart.get(Calendar.MINUTE)) * 60
                + calStart.get(Calendar.SECOND)) * 1000 + calStart.get(Calendar.MILLISECOND)) / (double) DAY_MILLISECONDS;
        Calendar calEpoch = new GregorianCalendar(use1904windowing ? 1904 : 1900, Calendar.JANUARY, 1);
        calEpoch.set(Calendar.HOUR_OF_DAY, 12);
        calStart.set(Calendar.HOUR_OF_DAY, 12);
        calStart.set(Calendar.MINUTE, 0);
        calStart.set(Calendar.SECOND, 0);
        calStart.set(Calendar.MILLISECOND, 0);
        long days = Math.round((calStart.getTimeInMillis() - calEpoch.getTimeInMillis()) / (double) DAY_MILLISECONDS);
        double value = days + fraction;
        if (!use1904windowing) {
            value += 1;
            // the serials from 1900-03-01 on count the missing 1900-02-29
            if (value >= 60) {
                value += 1;
            }
        }
        return value;
    }

    /**
     * @return the date of a serial, or null when the serial is no valid date
     */
    public static Date a(double date, boolean use1904windowing) {
        if (!isValidExcelDate(date)) {
            return null;
        }
        int wholeDays = (int) Math.floor(date);
        int millisecondsInDay = (int) Math.round((date - wholeDays) * DAY_MILLISECONDS);
        Calendar calendar = new GregorianCalendar();
        int startYear = 1900;
        int dayAdjust = -1;
        if (use1904windowing) {
            startYear = 1904;
            dayAdjust = 1;
        } else if (wholeDays < 61) {
            dayAdjust = 0;
        }
        calendar.clear();
        calendar.set(startYear, Calendar.JANUARY, wholeDays + dayAdjust, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, millisecondsInDay);
        return calendar.getTime();
    }

    private static boolean isValidExcelDate(double value) {
        return value > -Double.MIN_VALUE && !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Reads a date written as text, e.g. "2008-01-31", "1/31/2008" or "31-Jan-2008", in the forms
     * of DATE_PATTERNS or the default locale's date format.
     *
     * @return the 1900-system serial of the date
     * @throws IllegalArgumentException when the text is no date
     */
    public static double mX(String text) {
        if (text == null) {
            throw new IllegalArgumentException("no date text");
        }
        String s = text.trim();
        for (String pattern : DATE_PATTERNS) {
            Date d = parse(s, new SimpleDateFormat(pattern, Locale.US));
            if (d != null) {
                if (pattern.startsWith("HH")) {
                    // a time alone is the fraction of a day
                    Calendar c = new GregorianCalendar();
                    c.setTime(d);
                    return ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND))
                            / (double) (24 * 60 * 60);
                }
                return c(d);
            }
        }
        Date d = parse(s, java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT));
        if (d == null) {
            d = parse(s, java.text.DateFormat.getDateInstance());
        }
        if (d == null) {
            throw new IllegalArgumentException("not a date: " + text);
        }
        return c(d);
    }

    private static Date parse(String s, java.text.DateFormat format) {
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = format.parse(s, pos);
        if (d == null || pos.getIndex() != s.length()) {
            return null;
        }
        return d;
    }
}
