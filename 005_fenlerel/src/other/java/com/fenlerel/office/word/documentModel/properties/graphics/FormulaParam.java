/*
 * Holds one formula parameter as a byte type plus an optional integer value, with value equality,
 * hashing, and text built from FormulaHandler.guideNames.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.convert.docx.vml.FormulaHandler;
import com.fenlerel.util.HashUtils;

import java.io.Serializable;

public class FormulaParam implements Serializable
{
	
	private static final long serialVersionUID = -2851791095714629928L;
	/**
	 * Must not be null, because equals and toString dereference it and toString uses it as an
	 * index into guideNames.
	 */
	protected Byte    _type;
    protected Integer _value;

    public FormulaParam (Byte type, Integer value)
    {
        _type = type;
        _value = value;
    }

	public boolean equals(Object o) {
		return (o instanceof FormulaParam)
				&& (_value == null ? ((FormulaParam)o)._value == null : _value.equals(((FormulaParam)o)._value))
				&& _type.equals(((FormulaParam)o)._type); 
	}
	
	public int hashCode() {
	   return HashUtils.hash(HashUtils.hash(23, _type), _value);
	}	

    public Byte getType ()
    {
        return _type;
    }

    public Integer getValue ()
    {
        return _value;
    }

    public String toString()
    {
        String result = new String();

        // types 0, 1 and 17 carry a value
        if (_type.byteValue() == 0 || _type.byteValue() == 1 || _type.byteValue() == 17)
            result += FormulaHandler.guideNames[_type] + _value;
        else
            result += FormulaHandler.guideNames[_type];

        // For example, type 0 with value 5 prints guideNames[0] followed by 5.
        return result;
    }

}
