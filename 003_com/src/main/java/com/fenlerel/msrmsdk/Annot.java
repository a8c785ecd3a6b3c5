/*
 * Keeps a long field fixed at zero and a deprecated SparseArray of parameter values keyed by
 * integer id. Static helpers sort a parameter id into int, float or string groups using fixed id
 * sets that do not overlap.
 */
package com.fenlerel.msrmsdk;

import android.util.SparseArray;

public class Annot 
{
	@Deprecated private final SparseArray<Object> params;
	private final long _ptr;
	private Annot()
	{
		this._ptr = 0;
		this.params = new SparseArray<Object>();
	}
	public long getInternalId()
	{
		return 0L;
	}
	
	@Deprecated 
	public void setParam ( Integer paramId, Object paramVal )
	{
		this.params.put(paramId, paramVal);
	}
	@Deprecated
	public Object getParam ( int paramId )
	{
		return this.params.get(paramId);
	}
	@Deprecated 
	public SparseArray<Object> getParams ()
	{
		return this.params;
	}
	
	/**
	 * An id in none of the three sets, such as 1, makes isIntParam, isFloatParam and isStringParam
	 * all return false.
	 */
	public static boolean isIntParam(int paramId)
	{
		boolean rez = false;
		switch(paramId)
		{
			case 16:
			case 2:
			case 31:
				
				rez = true;
				break;
		}
		return rez;
	}
	public static boolean isFloatParam(int paramId)
	{
		boolean rez = false;
		switch(paramId)
		{
			case 26:
			case 27:
			case 28:
			case 29:
			case 35:
			case 33:
			case 34:
		
				rez = true;
				break;
		}
		return rez;
	}
	public static boolean isStringParam(int paramId)
	{
		switch(paramId)
		{
			case 3:
			case 15:
			case 20:
			case 12:
			case 8:
			case 13:
			case 0:
				return true;
			default:
				return false;
		}
	}
}
