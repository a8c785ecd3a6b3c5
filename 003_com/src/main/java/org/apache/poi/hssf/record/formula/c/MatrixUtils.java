package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

/**
 * Matrix helpers for the matrix functions.
 */
public class MatrixUtils {

    /**
     * @return the values of the operand by row and column; an entry that is no number is NaN
     * @throws EvaluationException when an entry is an error value
     */
    public static double[][] l(ValueVector values) throws EvaluationException {
        int rows = values.bhf();
        int cols = values.bhg();
        double[][] result = new double[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                result[r][c] = values.getDoubleAt(r, c);
            }
        }
        return result;
    }
}
