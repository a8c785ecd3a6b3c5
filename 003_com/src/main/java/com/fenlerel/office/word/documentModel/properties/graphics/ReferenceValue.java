/*
 * Holds a path number together with a flag marking it as a formula reference. equals, hashCode and
 * toString all take both fields into account, so equal values hash alike.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.util.HashCodeUtil;

import java.io.Serializable;

public class ReferenceValue implements Serializable
{

	protected int _value;
	protected boolean _formulaRef;

    private static final long serialVersionUID = 5500607616220845434L;

	/**
	 * A value built this way is plain, not a formula reference.
	 */
	public ReferenceValue(int value)
	{
		_value = value;
		_formulaRef = false;
	}

	public ReferenceValue(int value, boolean isFormulaRef)
	{
		_value = value;
		_formulaRef = isFormulaRef;
	}

	public boolean isFormulaRef()
	{
		return _formulaRef;
	}

	public boolean equals(Object obj)
	{
		if (obj != null && obj instanceof ReferenceValue)
		{
			if (_formulaRef == ((ReferenceValue)obj)._formulaRef
					&& _value == ((ReferenceValue)obj)._value)
			{
				return true;
			}
		}
		return false;
	}

	public int getValue()
	{
		return _value;
	}

	
	public int hashCode()
	{
		int ret = 23;
		ret = HashCodeUtil.hashInt(ret, _value);
		ret = HashCodeUtil.hashBoolean(ret, _formulaRef);
		return ret;
	}
		 
	public String toString()
	{
		return _formulaRef ? "@"+Integer.toString(_value) : Integer.toString(_value);
	}
}
