/*
 * Gamma distribution worksheet function: a checks four arguments, rejects negative x and
 * non-positive shape or scale, then calls cumulative or density by the flag. Both share gamma and
 * pass shape 1 to ExponentialDistribution with 1/b; cumulative also uses ChiDist.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class GammaDist
  implements Function
{
  // Lanczos approximation coefficients
  private static final double[] eDs = { 1.000000000190015D, 76.180091729471457D, -86.505320329416773D, 24.014098240830911D, -1.231739572450155D, 0.0012086509738661791D, -5.395239384953E-006D };

  // Gamma function by the Lanczos approximation
  public static double gamma(double x)
  {
    double result = 0.0D;
    // A zero x returns 0 here rather than dividing by zero in the leading 1/x factor.
    if (x != 0.0D) {
      double a = eDs[0];
      // Adds eDs[i] / (x + i) for i = 1 to 6 onto eDs[0].
      for (int i = 1; i != eDs.length; i++) {
        a += eDs[i] / (i + x);
      }
      result = 2.5066282746310002D / x * a / Math.exp(x + 5.5D) * Math.pow(x + 5.5D, 0.5D + x);
    }

    return result;
  }

  // Gamma probability density
  public static double density(double x, double a, double b) {
    double result = 0.0D;
    // x = 0 gives a density of 0 for every shape and scale.
    if (x != 0.0D) {
      // Shape 1 is handed to ExponentialDistribution.density with 1/b.
      if (a == 1.0D) {
        result = ExponentialDistribution.density(x, 1.0D / b);
      } else {
        result = Math.pow(x, a - 1.0D) / gamma(a);
        // Scale 1 skips dividing by pow(b, a), which would be 1 anyway.
        if (b == 1.0D)
          result /= Math.exp(x);
        else
          result /= Math.exp(x / b) * Math.pow(b, a);
      }
    }
    return result;
  }

  // Cumulative gamma distribution
  public static double cumulative(double x, double a, double b) {
    double result;
    if (x == 0.0D) {
      result = 0.0D;
    } else if (a == 1.0D) {
      result = ExponentialDistribution.cumulative(x, 1.0D / b);
    } else if (a != Math.floor(a)) {
      result = ChiDist.lowerIncompleteGamma(a, x / b) / 
        gamma(a);
    }
    else if (b == 2.0D) {
      // Integer shape with scale 2: a = 3 passes 6 to ChiDist.rightTail and subtracts its result
      // from 1.
      result = 1.0D - ChiDist.rightTail(x, 
        (int)a * 2);
    } else {
      // Subtracts the terms (x/b)^k / (k! e^(x/b)) for k = 0 to a-1 from 1; a = 2, b = 1, x = 1
      // gives 1 - 1/e - 1/e ≈ 0.2642. a is a whole number here, so k reaches it; the loop also
      // stops once result goes infinite or NaN.
      double xb = x / b;
      double exb = Math.exp(xb);
      int k = 0;
      result = 1.0D;
      double xbk = 1.0D;
      double factk = 1.0D;
      while (
        (k != a) && 
        (!Double.isInfinite(result)) && 
        (!Double.isNaN(result))) {
        result -= xbk / (factk * exb);
        xbk *= xb;
        k++;
        factk *= k;
      }
    }

    return result;
  }

  @Override
  public k a(k[] args, int srcCellRow, short srcCellCol)
  {
    try
    {
      if (args.length < 4) {
        return j.NA;
      }if (args.length > 4) {
        return j.VALUE_INVALID;
      }
      double x = OperandResolver.toDouble(args[0], srcCellRow, srcCellCol);
      if (x < 0.0D) {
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
      boolean cumulative = OperandResolver.toBoolean(args[3], srcCellRow, srcCellCol);
      double result = cumulative
        ? cumulative(x, a, b) : density(x, a, b);
      // Infinite or NaN results are reported as j.DIV_ZERO, the same value used for bad arguments.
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
