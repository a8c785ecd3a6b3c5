/*
 * Rounds a number away from zero to an odd integer, using the one-operand path inherited from
 * NumericFunction.
 */
package org.apache.poi.hssf.record.formula.c;

public final class Odd extends NumericFunction.OneArg {

    /**
     * Takes the ceiling and adds one to an even result: 2.1 gives 3, 3.5 gives ceiling 4 and then
     * 5, and 0 gives 1.
     */
    private static long Z(double val) {
        long ceil = (long)Math.ceil(val);
        return ceil % 2L == 0 ? ceil + 1L : ceil;
    }

    @Override
    protected double evaluate(double a) {
        // Negative input is mirrored, so -2.1 gives -3.
        return a < 0 ? -Z(-a) : Z(a);
    }
}
