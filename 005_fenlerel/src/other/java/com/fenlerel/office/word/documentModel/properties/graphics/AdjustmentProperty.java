/*
 * Holds up to eight integer adjustment values plus a byte mask that flags which of them are empty,
 * with equality, hashing and a comma-separated text form.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.util.HashUtils;

import java.util.Arrays;

public class AdjustmentProperty extends Property
{
	private static final long serialVersionUID = -589998089732664467L;
	protected int[] _adjustments;
    protected byte  _emptyMask;

    public AdjustmentProperty (int[] adjustments, byte emptyMask)
    {
        // The limit of eight matches the eight bits of the mask; it is only checked when
        // assertions are enabled.
        assert adjustments.length <= 8;
        _adjustments = adjustments;
        _emptyMask = emptyMask;
    }

    public int getAdjustment (int idx)
    {
        // An index at or past the end reads as 0, e.g. with {5, 10} getAdjustment(2) returns 0; a
        // negative index still throws.
        return idx >= _adjustments.length ? 0 : _adjustments[idx];
    }

    public byte getEmptyMask ()
    {
        return _emptyMask;
    }

    public int[] getAdjustments ()
    {
        return _adjustments;
    }

    // bit idx of the mask marks an empty adjustment
    public boolean isEmpty (int idx)
    {
        // The shift binds before the AND, so for mask 5 (binary 101) idx 0 and 2 are empty and idx
        // 1 is not.
        return (_emptyMask >> idx & 1) != 0;
    }

    public int getAdjustmentCount ()
    {
        return _adjustments.length;
    }

    public String toString ()
    {
        String result = new String();
        for (int i = 0; i < _adjustments.length; i++)
        {
            if (i != 0)
                result += ",";
            // For {5, -3, 10} this builds "5,-3,10"; an empty array gives an empty string.
            result += _adjustments[i];
        }

        return result;
    }
    
	@Override
	public boolean isEqualTo(Property prop)
	{
		// Arrays are compared element by element, so two properties built from different arrays
		// with equal contents are equal.
		return (prop instanceof AdjustmentProperty) 
			&& Arrays.equals(_adjustments, ((AdjustmentProperty)prop)._adjustments)
			&& _emptyMask == ((AdjustmentProperty)prop)._emptyMask;
	}
	
	public int hashCode()
	{
		return HashUtils.hashInt(
				HashUtils.hash(23, _adjustments), _emptyMask);
	}

}
