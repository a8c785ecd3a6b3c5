/*
 * Exponential trend worksheet function: a sorts one to four arguments into known y, known x, new x
 * and a constant flag, fills in defaults, and calls the four-argument a. That method either runs
 * the three-argument least-squares fit, which uses j and k for the means of x and of ln y, or a
 * fit through the origin. Predictions for each new x come back as an x array wrapped in d; bad
 * values raise EvaluationException.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.ao;
import org.apache.poi.hssf.record.formula.eval.d;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class Growth
  implements Function
{
  // Default x values 1, 2, ..., length
  public static ValueVector defaultXValues(int length)
  {
    double[] values = new double[length];
    for (int i = 0; i != length; i++) {
      values[i] = (i + 1);
    }
    // length 3 gives 1, 2, 3 held in a single-row a.
    return new a(values);
  }

  // Least-squares fit of ln(y) against x, evaluated at the new x values
  public static x[] a(ValueVector ykArr, ValueVector xkArr, ValueVector xnArr) throws EvaluationException
  {
    // j rejects NaN x values and k rejects NaN or non-positive y values before the sums run; xkArr
    // must be at least as long as ykArr.
    double xmean = j(xkArr);
    double ymean = k(ykArr);
    double ssxy = 0.0D;
    double ssxx = 0.0D;
    int n = ykArr.getLength();
    for (int i = 0; i != n; i++) {
      double xdev = xkArr.getDouble(i);
      ssxy += (Math.log(ykArr.getDouble(i)) - ymean) * (xdev - xmean);
      ssxx += (xdev - xmean) * (xdev - xmean);
    }

    // Slope r of ln y on x; b = e^(ymean - r·xmean) and a = e^r, so each prediction b·a^xn equals
    // e^(intercept + r·xn). y = 2, 4, 8 at x = 1, 2, 3 gives r = ln 2, a = 2, b = 1, and xn = 4
    // predicts 16.
    double r = ssxy / ssxx;
    double b = Math.exp(ymean - r * xmean);
    double a = Math.exp(r);

    int nn = xnArr.getLength();
    x[] ynv = new x[nn];
    for (int i = 0; i != nn; i++) {
      double xn = xnArr.getDouble(i);
      if (Double.isNaN(xn)) {
        throw EvaluationException.bhk();
      }
      double yn = Math.pow(a, xn) * b;
      ynv[i] = new x(yn);
    }

    return ynv;
  }

  // Without a constant the fit is y = m^x
  public static x[] a(ValueVector ykArr, ValueVector xkArr, ValueVector xnArr, boolean b2) throws EvaluationException
  {
    x[] out1;
    if (b2) {
      out1 = a(ykArr, xkArr, xnArr);
    }
    else {
      // Fits ln y = x·ln m with no intercept, m = exp(Σ x·ln y / Σ x²); y = 2, 4 at x = 1, 2 gives
      // 5 ln 2 / 5, so m = 2. Values are checked inline because j and k are not used here.
      double sslny = 0.0D;
      double ssxx = 0.0D;
      int n = ykArr.getLength();
      for (int i = 0; i != n; i++) {
        double xkv = xkArr.getDouble(i);
        if (Double.isNaN(xkv)) {
          throw EvaluationException.bhk();
        }
        double ykv = ykArr.getDouble(i);
        if (Double.isNaN(ykv)) {
          throw EvaluationException.bhk();
        }
        if (ykv <= 0.0D) {
          throw EvaluationException.bhl();
        }
        sslny += Math.log(ykv) * xkv;
        ssxx += xkv * xkv;
      }

      double a = Math.exp(sslny / ssxx);
      int nn = xnArr.getLength();
      out1 = new x[nn];
      for (int i = 0; i != nn; i++) {
        double xnv = xnArr.getDouble(i);
        if (Double.isNaN(xnv)) {
          throw EvaluationException.bhk();
        }
        double ynv = Math.pow(a, xnv);
        out1[i] = new x(ynv);
      }
    }
    return out1;
  }

  public static double j(ValueVector xva) throws EvaluationException {
    double accum = 0.0D;
    int n = xva.getLength();
    for (int i = 0; i != n; i++) {
      double xcv = xva.getDouble(i);
      if (Double.isNaN(xcv)) {
        throw EvaluationException.bhk();
      }
      accum += xcv;
    }
    // An empty vector divides 0 by 0 and returns NaN.
    return accum / n;
  }

  // Mean of the logarithms; every value must be positive
  public static double k(ValueVector yva) throws EvaluationException {
    double accum = 0.0D;
    int n = yva.getLength();
    for (int i = 0; i != n; i++) {
      double xcv = yva.getDouble(i);
      if (Double.isNaN(xcv)) {
        throw EvaluationException.bhk();
      }
      if (xcv <= 0.0D) {
        throw EvaluationException.bhl();
      }
      accum += Math.log(xcv);
    }
    return accum / n;
  }

  @Override
  public k a(k[] args, int srcCellRow, short srcCellCol)
  {
    try
    {
      ValueVector ys;
      ValueVector xs;
      ValueVector ns;
      boolean b;
      // Unnamed positions default: the flag to true, the new x values to null and, with one
      // argument, the known x values to null.
      switch (args.length) {
      case 0:
        return j.NA;
      case 1:
        b = true;
        ns = null;
        xs = null;
        ys = OperandResolver.a(args[0], false, false, false, false);
        break;
      case 2:
        b = true;
        ns = null;
        xs = OperandResolver.a(args[1], false, false, false, false);
        ys = OperandResolver.a(args[0], false, false, false, false);
        break;
      case 3:
        b = true;
        ns = OperandResolver.a(args[2], false, false, false, false);
        xs = OperandResolver.a(args[1], false, false, false, false);
        ys = OperandResolver.a(args[0], false, false, false, false);
        break;
      case 4:
        b = OperandResolver.a(args[3], srcCellRow, srcCellCol, true);
        ns = OperandResolver.a(args[2], false, false, false, false);
        xs = OperandResolver.a(args[1], false, false, false, false);
        ys = OperandResolver.a(args[0], false, false, false, false);
        break;
      default:
        return j.VALUE_INVALID;
      }

      int n = ys.getLength();
      // Missing x values default to 1..n; given x values must match y in length, or j.REF_INVALID is
      // returned.
      if (xs == null) {
        // Missing known x values become 1 to n, so y values 3, 6 are fitted at x = 1, 2.
        xs = defaultXValues(n);
      }
      else if (n != xs.getLength()) {
        return j.REF_INVALID;
      }
      // Without new x values the fit is evaluated at the known x values.
      if (ns == null) {
        ns = xs;
      }
      x[] v = a(ys, xs, ns, b);
      return new d(v);
    } catch (EvaluationException ex) {
      return ex.bhm();
    } catch (OutOfMemoryError|StackOverflowError ex) {
      return ak.eBS;
    }
    catch (Throwable ex) {
    }
    return j.VALUE_INVALID;
  }

  // A single row holding fixed numbers
  private static class a
    implements ValueVector
  {
    /**
     * The array passed in is kept as is; getLength and bhg report its length and bhf reports 1.
     */
    private double[] eDt;

    public a(double[] values)
    {
      this.eDt = values;
    }

    @Override
    public int getLength() {
      return this.eDt.length;
    }

    @Override
    public double getDouble(int i) {
      return this.eDt[i];
    }

    /**
     * No ao objects are held, so getValue and getValueAt return null and Ei, Ej, fo and fp return
     * false.
     */
    @Override
    public ao getValue(int i) {
      return null;
    }

    @Override
    public boolean Ei(int i) {
      return false;
    }

    @Override
    public boolean Ej(int i) {
      return false;
    }

    @Override
    public int bhf() {
      return 1;
    }

    @Override
    public int bhg() {
      return this.eDt.length;
    }

    @Override
    public double getDoubleAt(int row, int col) {
      // row is ignored: with one row, col indexes the array directly.
      return this.eDt[col];
    }

    @Override
    public ao getValueAt(int row, int col) {
      return null;
    }

    @Override
    public boolean fo(int row, int col) {
      return false;
    }

    @Override
    public boolean fp(int row, int col) {
      return false;
    }
  }
}
