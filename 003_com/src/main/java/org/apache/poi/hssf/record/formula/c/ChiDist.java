/*
 * Computes the right-tail probability of the chi-squared distribution from the lower incomplete
 * gamma series and Gamma(n / 2), and wraps it as a two-argument spreadsheet function. The function
 * checks x and the degrees of freedom before the series runs, and it turns infinite or NaN results
 * into DIV_ZERO.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

public class ChiDist implements Function {

    /**
     * Gamma(n / 2)
     */
    public static double gammaOfHalf(int n) {
        double r;
        if (n % 2 == 0) {
            // For even n, Gamma(n / 2) is (n / 2 - 1)!, so n = 6 gives 2! = 2.
            r = MathX.factorial(n / 2-1);
        } else {
            // sqrt(pi)
            r = 1.7724538509055159;
            // For odd n the value starts at Gamma(1/2) and is multiplied by k / 2 for k = n - 2, n
            // - 4, ..., 1, so n = 5 gives 1.7725 * 1.5 * 0.5 ≈ 1.329. The loop stops early once r
            // overflows.
            for (int k = n - 2; !Double.isInfinite(r) && k > 0; k -= 2) {
                r *= k * 0.5;
            }
        }
        return r;
    }

    /**
     * Right-tail probability of the chi-squared distribution, clamped to [0, 1]
     */
    public static double rightTail(double x, int degF) {
        double c = 1 - (lowerIncompleteGamma(degF * 0.5, 0.5 * x)/gammaOfHalf(degF));
        return (c > 1) ? 1 : ((c < 0) ? 0 : c);
    }

    /**
     * Lower incomplete gamma function, by its power series
     */
    public static double lowerIncompleteGamma(double s, double z) {
        double a = 0;
        double b = 1;
        int k = 0;
        // d is the running product s(s+1)...(s+k) and b is z^k, so each round adds z^k /
        // (s(s+1)...(s+k)). The loop ends only when d overflows to infinity, and the callers here
        // pass s of at least 0.5.
        for (double d = s; !Double.isInfinite(d); d *= k + s) {
            a += b / d;
            b *= z;
            k++;
        }
        return Math.pow(z, s) / Math.exp(z) * a;
    }

    @Override
    public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args, int srcCellRow, short srcCellCol) {
        org.apache.poi.hssf.record.formula.eval.k ret;
        try {
            if (args.length < 2) {
                ret = org.apache.poi.hssf.record.formula.eval.j.NA;
            } else if (args.length > 2) {
                ret = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
            } else {
                double x = OperandResolver.toDouble(args[0], srcCellRow, srcCellCol);
                if (x < 0) {
                    ret = org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
                } else {
                    // x is checked before degF is read, so a negative x gives DIV_ZERO even when
                    // the second argument is itself an error.
                    int degF = OperandResolver.toInt(args[1], srcCellRow, srcCellCol);
                    if (degF < 1) {
                        ret = org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
                    } else if (degF > 1e9) {
                        ret = org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
                    } else {
                        double xi = rightTail(x, degF);
                        ret = Double.isInfinite(xi) ? org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO : (Double.isNaN(xi) ? org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO : new org.apache.poi.hssf.record.formula.eval.x(xi));
                    }
                }
            }
        } catch (EvaluationException e) {
            ret = e.bhm();
        } catch (OutOfMemoryError | StackOverflowError e) {
            ret = org.apache.poi.hssf.record.formula.eval.ak.eBS;
        } catch (Throwable e) {
            ret = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
        }
        return ret;
    }
}
