/*
 * Truncates a number toward zero at a given count of decimal digits, using zero digits when the
 * second argument is absent.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class Trunc implements Function {

  /**
   * Scales by 10^i, drops the fraction toward zero (ceil for negatives, floor otherwise) and
   * scales back. E.g. -2.567 with i=2 gives ceil(-256.7)/100 = -2.56, and 1234.5 with i=-2 gives
   * floor(12.345)/0.01 = 1200.
   */
  public static double trunc(double x, int i) {
    double z = Math.pow(10d, i);
    return (x * z < 0 ? Math.ceil(x * z) : Math.floor(x * z)) / z;
  }

  @Override
  public k a(k[] args, int srcCellRow, short srcCellCol) {
    k result = j.VALUE_INVALID;

    try {
      int i = 0;
      switch (args.length) {
        case 1:
          break;
        case 2:
          i = OperandResolver.b(args[1], srcCellRow, srcCellCol, 0);
          break;
        case 0:
          return j.NA;
        default:
          return j.VALUE_INVALID;
      }

      double x = OperandResolver.toDouble(args[0], srcCellRow, srcCellCol);
      double r = trunc(x, i);

      // Infinite and NaN results are both reported as j.DIV_ZERO.
      if (Double.isInfinite(r)) {
        result = j.DIV_ZERO;
      } else if (Double.isNaN(r)) {
        result = j.DIV_ZERO;
      } else {
        result = new org.apache.poi.hssf.record.formula.eval.x(r);
      }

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
