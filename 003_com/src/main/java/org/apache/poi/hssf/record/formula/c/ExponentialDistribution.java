package org.apache.poi.hssf.record.formula.c;

/**
 * The exponential distribution with rate lambda, which the gamma and Weibull distributions reduce
 * to for shape 1.
 */
public class ExponentialDistribution {

    /**
     * Probability density: lambda * e^(-lambda * x), 0 for negative x.
     */
    public static double density(double x, double lambda) {
        if (x < 0) {
            return 0;
        }
        return lambda * Math.exp(-lambda * x);
    }

    /**
     * Cumulative distribution: 1 - e^(-lambda * x), 0 for negative x.
     */
    public static double cumulative(double x, double lambda) {
        if (x < 0) {
            return 0;
        }
        return 1 - Math.exp(-lambda * x);
    }
}
