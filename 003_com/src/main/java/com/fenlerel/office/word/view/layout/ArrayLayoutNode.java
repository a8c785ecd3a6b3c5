/*
 * A simple layout node that also holds three int arrays, set together by setArrays and returned as
 * the same references; hasArrays reports true, which tells it apart from its base class.
 */
package com.fenlerel.office.word.view.layout;

public class ArrayLayoutNode extends SimpleLayoutNode
{
	int[]	dataY;
	int[]	dataX;

	int[]	dataZ;

	/**
	 * Copies the fields of bottom through the base copy constructor; the arrays stay null until
	 * setArrays is called.
	 */
	public ArrayLayoutNode(SimpleLayoutNode bottom)
	{
		super(bottom);
	}

	public boolean hasArrays()
	{
		return true;
	}

	public void setArrays(int[] dataX, int[] dataY, int[] dataZ)
	{
		this.dataX = dataX;
		this.dataY = dataY;
		this.dataZ = dataZ;
	}

	public int getTrailer()
	{
		return spanLength;
	}

	public int[] getDataY()
	{
		return dataY;
	}

	public int[] getDataX()
	{
		return dataX;
	}

	public int[] getDataZ()
	{
		return dataZ;
	}
}
