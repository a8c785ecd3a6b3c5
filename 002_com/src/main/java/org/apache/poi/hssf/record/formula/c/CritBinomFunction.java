/*
 * Finds the smallest count of successes whose cumulative binomial probability reaches a threshold,
 * for a three-argument function. a reads the trial count n with hy.l and the probability p and
 * threshold alpha with hy.e. It rejects a negative n, or a p or alpha outside 0 to 1, with j.ftf,
 * and passes the values to critBinom.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class CritBinomFunction implements cm {

    /**
     * Each loop step adds the term binomCoeff * pPower * factor, which is C(n, x) p^x q^(n-x), and
     * then updates the three factors for the next x. For n = 2, p = 0.5 and alpha = 0.5 the terms
     * are 0.25 and then 0.5, so total reaches 0.75 at x = 2 and the method returns 1.
     */
    public static int critBinom(int n, double p, double alpha) {
        double q = 1 - p;
        double factor = Math.pow(q, n);
        double total = 0;
        int x = 0;
        double binomCoeff = 1;
        double pPower = 1;
        while (total < alpha && x <= n) {
            total += binomCoeff * pPower * factor;
            ++x;
            binomCoeff = binomCoeff * (n - x + 1) / x;
            pPower *= p;
            factor /= q;
            // When q is 0 the division gives 0/0. The factor is then reset to 1 only at x == n,
            // where q^(n-x) is 1, and to 0 otherwise.
            if (Double.isNaN(factor)) {
                factor = x == n ? 1 : 0;
            }
        }
        return Double.isInfinite(total) ||
                Double.isNaN(total) ? -1 : x - 1;
    }

    @Override
    public k a(k[] args, int srcRow, short srcCol, org.apache.poi.hssf.b.b header) {
        try {
            if (args.length < 3) {
                return j.ftg;
            }
            if (args.length > 3) {
                return j.ftc;
            }
            int n = hy.l(args[0], srcRow, srcCol);
            if (n < 0) {
                return j.ftf;
            }
            double p = hy.e(args[1], srcRow, srcCol);
            if (p < 0) {
                return j.ftf;
            }
            if (p > 1) {
                return j.ftf;
            }
            double alpha = hy.e(args[2], srcRow, srcCol);
            if (alpha < 0) {
                return j.ftf;
            }
            if (alpha > 1) {
                return j.ftf;
            }
            int result = critBinom(n, p, alpha);
            // An alpha of 0 never enters the loop, so critBinom returns -1 and the call yields
            // j.ftf.
            if (result < 0) {
                return j.ftf;
            }
            return new x(result);
        } catch (EvaluationException e) {
            return e.bMY();
        } catch (OutOfMemoryError ex) {
            return ak.ftt;
        } catch (StackOverflowError ex) {
            return ak.ftt;
        } catch (Throwable ex) {
            return j.ftc;
        }
    }
}
