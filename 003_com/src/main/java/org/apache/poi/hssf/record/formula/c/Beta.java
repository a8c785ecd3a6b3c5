package org.apache.poi.hssf.record.formula.c;

/**
 * The complete beta function.
 */
public class Beta {

    /**
     * B(a, b) = Gamma(a) Gamma(b) / Gamma(a + b), computed through the logarithm of the gamma
     * function so that large arguments do not overflow. B(1, 1) is 1 and B(2, 3) is 1/12.
     */
    public static double f(double a, double b) {
        return Math.exp(lnGamma(a) + lnGamma(b) - lnGamma(a + b));
    }

    private static final double[] LANCZOS = { 0.99999999999999709182, 57.156235665862923517,
            -59.597960355475491248, 14.136097974741747174, -0.49191381609762019978, .33994649984811888699e-4,
            .46523628927048575665e-4, -.98374475304879564677e-4, .15808870322491248884e-3,
            -.21026444172410488319e-3, .21743961811521264320e-3, -.16431810653676389022e-3,
            .84418223983852743293e-4, -.26190838401581408670e-4, .36899182659531622704e-5 };

    /**
     * Natural logarithm of the gamma function for x > 0 (Lanczos approximation, g = 607/128).
     */
    static double lnGamma(double x) {
        if (Double.isNaN(x) || x <= 0) {
            return Double.NaN;
        }
        double g = 607.0 / 128.0;
        double sum = 0.0;
        for (int i = LANCZOS.length - 1; i > 0; --i) {
            sum = sum + (LANCZOS[i] / (x + i));
        }
        sum = sum + LANCZOS[0];
        double tmp = x + g + .5;
        return ((x + .5) * Math.log(tmp)) - tmp + 0.5 * Math.log(2 * Math.PI) + Math.log(sum / x);
    }
}
