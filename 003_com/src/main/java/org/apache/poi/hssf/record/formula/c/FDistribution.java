package org.apache.poi.hssf.record.formula.c;

/**
 * The F distribution.
 */
public class FDistribution {

    /**
     * Upper tail P(F > f) with df1 and df2 degrees of freedom, e.g. 0.16 for f 3, df1 2, df2 4. NaN
     * for negative f or degrees of freedom below 1.
     */
    public static double upperTail(double f, int df1, int df2) {
        if (f < 0 || df1 < 1 || df2 < 1) {
            return Double.NaN;
        }
        double a = df2 * 0.5;
        double b = df1 * 0.5;
        return RegularizedBeta.a(df2 / (df2 + df1 * f), a, b, Beta.f(a, b));
    }
}
