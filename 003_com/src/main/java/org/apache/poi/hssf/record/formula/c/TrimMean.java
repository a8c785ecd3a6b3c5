/*
 * Computes the mean of a data set after dropping an equal number of its smallest and largest
 * numeric values. The entry point validates the share to exclude and maps an empty data set to
 * j.DIV_ZERO.
 */
package org.apache.poi.hssf.record.formula.c;

import java.util.Arrays;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class TrimMean implements Function {

  public static double trimMean(ValueVector ds, double percent) throws EvaluationException {
    int cn = FTest.countNumbers(ds);
    if (cn == 0) {
      return Double.NaN;
    }
    double[] nda = Percentile.b(ds, cn);
    Arrays.sort(nda);

    // half of the excluded share is dropped from each end of the sorted values
    int beta = (int) (cn * percent * 0.5d);
    // Example: cn=10, percent=0.25 gives beta=1, so nda[1] through nda[8] are averaged over 8
    // values. With percent in [0,1), beta stays below cn/2, so last-first is at least one.
    int first = beta;
    int last = cn - beta;
    double delta = 0d;
    for (int i = first; i < last; i++) {
      delta += nda[i];
    }
    delta /= (last - first);

    return delta;
  }

  @Override
  public k a(k[] args, int srcCellRow, short srcCellCol) {
    k result = j.NA;

    try {
      if (args.length < 2) {
        return j.NA;
      }
      if (args.length > 2) {
        return j.VALUE_INVALID;
      }

      ValueVector ds = OperandResolver.a(args[0], true, true, false, false, 0d);
      double percent = OperandResolver.toDouble(args[1], srcCellRow, srcCellCol);

      // Percent outside [0,1) is rejected with j.DIV_ZERO, as is a NaN mean from an empty data
      // set.
      if (percent < 0) {
        return j.DIV_ZERO;
      }
      if (percent >= 1) {
        return j.DIV_ZERO;
      }

      double r = trimMean(ds, percent);
      if (Double.isInfinite(r)) {
        return j.DIV_ZERO;
      }
      if (Double.isNaN(r)) {
        return j.DIV_ZERO;
      }
      result = new x(r);

    } catch (EvaluationException e) {
      return e.bhm();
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
