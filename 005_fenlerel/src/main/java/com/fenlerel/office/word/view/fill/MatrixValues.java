/*
 * Reads Android Matrix entries through one shared nine-float array. Getters that take a Matrix
 * reload the array first, while the no-argument getters return whatever was last loaded. So
 * loadValues, or a loading getter, must run first on the same instance.
 */
package com.fenlerel.office.word.view.fill;

import android.graphics.Matrix;

public class MatrixValues
{
	protected float[] values = new float[9];

    public void loadValues(Matrix matrix)
    {
        matrix.getValues(values);
    }

	public float getTranslateX(Matrix matrix)
	{
		matrix.getValues(values);
		return values[Matrix.MTRANS_X];
	}

	public float getTranslateX()
	{
		return values[Matrix.MTRANS_X];
	}

	public float getTranslateY(Matrix matrix)
	{
		matrix.getValues(values);
		return values[Matrix.MTRANS_Y];
	}

	public float getTranslateY()
	{
		return values[Matrix.MTRANS_Y];
	}

	public float getScaleX2(Matrix matrix)
	{
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	public float getScaleX()
	{
		return values[Matrix.MSCALE_X];
	}

	public float getScaleY()
	{
		return values[Matrix.MSCALE_Y];
	}

	/**
	 * Zeroes only the two translation entries and writes the array back, keeping scale, skew and
	 * perspective.
	 */
	public void clearTranslation(Matrix matrix)
	{
		matrix.getValues(values);
		values[Matrix.MTRANS_X] = values[Matrix.MTRANS_Y] = 0;
		matrix.setValues(values);
	}

}
