/*
 * Computes a Student t-test probability for two value vectors. The entry point checks the argument
 * count, resolves both vectors along with tails and type, and passes them to the type dispatcher.
 * The dispatcher picks the paired, pooled-variance or separate-variance calculation. Each
 * calculation hands its t statistic, degrees of freedom and tails to TDist.a.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class TTest implements Function {

  /**
   * Paired test: only positions where both values are numbers count, and b is read at a's indices,
   * so both lengths must match. Example a={1,2,3}, b={0,0,0}: differences 1,2,3, mean 2, squared
   * deviations sum to 2, sd = sqrt(2/2/3) ≈ 0.577, t ≈ 3.46 with 2 degrees of freedom.
   */
  public static double a(ValueVector a, ValueVector b, int tails) throws EvaluationException {
    int n = 0;
    double ddsmdifs = 0d;

    int bc = a.getLength();

    for (int i = 0; i != bc; i++) {
      double va = a.getDouble(i);
      double vb = b.getDouble(i);
      if (Double.isNaN(va) || Double.isNaN(vb)) {
        continue;
      }
      ddsmdifs += va - vb;
      n++;
    }
    // Fewer than two usable pairs leaves no degrees of freedom, so NaN is returned.
    if (n < 2) {
      return Double.NaN;
    }
    int dof = n - 1;
    double dmdifs = ddsmdifs / n;

    double d = 0d;
    for (int i = 0, bcount = a.getLength(); i != bcount; i++) {
      double va = a.getDouble(i);
      double vb = b.getDouble(i);
      if (Double.isNaN(va) || Double.isNaN(vb)) {
        continue;
      }
      d += (va - vb - dmdifs) * (va - vb - dmdifs);
    }
    // When every difference is equal, sd is zero and t becomes infinite, or NaN if the mean
    // difference is zero too.
    double sd = Math.sqrt(d / (n - 1) / n);
    double t = Math.abs(dmdifs) / sd;
    return TDist.a(t, dof, tails);
  }

  /**
   * Type 1 selects the paired test, 2 the pooled-variance test and 3 the separate-variance test;
   * any other type yields NaN, which the entry point reports as j.NUM_ERROR.
   */
  public static double a(ValueVector a, ValueVector b, int tails, int type) throws EvaluationException {
    double d;
    switch (type) {
      case 2:
        d = b(a, b, tails);
        return d;
      case 3:
        d = c(a, b, tails);
        return d;
      case 1:
        d = a(a, b, tails);
        return d;
    }
    return Double.NaN;
  }

  public static double b(ValueVector a, ValueVector b, int tails) throws EvaluationException {
    int na = FTest.countNumbers(a);
    if (na < 2) {
      return Double.NaN;
    }
    int nb = FTest.countNumbers(b);
    if (nb < 2) {
      return Double.NaN;
    }
    double avga = Var.n(a);
    double avgb = Var.n(b);
    double dva = Var.b(a, avga, true);
    double dvb = Var.b(b, avgb, true);
    int dof = na + nb - 2;

    // Each variance is weighted by its own degrees of freedom; e.g. na=nb=3, dva=1, dvb=4 gives
    // sp=(2+8)/4=2.5.
    double sp = (dva * (na - 1) + dvb * (nb - 1)) / dof;
    return TDist.a(Math.abs(avga - avgb) / Math.sqrt(sp * (1d / nb + 1d / na)), dof, tails);
  }

  public static double c(ValueVector a, ValueVector b, int tails) throws EvaluationException {
    int na = FTest.countNumbers(a);
    if (na < 2) {
      return Double.NaN;
    }
    int nb = FTest.countNumbers(b);
    if (nb < 2) {
      return Double.NaN;
    }
    double avga = Var.n(a);
    double avgb = Var.n(b);
    double dva = Var.b(a, avga, true);
    double dvb = Var.b(b, avgb, true);
    double var = dva / na + dvb / nb;
    double t = Math.abs(avga - avgb) / Math.sqrt(var);
    // Welch-Satterthwaite approximation of the degrees of freedom
    int dof = (int) Math.round(var * var / (dvb * dvb / ((double) nb * nb * (nb - 1)) + dva * dva / ((na - 1) * ((double) na * na))));
    // A rounded result below one is not a usable degree of freedom.
    if (dof < 1) {
      return Double.NaN;
    }
    return TDist.a(t, dof, tails);
  }

  @Override
  public k a(k[] args, int srcCellRow, short srcCellCol) {
    int tails;
    int type;

    k result = j.NA;

    try {
      if (args.length < 4) {
        return j.NA;
      }
      if (args.length > 4) {
        return j.VALUE_INVALID;
      }

      ValueVector a = OperandResolver.a(args[0], false, false, false, false);
      ValueVector b = OperandResolver.a(args[1], false, false, false, false);
      tails = OperandResolver.toInt(args[2], srcCellRow, srcCellCol);
      type = OperandResolver.toInt(args[3], srcCellRow, srcCellCol);

      // Only the paired test needs equal lengths; types 2 and 3 count each vector on its own.
      if (type == 1 && a.getLength() != b.getLength()) {
        return j.NA;
      }

      double T = a(a, b, tails, type);
      if (Double.isInfinite(T)) {
        result = j.DIV_ZERO;
      } else if (Double.isNaN(T)) {
        result = j.NUM_ERROR;
      } else {
        result = new x(T);
      }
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
