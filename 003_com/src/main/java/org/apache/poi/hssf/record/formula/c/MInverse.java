package org.apache.poi.hssf.record.formula.c;

import java.lang.reflect.Array;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.d;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * Matrix inversion function.
 */
public class MInverse implements Function
{
    /**
     * Makes an identity matrix.
     * 
     * @param n <code>int</code> dimension of matrix.
     * @return n x n identity matrix. 
     */
    public static x[][] identityMatrix(int n)
    {
        int[] dimensions = {n, n};
        // A negative n makes Array.newInstance throw NegativeArraySizeException; an n of 0 gives
        // an empty array.
        x[][] identity = (x[][])Array.newInstance(x.class, dimensions);
        
        for (int rowCount = 0; rowCount != n; rowCount++)
        {
            for (int colCount = 0; colCount != n; colCount++)
            {
                final double value;
                if (rowCount == colCount)
                {
                    value = 1;
                }
                else
                {
                    value = 0;
                }
                
                // Each cell needs its own x, because b() writes results back into the elements
                // with H. One shared instance would make every cell change together.
                identity[rowCount][colCount] = new x(value);                             
            }
        }
        
        return identity;
    }
        
    /**
     * Inverts an <code>nxn</code> matrix using Gauss-Jordan elimination.
     * The passed matrix is modified in place.
     * 
     * @param matrix <code>double[][]</code> NxN double valued matrix to be
     * inverted.
     * @return the inverted matrix; <code>null</code> if a zero-valued pivot
     * is found.
     */
    public static x[][] b(double[][] matrix)
    {
        // inverse starts as the identity and receives every row operation applied to matrix. Once
        // matrix is diagonal, dividing by the pivots gives the answer. Rows shorter than
        // matrix.length raise an index exception, which a() reports as VALUE_INVALID.
        final x[][] inverse = identityMatrix(matrix.length);
        
        // Forward elimination over all rows but the last
        int i;
        for (i = 0; i != matrix.length - 1; i++)
        {
            // A swap happens only for an exact zero pivot; a small non-zero pivot is used as it
            // is.
            if (matrix[i][i] == 0.0) // Swap rows, if necessary
            {
                // find a row to swap in
                int j = i;
                // Takes the first row below i with a non-zero entry in column i. If there is none,
                // the matrix is singular and null is returned.
                do
                {
                    j++;
                    
                    if (j == matrix.length) // Failure
                    {
                        return null;
                    }
                }
                while (matrix[j][i] == 0.0);
                
                // Swap rows i and j
                double[] swap = matrix[i];
                matrix[i] = matrix[j];
                matrix[j] = swap;
                
                // The same two rows of inverse are swapped so it stays in step with matrix.
                x[] eval = inverse[i];
                inverse[i] = inverse[j];
                inverse[j] = eval;
            }
            
            // Eliminate column i from each row > i
            for (int j = i + 1; j != matrix.length; j++)
            {
                double elem = matrix[j][i] / matrix[i][i];
                
                // The multiplier is kept where a zero would go, since no later step reads entries
                // below the diagonal.
                matrix[j][i] = elem;
                
                // Subtract aji / aii * rowi elements from current row.
                for (int k = i + 1; k != matrix.length; k++)
                {
                    double value = matrix[i][k];
                    matrix[j][k] -= elem * value;
                }
                
                for (int k = 0; k != matrix.length; k++)
                {
                    double value = inverse[i][k].bhi();
                    double value2 = inverse[j][k].bhi();
                    value2 -= value * elem;
                    inverse[j][k].H(value2);
                }
            }
        }
        
        // After the loop i is the last row, and the loop never checked that row's pivot.
        if (matrix[i][i] == 0.0)
        {
            // Fail in case of a zero pivot value in the diagonal.
            return null;
        }
        
        // Back substitution, clearing the values above the diagonal
        for (; i != 0; i--)
        {
            // Row i is already clear to the right of its pivot, so subtracting it from row j
            // changes only column i of matrix. That is why only inverse is updated here.
            for (int j = i - 1; j >= 0; j--)
            {
                double elem = matrix[j][i] / matrix[i][i];
                
                matrix[j][i] = elem;
                
                for (int k = matrix.length - 1; k >= 0; k--)
                {
                    double value = inverse[i][k].bhi();
                    double value2 = inverse[j][k].bhi();
                    value2 -= value * elem;
                    
                    inverse[j][k].H(value2);
                }
            }
        }
        
        // Divide each row by its pivot
        for (int j = 0; j != matrix.length; j++) // Row
        {
            for (int k = 0; k != matrix.length; k++) // Col
            {
                double value = inverse[j][k].bhi();
                
                // Zero entries are left as 0.0 and never become -0.0.
                if (value != 0.0)
                {
                    // Every matrix[j][j] is a pivot already checked non-zero, and back
                    // substitution leaves the diagonal unchanged.
                    value /= matrix[j][j];
                    
                    inverse[j][k].H(value);
                }
            }
        }
        
        // Done
        return inverse;
    }

    /**
     * Evaluates the matrix inverse of the single argument.
     * @param args <code>k[]</code> containing the matrix argument.
     * @return the inverted matrix, or an error value.
     */
    @Override
    public k a(k args[], int srcCellRow, short srcCellColumn)
    {
        k retval;
        
        try
        {
            // Exactly one argument is accepted: fewer gives NA, more gives VALUE_INVALID.
            if (args.length < 1) // Invalid number of args
            {
                return j.NA;
            }
            if (args.length > 1) // Invalid number args
            {
                return j.VALUE_INVALID;
            }
            
            // Evaluate the matrix and return it as an array of doubles.
            final double[][] matrix = MatrixUtils.l(OperandResolver.a(args[0], false, false, false, false));
            final x[][] result = b(matrix);
            
            if (result == null)
            {
                // A null result means a zero pivot, reported as DIV_ZERO.
                retval = j.DIV_ZERO;
            }
            else
            {
                retval = new d(result);
            }
        }
        catch (EvaluationException e)
        {
            retval = e.bhm();
        }
        catch (OutOfMemoryError oome)
        {
            // Memory or stack exhaustion gives ak.eBS; any other throwable, such as an index error
            // from a non-square argument, gives VALUE_INVALID.
            retval = ak.eBS;
        }
        catch (StackOverflowError soe)
        {
            retval = ak.eBS;
        }
        catch (Throwable t)
        {
            retval = j.VALUE_INVALID;
        }
        
        return retval;
    }
}
