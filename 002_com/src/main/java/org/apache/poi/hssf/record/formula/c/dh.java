package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * Implementation of function INTERCEPT.
 * 
 * Returns value of y for which line passes through (0, y)
 */
public class dh implements cm {
  
  /**
   * Least-squares intercept: slope = sum((x - mx)(y - my)) / sum((x - mx)^2), intercept = my -
   * slope * mx. For the points (1,3) and (2,5): mx = 1.5, my = 4, slope = 1 / 0.5 = 2, intercept =
   * 4 - 3 = 1.
   */
  public static double computeIntercept(ia known_x, ia known_y) throws EvaluationException {
    double sum_x = 0.0, sum_y = 0.0;
    int len_x = known_x.getLength();
    int len = len_x;
    for (int i = 0; i != len_x; ++i) { 
      double x = known_x.JE(i), y = known_y.JE(i);
      // A pair is dropped when either value is NaN, and it is also left out of the second pass.
      if (Double.isNaN(x) || Double.isNaN(y)) {
        --len;
      } else {
        sum_x += x;
        sum_y += y;
      }
    }
    double mean_x = sum_x / len, mean_y = sum_y / len;
    double binom = 0, total = 0;

    for (int i = 0; i != len_x; ++i) {
      double x = known_x.JE(i), y = known_y.JE(i);
      if (Double.isNaN(x) || Double.isNaN(y))
        continue;
      binom += (x - mean_x)*(y - mean_y);
      total += (x - mean_x)*(x - mean_x);
    }
    
    // When all x are equal, total is 0 and the slope becomes infinite or NaN. If every pair was
    // dropped, len is 0 and the means are NaN. The caller maps both cases to error values.
    double beta_1 = binom / total;
    double beta_0 = mean_y - beta_1*mean_x;
    
    return beta_0;
  }

  /**
   * Returns the value y at which the regression line of the given points
   * passes through (0, y).
   * 
   * <p>
   * <b>Syntax</b><br>
   * <b>INTERCEPT</b>(<b>known_y</b>'s, <b>known_x</b>'s)
   * </p>
   * <p>
   * <b>known_y's</b> represents the set of y values
   * </p>
   * <p>
   * <b>known_x's</b> represents the set of x values
   * </p>
   */
  @Override
  public k a(k[] args, int srcCellRow, short srcCellCol,
                           b cellRange) {
    try {
      if (args.length < 2) {
        return j.ftg;
      }
      if (args.length > 2) {
        return j.ftc;
      }
      ia known_y = hy.a(args[0], false, false, false, false);
      ia known_x = hy.a(args[1], false, false, false, false);
      if (known_x.getLength() == 0) {
        return j.ftg;
      }
      // Both arrays are read at the same index, so their lengths must match.
      if (known_x.getLength() != known_y.getLength()) {
        return j.ftg;
      }
      double result = computeIntercept(known_x, known_y);
      if (Double.isInfinite(result)) {
        return j.ftf;
      }
      if (Double.isNaN(result)) {
        return j.ftb;
      }

      return new x(result);
    }
    catch (EvaluationException e) {
      return e.bMY();
    }
    catch (OutOfMemoryError | StackOverflowError e) {
      return ak.ftt;
    }
    catch (Throwable t) {
      return j.ftc;
    }
  }

}
