/*
 * Computes the population covariance of two equal-length ranges for a two-argument function. a
 * converts both arguments to ia value lists through hy.a. covariance then makes two passes over
 * them, first for the means and then for the sum of products of deviations, and divides by the
 * number of pairs used rather than by n - 1.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class CovarianceFunction implements cm {

    /**
     * A pair is dropped from both passes when either side is NaN, and n counts only the kept
     * pairs. For x = {1, 2, 3} and y = {2, 4, NaN}, n is 2, the means are 1.5 and 3, and the
     * result is ((-0.5)(-1) + (0.5)(1)) / 2 = 0.5. When no pair is kept, n is 0 and the result is
     * NaN, which a turns into j.ftb.
     */
    public static double covariance(ia xRange, ia yRange) throws EvaluationException {
        double xMean = 0;
        double yMean = 0;
        int n = xRange.getLength();
        for (int i = 0; i != xRange.getLength(); ++i) {
            double xi = xRange.JE(i);
            double yi = yRange.JE(i);
            if (Double.isNaN(xi) || Double.isNaN(yi)) {
                --n;
            } else {
                xMean += xi;
                yMean += yi;
            }
        }
        xMean /= n;
        yMean /= n;
        double covariance = 0;
        for (int i = 0; i != xRange.getLength(); ++i) {
            double xi = xRange.JE(i);
            double yi = yRange.JE(i);
            if (!Double.isNaN(xi) && !Double.isNaN(yi)) {
                covariance += (xi - xMean) * (yi - yMean);
            }
        }
        covariance /= n;
        return covariance;
    }

    @Override
    public k a(k[] args, int srcRow, short srcCol, org.apache.poi.hssf.b.b header) {
        try {
            if (args.length < 2) {
                return j.ftg;
            }
            if (args.length > 2) {
                return j.ftc;
            }
            ia xRange = hy.a(
                    args[0], false, false, false, false);
            ia yRange = hy.a(
                    args[1], false, false, false, false);
            // Both loops in covariance index yRange by xRange's length, so unequal lengths must be
            // rejected before the call.
            if (xRange.getLength() != yRange.getLength())
            {
                return j.ftg;
            }
            double covariance = covariance(xRange, yRange);
            if (Double.isInfinite(covariance)) {
                return j.ftf;
            }
            if (Double.isNaN(covariance)) {
                return j.ftb;
            }
            return new x(covariance);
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
