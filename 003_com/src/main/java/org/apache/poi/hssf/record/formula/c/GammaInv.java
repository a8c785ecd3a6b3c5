/*
 * Inverse gamma distribution worksheet function: a checks three arguments and their ranges, then
 * inverse repeatedly calls GammaDist.cumulative inside a shrinking [min, max] window until the
 * step is below 1e-6. A NaN from inverse means no answer and becomes j.NA.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class GammaInv
  implements Function
{
  // Searches in [0, 100] for the x at which the cumulative gamma distribution reaches p
  public static double inverse(double p, double a, double b)
  {
    double min = 0.0D;
    double max = 100.0D;
    double diff = 1.0D;
    double next = 50.0D;
    int iter = 0;
    double x = 50.0D;
    // At most 33 trials; each sets max or min to the current x depending on whether its cumulative
    // value exceeds p.
    while (iter != 33) {
      iter++;
      double y = GammaDist.cumulative(x, a, b);
      // An infinite or NaN cumulative value ends the search with NaN.
      if (Double.isInfinite(y)) {
        return (0.0D / 0.0D);
      }
      if (Double.isNaN(y)) {
        return (0.0D / 0.0D);
      }
      if (y > p) {
        max = x;
      } else {
        min = x;
      }
      if (y != 0.0D) {
        diff = 1.0D - p / y;
        next = x - diff;
      }
      if ((y == 0.0D) || (min < next) || (next < max)) {
        next = (min + max) * 0.5D;
        diff = next - x;
      }
      if (!(Math.abs(diff) >= 1.E-006D)) {
        // An answer at the top of the window is treated as not found, since the true x could lie
        // past 100.
        if (next > 99.999999D)
          return (0.0D / 0.0D);
        // Rounds to five decimals: 2.3456789 gives round(234567.89) = 234568, times 1e-5 =
        // 2.34568.
        return Math.round(next / 1.E-006D * 0.1D) * 1.E-006D * 10.0D;
      }
      x = next;
    }

    return (0.0D / 0.0D);
  }

  @Override
  public k a(k[] args, int srcCellRow, short srcCellCol)
  {
    try
    {
      if (args.length < 3) {
        return j.NA;
      }if (args.length > 3) {
        return j.VALUE_INVALID;
      }
      double x = OperandResolver.toDouble(args[0], srcCellRow, srcCellCol);
      // p must lie in [0, 1]; a and b must be positive.
      if (x < 0.0D) {
        return j.DIV_ZERO;
      }
      if (x > 1.0D) {
        return j.DIV_ZERO;
      }
      double a = OperandResolver.toDouble(args[1], srcCellRow, srcCellCol);
      if (a <= 0.0D) {
        return j.DIV_ZERO;
      }
      double b = OperandResolver.toDouble(args[2], srcCellRow, srcCellCol);
      if (b <= 0.0D) {
        return j.DIV_ZERO;
      }
      double result = inverse(x, a, b);
      // A failed search gives j.NA, not the j.DIV_ZERO used for bad arguments.
      if (Double.isNaN(result)) {
        return j.NA;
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
