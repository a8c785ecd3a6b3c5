/*
 * Computes the chi-squared statistic from two value vectors of equal length, derives the degrees
 * of freedom from the shape of the first, and converts the statistic into a right-tail probability
 * with ChiDist.rightTail. Pairs with a NaN on either side are skipped. A statistic that is
 * infinite or NaN gives NUM_ERROR, and a shape with no degrees of freedom gives NA.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

/**
 * Chi-squared test of actual against expected values
 */
public class ChiTest implements Function {

    public static double a(ValueVector actual, ValueVector expected) throws EvaluationException {
        double r = 0.0;
        boolean allNaN = true;
        // Reads expected at the same index, so expected must be at least as long as actual; the
        // caller ensures the lengths are equal.
        for (int j = 0; j != actual.getLength(); ++j) {
            double actualNum = actual.getDouble(j);
            double expectedNum = expected.getDouble(j);
            if (Double.isNaN(actualNum) || Double.isNaN(expectedNum)) {
                continue;
            }
            // Adds (A - E)^2 / E, so A = 12 and E = 10 add 2 * 0.2 = 0.4. An expected value of 0
            // makes the term infinite, or NaN when A is also 0.
            r += ((actualNum - expectedNum) * ((actualNum - expectedNum) / expectedNum));
            allNaN = false;
        }
        return allNaN ? Double.NaN : r;
    }

    public static int fq(int aRows, int aCols) {
        int degF;
        // A 3x2 range gives 2 * 1 = 2, a single row of 4 gives 3, a single column of 5 gives 4,
        // and a single cell gives 0.
        if (aRows > 1 && aCols > 1) {
            degF = (aRows-1)*(aCols-1);
        } else if (aRows == 1 && aCols > 1) {
            degF = aCols - 1;
        } else if (aRows > 1 && aCols == 1) {
            degF = aRows - 1;
        } else {
            degF = 0;
        }
        return degF;
    }

    @Override
    public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args, int srcCellRow, short srcCellCol) {
        org.apache.poi.hssf.record.formula.eval.k ve;
        try {
            if (args.length < 2) {
                ve = org.apache.poi.hssf.record.formula.eval.j.NA;
            } else if (args.length > 2) {
                ve = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
            } else {
                ValueVector actual = OperandResolver.a(args[0], false, false, false, false);
                ValueVector expected = OperandResolver.a(args[1], false, false, false, false);
                if (actual.getLength() != expected.getLength()) {
                    ve = org.apache.poi.hssf.record.formula.eval.j.NA;
                } else {
                    double xi = a(actual, expected);
                    // Infinite or NaN statistics, including the all-skipped case, give NUM_ERROR.
                    if (Double.isInfinite(xi)) {
                        ve = org.apache.poi.hssf.record.formula.eval.j.NUM_ERROR;
                    } else {
                        if (Double.isNaN(xi)) {
                            ve = org.apache.poi.hssf.record.formula.eval.j.NUM_ERROR;
                        } else {
                            // Only the shape of actual counts, so a 2x3 range and a 3x2 range of
                            // the same length are accepted together. The NUM_ERROR checks run
                            // first, so a single cell whose statistic is NaN gives NUM_ERROR
                            // rather than NA.
                            int degF = fq(actual.bhf(), actual.bhg());
                            if (degF < 1) {
                                ve = org.apache.poi.hssf.record.formula.eval.j.NA;
                            } else {
                                xi = ChiDist.rightTail(xi, degF);
                                ve = Double.isInfinite(xi) ? org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO : (Double.isNaN(xi) ? org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO : new org.apache.poi.hssf.record.formula.eval.x(xi));
                            }
                        }
                    }
                }
            }
        } catch (EvaluationException e) {
            ve = e.bhm();
        } catch (OutOfMemoryError | StackOverflowError e) {
            ve = org.apache.poi.hssf.record.formula.eval.ak.eBS;
        } catch (Throwable e) {
            ve = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
        }
        return ve;
    }
}
