package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

/**
 * Implementation for the Excel function DATEDIF<br>
 *
 * <p>
 * Syntax: <br> DATEDIF ( start_date, end_date, unit)<br>
 * <code>unit</code> is one of:<br>
 * <ul>
 * <li>"Y" The number of whole years between start_date and end_date.</li>
 * <li>"M" The number of whole months between start_date and end_date.</li>
 * <li>"D" The number of days between start_date and end_date.</li>
 * <li>"MD" The difference between the days of start_date and end_date. The months and years of the dates are ignored.</li>
 * <li>"YM" The difference between the months of start_date and end_date. The days and years of the dates are ignored.</li>
 * <li>"YD" The difference between the days of start_date and end_date. The years of the dates are ignored.</li>
 * </ul>
 */
public class Datedif implements Function {

  public static double dateDif(double start, double end, String unit) {

    double result = Double.NaN;

    // A start after the end, or an unknown unit, returns NaN. The caller reports NaN as DIV_ZERO.
    if (start > end) {
      return result;
    }

    // Units are matched case-insensitively.
    String unitLower = unit.toLowerCase();
    //pre-shortcut, ignores the time portion -> no processing needed
    if(unitLower.equals("d")) {
      // The cast truncates, so 10.9 days counts as 10.
      long days = (long)(end - start);
      return days;
    }
    bp sdExcel = new bp(start);
    bp edExcel = new bp(end);
    if(unitLower.equals("m")) {
        // The decrement keeps "m" and "y" to whole units: a final step that is not complete is not
        // counted.
        long months = (edExcel.getMonth() - sdExcel.getMonth()) + (edExcel.bhG() - sdExcel.bhG())*12L;
        if (sdExcel.bhF() > edExcel.bhF()) {
          months -= 1;
        }

        return months;
    }

    if(unitLower.equals("y")) {
        long years = edExcel.bhG() - sdExcel.bhG();
        if (sdExcel.bhJ() > edExcel.bhJ()) {
          years -= 1;
        }

        return years;
    }

    if(unitLower.equals("md")) {
        // A negative difference is wrapped by adding edExcel.bhH(). For "yd", sdExcel.bhI() is
        // added instead.
        int days = edExcel.bhF() - sdExcel.bhF();
        if(days < 0)
        days += edExcel.bhH();
       return days;
    }

    if(unitLower.equals("yd")) {
      int days = edExcel.bhJ() - sdExcel.bhJ();
      if(days < 0)
        days += sdExcel.bhI();
      return days;
    }

    if (unitLower.equals("ym")) {
      // The month difference wraps into 0..11, then loses one when the start's bhF exceeds the
      // end's.
      int months = edExcel.getMonth() - sdExcel.getMonth();
      if(months < 0)
        months += 12;

      if(sdExcel.bhF() > edExcel.bhF())
        months -= 1;

      return months;
    }

    return result;
  }

  @Override
  public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args,
      int srcRowIndex, short srcColumnIndex) {

    try {
      if(args.length < 3) {
        return org.apache.poi.hssf.record.formula.eval.j.NA;
      }

      if (args.length > 3) {
        return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
      }

      // Negative date serials are rejected before dateDif is called.
      double temp1 = OperandResolver.toDateSerial(args[0], srcRowIndex, srcColumnIndex);
      if(temp1 < 0) {
        return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
      }

      double temp2 = OperandResolver.toDateSerial(args[1], srcRowIndex, srcColumnIndex);
      if(temp2 < 0) {
        return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
      }

      String temp3 = OperandResolver.toText(args[2], srcRowIndex, srcColumnIndex);
      double result = dateDif(temp1, temp2, temp3);

      if(Double.isNaN(result)) {
        return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
      }
      return new org.apache.poi.hssf.record.formula.eval.x(result);

    } catch (EvaluationException e) {
      return e.bhm();
    } catch (StackOverflowError | OutOfMemoryError e) {
      return org.apache.poi.hssf.record.formula.eval.ak.eBS;
    } catch (Throwable e) {
      return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
    }
  }
}
