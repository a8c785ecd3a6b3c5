/*
 * Holds a 10-byte array as a Property and compares two of them byte by byte.
 */
package com.fenlerel.office.word.documentModel.properties;

public class PanoseProperty extends Property
{
    private static final long serialVersionUID = -2754664861900786434L;
	private byte[] _value;

    public PanoseProperty(byte[] v)
    {
        assert v.length == 10; 
        // The array is kept and returned as passed, with no copy, so later writes by the caller
        // change this property; the length check runs only when assertions are enabled.
        _value = v;
    }

    public byte[] getValue()
    {
        return _value;
    }

    @Override
    public boolean isEqualTo(Property p)
    {
        if(p instanceof PanoseProperty)
        {
            // Only the first 10 bytes of each array are compared.
            for(int i = 0; i < 10; ++i)
            {
                if(_value[i] != ((PanoseProperty)p)._value[i])
                    return false;
            }
            return true;
        }
        else
            return false;
    }

    @Override
    public String toString()
    {
        return "PANOSE(" + java.util.Arrays.toString(_value) + ")";
    }
}
