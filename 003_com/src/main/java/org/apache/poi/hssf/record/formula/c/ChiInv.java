/*
 * Inverts the chi-squared right tail: given a probability p and degrees of freedom, it searches
 * [0, 100] for the x whose right-tail probability is p. Gamma(degF / 2) is computed once and
 * passed into each tail evaluation. Each round narrows a bracket [mn, mx], and the search stops
 * when the step drops below 1e-6. A failed search yields NaN, which the spreadsheet entry point
 * turns into NA.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

public class ChiInv implements Function {

    /**
     * Right-tail probability of the chi-squared distribution, clamped to [0, 1],
     * with Gamma(degF / 2) given as g
     */
    public static double a(double x, int degF, double g) {
        // Uses the same formula as ChiDist.rightTail, but takes the gamma value as g so that the
        // search does not recompute it every round.
        double c = 1 - (ChiDist.lowerIncompleteGamma(degF * 0.5, 0.5 * x)/g);
        return (c > 1) ? 1 : ((c < 0) ? 0 : c);
    }

    /**
     Searches x in [0, 100] with P(X>x) = p where X~chisq(degF)
     @param degF degrees of freedom
     */
    public static double inverse(double p, int degF) {
        double g = ChiDist.gammaOfHalf(degF);

        double mn = 0.0;
        double mx = 100.0;
        double t = 50.0;
        double step = 1.0;
        double t_new = 50.0;

        int niter = 0;
        while (niter != 33) {
          niter++;
          double pNow = a(t, degF, g);
          if (Double.isInfinite(pNow)) {
            return Double.NaN;
          }
          if (Double.isNaN(pNow)) {
            return Double.NaN;
          }
          // The right tail falls as x grows, so a tail below p means t is past the answer and t
          // becomes the upper bound; otherwise t becomes the lower bound.
          if (pNow < p) {
            mx = t;
          } else {
            mn = t;
          }
          if (pNow != 0.0) {
            step = 1.0 - p / pNow;
            t_new = t - step;
          }
          if (pNow == 0.0 || mn < t_new || t_new < mx) {
            t_new = 0.5 * (mn + mx);
            step = t_new - t;
          }
          // The test is written as a negation so that a NaN step also ends the search.
          if (!(Math.abs(step) >= 1e-6)) {
            // An answer at the top of the range means no root below 100 was found.
            if (t_new > 99.999999) {
              return Double.NaN;
            } else {
              // Rounds to the nearest 1e-5, so 3.8414588 becomes 384145.88, rounds to 384146 and
              // returns 3.84146.
              return Math.round(t_new / 1e-6 * 0.1) * 1e-6 * 10.0;
            }
          }
          t = t_new;
        }
        // After 33 rounds without a small enough step, the search gives up.
        return Double.NaN;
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
                double p = OperandResolver.toDouble(args[0], srcCellRow, srcCellCol);
                if (p <= 0) {
                    ret = org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
                } else if (p > 1) {
                    ret = org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
                } else {
                    int degF = OperandResolver.toInt(args[1], srcCellRow, srcCellCol);
                    if (degF < 1) {
                        ret = org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
                    } else if (degF > 1e9) {
                        ret = org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
                    } else {
                        double n = inverse(p, degF);
                        // A NaN from the search becomes NA. p must lie in (0, 1].
                        ret = Double.isNaN(n) ? org.apache.poi.hssf.record.formula.eval.j.NA : new org.apache.poi.hssf.record.formula.eval.x(n);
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
