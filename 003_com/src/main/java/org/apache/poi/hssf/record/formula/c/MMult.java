package org.apache.poi.hssf.record.formula.c;

import java.lang.reflect.Array;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.d;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * Matrix multiplication function.
 * <p>
 * The number of columns in the first matrix must equal the number of rows in
 * the second matrix, and all elements must be numeric.
 */
public class MMult implements Function
{
    /**
     * Multiplies the <code>left</code> matrix by the <code>right</code> matrix.
     * 
     * @param left The left factor in multiplication.
     * @param right The right factor in multiplication.
     * @return the product matrix, or <code>null</code> if the dimensions do not
     * match or an element is not a number.
     */
    public static x[][] i(ValueVector left, ValueVector right)
        throws EvaluationException
    {
        // Get shared column length.  First condition of matrices.
        final int columnCount = left.bhg();
        
        // Get num rows in right.  Fail if differ.  Second condition of matrices.
        final int rowCount = right.bhf();
        // The product needs left's column count to equal right's row count. A mismatch returns
        // null, which a() reports as VALUE_INVALID.
        if (columnCount != rowCount)
        {
            // Invalid condition
            return null;
        }
        
        // Create return array.
        final int leftRows = left.bhf();
        final int rightCols = right.bhg();
        final x[][] buf;
        {
            // The result has left's rows and right's columns. E.g. a 2x3 by 3x4 product is 2x4,
            // each cell a sum of three products.
            int[] dims = {leftRows, rightCols};
            buf = (x[][])Array.newInstance(x.class, dims);
        }
        
        // Calculate each of the members of the result matrix
        for (int row = 0; row != leftRows; row++)
        {
            for (int col = 0; col != rightCols; col++)
            {
                // With a shared dimension of 0, every cell stays 0.0.
                double result = 0.0;
                
                // Add up all the products of each row and column
                for (int i = 0; i != columnCount; i++)
                {
                    final double leftVal = left.getDoubleAt(row, i);
                    // A NaN element in either factor abandons the whole product with null, even
                    // after some cells have been filled.
                    if (Double.isNaN(leftVal))
                    {
                        // Only numbers are accepted, so return null as a failed multiply.
                        return null;
                    }
                    
                    final double rightVal = right.getDoubleAt(i, col);
                    if (Double.isNaN(rightVal))
                    {
                        // Another condition where multiply fails.  Return null.
                        return null;
                    }
                    
                    result = result + leftVal * rightVal;
                }
                
                // Save the result
                buf[row][col] = new x(result);
            }
        }
        
        return buf;
    }
    
    @Override
    public k a(k[] args, int srcRow, short srcCol)
    {
        k retval;
        
        try
        {
            // Validate arguments
            if (args.length < 2) // Invalid number args
            {
                // Exactly two arguments are accepted: fewer gives NA, more gives VALUE_INVALID.
                return j.NA;
            }
            if (args.length > 2) // Invalid number of args
            {
                return j.VALUE_INVALID;
            }
            
            // Evaluate the two matrices
            final ValueVector left = OperandResolver.a(args[0], false, false, false, false);
            final ValueVector right = OperandResolver.a(args[1], false, false, false, false);
            
            // Multiply them
            final x[][] result =  i(left, right);
            // Null covers both a size mismatch and a NaN element, and both are reported as VALUE_INVALID.
            if (result == null)
            {
                retval = j.VALUE_INVALID;
            }
            else
            {
                retval = new d(result);
            }
        }
        catch (EvaluationException ee)
        {
            retval = ee.bhm();
        }
        catch (OutOfMemoryError oome)
        {
            // Memory or stack exhaustion gives ak.eBS; any other throwable gives VALUE_INVALID.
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
