/*
 * Log-gamma worksheet function: a accepts exactly one argument, rejects values under 1e-6 and
 * passes the rest to lnGamma. Non-finite results become j.DIV_ZERO.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class GammaLn
  implements Function
{
  // Natural log of the gamma function; small arguments are shifted up to 7 before the Stirling series
  public static double lnGamma(double x)
  {
    double result;
    // Uses ln Γ(x) = ln Γ(x + n) - ln(x(x+1)…(x+n-1)): x = 2.5 multiplies 2.5·3.5·4.5·5.5·6.5 into
    // prod and evaluates the series at 7.5.
    if (x < 7.0D) {
      double prod = x;
      x += 1.0D;
      for (; x < 7.0D; x += 1.0D) {
        prod *= x;
      }
      result = -Math.log(prod);
    } else {
      result = 0.0D;
    }

    // r is 1/x², so the bracketed correction is a polynomial in r divided by x.
    double r = 1.0D / (x * x);
    result = result + (x - 0.5D) * Math.log(x) - x + 0.918938533204673D + 
      (r * ((-0.000595238095238D * r + 0.000793650793651D) * r - 0.002777777777778D) + 0.083333333333333D) / x;
    return result;
  }

  @Override
  public k a(k[] args, int srcCellRow, short srcCellCol)
  {
    try {
      if (args.length < 1) {
        return j.NA;
      }if (args.length > 1) {
        return j.VALUE_INVALID;
      }
      double x = OperandResolver.toDouble(args[0], srcCellRow, srcCellCol);
      // Zero and negative inputs are rejected here, so lnGamma never takes their log or shifts
      // them up.
      if (x < 1.E-006D) {
        return j.DIV_ZERO;
      }
      double result = lnGamma(x);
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
