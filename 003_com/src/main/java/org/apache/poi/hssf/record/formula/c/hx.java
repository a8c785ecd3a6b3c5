/*
 * Turns a number into text starting with a dollar sign, with a minus before it for negatives and
 * integer digits grouped by commas. Decimals are padded to the requested count, which defaults to
 * two. The entry point wraps the text in ah.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ah;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;

public class hx implements Function {

  public static void a(StringBuilder sb, char c, int count) {
    for (int i = 0; i != count; i++) {
      sb.append(c);
    }
  }

  /**
   * Formats the magnitude of d, prefixed with a minus sign when d is negative; the integer digits
   * are grouped by thousands.
   */
  public static String e(double d, int i) {
    String rds = cf.e(Math.abs(d), i);
    int n = rds.length();
    // The text for |d| is split at its first '.': idc marks where copying ends, n becomes the
    // count of integer digits and lpc the count of zeros still to pad.
    int tb = rds.indexOf('.');
    int idc;
    int lpc;
    if (tb == -1) {
      idc = n;
      lpc = 0;
    } else if (tb + i + 1 > n) {
      // fewer decimals than requested: the missing ones are padded with zeros
      lpc = tb + i + 1 - n;
      idc = n;
      n = tb;
    } else {
      idc = n;
      n = tb;
      lpc = 0;
    }
    StringBuilder sb = new StringBuilder(d < 0 ? "-$" : "$");
    if (n <= 3) {
      sb.append(rds);
      a(sb, '0', lpc);
      return sb.toString();
    }
    // group the integer digits by thousands
    int v = n % 3;
    if (v != 0) {
      sb.append(rds, 0, v);
      sb.append(',');
    }

    // v starts at n%3 and steps by 3, so it reaches n-3 exactly. E.g. with text 1234567.8 and i=2,
    // the output is "$", then "1,", then "234,", then "567.8" plus one padding zero, giving
    // $1,234,567.80.
    for (int ic = n - 3; v != ic; v += 3) {
      sb.append(rds, v, v + 3);
      sb.append(',');
    }
    sb.append(rds, v, idc);
    a(sb, '0', lpc);
    return sb.toString();
  }

  @Override
  public k a(k[] args, int srcCellRow, short srcCellCol) {
    k result = j.VALUE_INVALID;

    try {
      int itd = 2;
      switch (args.length) {
        case 1:
          break;
        case 2:
          // The decimal count is cast to int, so a fractional argument is cut toward zero.
          itd = (int) OperandResolver.a(args[1], srcCellRow, srcCellCol, 0d);
          break;
        case 0:
          return j.NA;
        default:
          return j.VALUE_INVALID;
      }

      double day = OperandResolver.toDouble(args[0], srcCellRow, srcCellCol);
      result = new ah(e(day, itd));

    } catch (EvaluationException evaluationException) {
      result = evaluationException.bhm();
    } catch (OutOfMemoryError oom) {
      result = ak.eBS;
    } catch (StackOverflowError soe) {
      result = ak.eBS;
    } catch (Throwable x) {
      result = j.VALUE_INVALID;
    }

    return result;
  }
}
