/*
 * Packs the current local time into a single int using the bit layout noted below, at minute
 * precision.
 */
package com.fenlerel.office.word.convert.doc.model;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DosTimestamp
{
  public static int getDosDateTime()
  {
    Calendar calendar = new GregorianCalendar();

    // Calendar months and weekdays are shifted so that January is 1 and Sunday is 0, and years
    // count from 1900; for example, 14:30 gives 30 | 14 << 6 = 926 in the low 11 bits.
    int year = calendar.get(1) - 1900;
    int month = calendar.get(2) + 1;
    int day = calendar.get(5);
    int hours = calendar.get(11);
    int minutes = calendar.get(12);
    int dayOfWeek = calendar.get(7);

    // bits: minutes 0-5, hours 6-10, day 11-15, month 16-19, year 20-28, weekday 29-31
    int result = minutes | hours << 6 | day << 11 | month << 16 | year << 20 | (dayOfWeek - 1) << 29;

    return result;
  }
}
