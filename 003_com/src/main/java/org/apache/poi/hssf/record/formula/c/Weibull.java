/*
 * Evaluates the Weibull distribution for a value x, shape alpha and scale beta, and returns either
 * the density or the cumulative probability. The entry point a requires exactly four arguments. It
 * rejects a negative x and a non-positive alpha or beta with j.DIV_ZERO, and uses the fourth
 * argument as a boolean that selects the cumulative form over the density. Both helpers hand the
 * alpha 1 case to ExponentialDistribution, with 1/beta as the rate.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class Weibull implements Function {
    /**
     * Weibull probability density at {@code x}.
     */
    public static double density(double x, double alpha, double beta) {
        // With alpha 1 the general density reduces to (1/beta)·exp(-x/beta), so the rate 1/beta is
        // passed to ExponentialDistribution.density.
        if (alpha == 1.) {
            return ExponentialDistribution.density(x, 1. / beta);
        }

        // Example: x 2, alpha 2, beta 2 gives 0.5 · 2 / e ≈ 0.368. At x 0 with alpha below 1 the
        // power term is infinite, and the caller returns j.DIV_ZERO.
        return (alpha / Math.pow(beta, alpha))
                * Math.pow(x, alpha - 1.)
                / Math.exp(Math.pow(x / beta, alpha));
    }

    /**
     * Weibull cumulative distribution at {@code x}.
     */
    public static double cumulative(double x, double alpha, double beta) {
        if (alpha == 1.) {
            return ExponentialDistribution.cumulative(x, 1. / beta);
        }

        // Example: x 2, alpha 2, beta 2 gives 1 - e^-1 ≈ 0.632, and x 0 gives 0 because the power
        // term is 0.
        return 1. - Math.exp(-Math.pow(x / beta, alpha));
    }

    @Override
    public k a(k[] args, int srcRow, short srcCol) {
        k result;
        try {
            // These early returns inside the try skip the finite-value check below, which applies
            // only to a computed val.
            if (args.length < 4) {
                return j.NA;
            } else if (args.length > 4) {
                return j.VALUE_INVALID;
            }
            double x = OperandResolver.toDouble(args[0], srcRow, srcCol);
            if (x < 0) {
                return j.DIV_ZERO;
            } else {
                double alpha = OperandResolver.toDouble(args[1], srcRow, srcCol);
                if (alpha <= 0) {
                    return j.DIV_ZERO;
                } else {
                    double beta = OperandResolver.toDouble(args[2], srcRow,
                            srcCol);
                    if (beta <= 0) {
                        return j.DIV_ZERO;
                    } else {
                        double val;
                        if (OperandResolver.toBoolean(args[3], srcRow, srcCol)) {
                            val = cumulative(x, alpha, beta);
                        } else {
                            val = density(x, alpha, beta);
                        }

                        if (Double.isInfinite(val)) {
                            result = j.DIV_ZERO;
                        } else if (Double.isNaN(val)) {
                            // NaN is treated the same as infinity and gives j.DIV_ZERO.
                            result = j.DIV_ZERO;
                        } else {
                            result = new x(val);
                        }
                    }
                }
            }
        } catch (EvaluationException e) {
            // An EvaluationException raised in the try returns the error value supplied by bhm().
            result = e.bhm();
        } catch (OutOfMemoryError | StackOverflowError e) {
            // Memory and stack exhaustion give ak.eBS, and any other Throwable gives
            // j.VALUE_INVALID, so a never throws.
            result = ak.eBS;
        } catch (Throwable e) {
        	result = j.VALUE_INVALID;
        }
        return result;
    }
}
