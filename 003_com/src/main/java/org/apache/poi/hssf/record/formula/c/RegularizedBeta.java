package org.apache.poi.hssf.record.formula.c;

/**
 * The regularized incomplete beta function I_x(a, b).
 */
public class RegularizedBeta {

    private static final int MAX_ITERATIONS = 300;
    private static final double EPSILON = 1.0e-14;
    private static final double TINY = 1.0e-300;

    /**
     * @param beta the complete beta function B(a, b), as Beta.f gives it
     * @return I_x(a, b), 0 at x = 0 and 1 at x = 1; NaN outside [0, 1]
     */
    public static double a(double x, double a, double b, double beta) {
        if (Double.isNaN(x) || x < 0 || x > 1 || a <= 0 || b <= 0) {
            return Double.NaN;
        }
        if (x == 0) {
            return 0;
        }
        if (x == 1) {
            return 1;
        }
        double front = Math.exp(a * Math.log(x) + b * Math.log(1 - x)) / beta;
        // the continued fraction converges fast for x below (a + 1) / (a + b + 2); above, the
        // symmetry I_x(a, b) = 1 - I_(1-x)(b, a) is used
        if (x < (a + 1) / (a + b + 2)) {
            return front * continuedFraction(x, a, b) / a;
        }
        return 1 - front * continuedFraction(1 - x, b, a) / b;
    }

    /**
     * Lentz's method for the continued fraction of the incomplete beta function.
     */
    private static double continuedFraction(double x, double a, double b) {
        double c = 1;
        double d = 1 - (a + b) * x / (a + 1);
        if (Math.abs(d) < TINY) {
            d = TINY;
        }
        d = 1 / d;
        double h = d;
        for (int m = 1; m <= MAX_ITERATIONS; m++) {
            int m2 = 2 * m;
            double aa = m * (b - m) * x / ((a + m2 - 1) * (a + m2));
            d = 1 + aa * d;
            if (Math.abs(d) < TINY) {
                d = TINY;
            }
            c = 1 + aa / c;
            if (Math.abs(c) < TINY) {
                c = TINY;
            }
            d = 1 / d;
            h *= d * c;
            aa = -(a + m) * (a + b + m) * x / ((a + m2) * (a + m2 + 1));
            d = 1 + aa * d;
            if (Math.abs(d) < TINY) {
                d = TINY;
            }
            c = 1 + aa / c;
            if (Math.abs(c) < TINY) {
                c = TINY;
            }
            d = 1 / d;
            double del = d * c;
            h *= del;
            if (Math.abs(del - 1) < EPSILON) {
                break;
            }
        }
        return h;
    }
}
