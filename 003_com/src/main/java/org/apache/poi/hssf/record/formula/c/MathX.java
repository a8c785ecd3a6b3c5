package org.apache.poi.hssf.record.formula.c;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Math helpers with Excel's rounding and range rules. Results that Excel reports as an error come
 * back as NaN or an infinity, which the calling function turns into the error value.
 */
public final class MathX {

    private MathX() {
    }

    /**
     * Rounds half away from zero to p decimal places; a negative p rounds left of the point, so
     * round(1234.5, -2) is 1200 and round(-2.5, 0) is -3.
     */
    public static double roundHalfUp(double n, int p) {
        return round(n, p, RoundingMode.HALF_UP);
    }

    /**
     * Rounds away from zero, so 3.21 with p 1 gives 3.3.
     */
    public static double roundUp(double n, int p) {
        return round(n, p, RoundingMode.UP);
    }

    /**
     * Rounds towards zero, so -3.29 with p 1 gives -3.2.
     */
    public static double roundDown(double n, int p) {
        return round(n, p, RoundingMode.DOWN);
    }

    private static double round(double n, int p, RoundingMode mode) {
        if (Double.isNaN(n) || Double.isInfinite(n)) {
            return Double.NaN;
        }
        return new BigDecimal(Double.toString(n)).setScale(p, mode).doubleValue();
    }

    /**
     * @return -1, 0 or 1 by the sign of d
     */
    public static short sign(double d) {
        return (short) (d == 0 ? 0 : (d < 0 ? -1 : 1));
    }

    /** inverse hyperbolic cosine */
    public static double acosh(double d) {
        return Math.log(Math.sqrt(Math.pow(d, 2) - 1) + d);
    }

    /** inverse hyperbolic sine */
    public static double asinh(double d) {
        return Math.log(Math.sqrt(d * d + 1) + d);
    }

    /** inverse hyperbolic tangent */
    public static double atanh(double d) {
        return Math.log((1 + d) / (1 - d)) / 2;
    }

    public static double cosh(double d) {
        double ePowX = Math.pow(Math.E, d);
        double ePowNegX = Math.pow(Math.E, -d);
        return (ePowX + ePowNegX) / 2;
    }

    public static double sinh(double d) {
        double ePowX = Math.pow(Math.E, d);
        double ePowNegX = Math.pow(Math.E, -d);
        return (ePowX - ePowNegX) / 2;
    }

    public static double tanh(double d) {
        double ePowX = Math.pow(Math.E, d);
        double ePowNegX = Math.pow(Math.E, -d);
        if (Double.isInfinite(ePowX) || Double.isInfinite(ePowNegX)) return Math.signum(d);
        return (ePowX - ePowNegX) / (ePowX + ePowNegX);
    }

    /**
     * Factorial: NaN for a negative n, infinite above 170.
     */
    public static double factorial(int n) {
        double d = 1;
        if (n < 0) {
            return Double.NaN;
        }
        if (n > 170) {
            return Double.POSITIVE_INFINITY;
        }
        for (int i = 1; i <= n; i++) {
            d *= i;
        }
        return d;
    }

    /**
     * Number of ways to choose k of n, e.g. 10 for 5 and 2; NaN when n < k or either is negative.
     */
    public static double nChooseK(int n, int k) {
        if (n < 0 || k < 0 || n < k) {
            return Double.NaN;
        }
        double d = 1;
        int kk = Math.min(k, n - k);
        for (int i = 1; i <= kk; i++) {
            d = d * (n - kk + i) / i;
        }
        return Math.rint(d);
    }

    /**
     * Excel CEILING: n rounded up, away from zero, to a multiple of s, e.g. 2.5 and 1 give 3 and
     * -2.5 and -2 give -4. NaN when n and s have different signs; 0 when s is 0.
     */
    public static double ceiling(double n, double s) {
        if (n > 0 && s < 0 || n < 0 && s > 0) {
            return Double.NaN;
        }
        if (n == 0 || s == 0) {
            return 0;
        }
        return Math.ceil(n / s) * s;
    }

    /**
     * Excel FLOOR: n rounded down, towards zero, to a multiple of s, e.g. 2.5 and 1 give 2. NaN
     * when n and s have different signs.
     */
    public static double floor(double n, double s) {
        if (n > 0 && s < 0 || n < 0 && s > 0) {
            return Double.NaN;
        }
        if (n == 0) {
            return 0;
        }
        return Math.floor(n / s) * s;
    }

    /**
     * Excel MOD: the remainder has the sign of the divisor, so mod(-3, 2) is 1 and mod(3, -2) is
     * -1.
     */
    public static double mod(double n, double d) {
        if (d == 0) {
            return Double.NaN;
        }
        return n - d * Math.floor(n / d);
    }
}
