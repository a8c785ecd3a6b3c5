package com.fenlerel.office.word.documentModel.properties.math;

import com.fenlerel.office.word.documentModel.properties.IArrayPropertyElement;

/**
 * One mc entry of a matrix: how many columns it covers and their justification.
 */
public class MatrixColumnProperties implements IArrayPropertyElement
{
	private static final long serialVersionUID = 1L;

	public int _count;
	public int _mcJc;

	public MatrixColumnProperties(int count, int mcJc)
	{
		this._count = count;
		this._mcJc = mcJc;
	}

	@Override
	public Object clone()
	{
		return new MatrixColumnProperties(this._count, this._mcJc);
	}

	@Override
	public String toString()
	{
		return "(" + this._count + ", " + this._mcJc + ")";
	}
}
