/*
 * Keeps the nine values of an Android Matrix, in row-major order, in one reused array, so indices
 * 0, 2, 4 and 5 are scale x, translate x, scale y and translate y. The extract methods reload the
 * array before reading, while the get methods read whatever was loaded last.
 */
package com.fenlerel.office.word.view.shape;

import android.graphics.Matrix;

public class MatrixValues
{
    /**
     * matrix values
     */
    protected float[] matrixValues = new float[9];

    public float getTranslateX()
    {
        return matrixValues[2];
    }
    public float getTranslateY()
    {        
        return matrixValues[5];
    }
    
    public void loadMatrixValues(Matrix matrix)
    {
        matrix.getValues(matrixValues);
    }
    
    public float extractTranslateX(Matrix matrix)
    {
        matrix.getValues(matrixValues);
        return matrixValues[2];
    }
    public float extractTranslateY(Matrix matrix)
    {        
        matrix.getValues(matrixValues);
        return matrixValues[5];
    }
    public float extractScaleX(Matrix matrix)
    {        
        matrix.getValues(matrixValues);
        return matrixValues[0];
    }
    
    public float getScaleX()
    {
        return matrixValues[0];
    }

    public float getScaleY()
    {
        return matrixValues[4];
    }

    public void clearTranslation(Matrix matrix)
    {
        matrix.getValues(matrixValues);
        // Writing the array back after zeroing both translation entries leaves the scale, skew and
        // perspective entries as they were.
        matrixValues[5] = matrixValues[2] = 0;
        matrix.setValues(matrixValues);
    }
}
