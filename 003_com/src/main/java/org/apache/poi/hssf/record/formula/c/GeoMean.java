package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class GeoMean
  implements Function
{
  // Geometric mean of the numbers; NaN if any of them is not positive
  public static double geometricMean(k[] operands)
    throws EvaluationException
  {
    double result = 1.0D;
    int count = 0;
    for (int i = 0; i != operands.length; i++) {
      ValueVector va = OperandResolver.a(
        operands[i], true, true, false, false, 0.0D);

      int length = va.getLength();
      for (int n = 0; n != length; n++) {
        double value = va.getDouble(n);
        // NaN entries are skipped rather than counted.
        if (!Double.isNaN(value)) {
          // Any non-positive number ends the search with NaN, which the caller reports as j.DIV_ZERO.
          if (value <= 0.0D) {
            return (0.0D / 0.0D);
          }
          count++;
          result *= value;
        }
      }
    }
    // Product first, then the count-th root: 2 and 8 give √16 = 4. With no numbers the exponent is
    // infinite and pow(1, ∞) is NaN; a very large product overflows to infinity, which is also
    // reported as j.DIV_ZERO.
    return Math.pow(result, 1.0D / count);
  }

  @Override
  public k a(k[] args, int srcCellRow, short srcCellCol)
  {
    try {
      if (args.length < 1) {
        return j.NA;
      }if (args.length > 255) {
        return j.VALUE_INVALID;
      }
      double result = geometricMean(args);
      if (Double.isInfinite(result)) {
        return j.DIV_ZERO;
      }
      if (Double.isNaN(result)) {
        return j.DIV_ZERO;
      }
      return new x(result);
    } catch (EvaluationException ex) {
      return ex.bhm();
    } catch (OutOfMemoryError|StackOverflowError ex) {
      return ak.eBS;
    }
    catch (Throwable ex) {
    }
    return j.VALUE_INVALID;
  }
}
