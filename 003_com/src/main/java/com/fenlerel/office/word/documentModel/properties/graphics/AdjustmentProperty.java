/*
 * Holds up to eight integer adjustment values together with a byte whose bits flag which of those
 * indexes are empty; equality, hashing and the comma-joined text form all work from these fields.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.util.HashCodeUtil;

import java.util.Arrays;

public class AdjustmentProperty extends Property
{
    private static final long serialVersionUID = -589998089732664467L;
    
    /**
     * The caller's array is stored as is, not copied, and getAdjustments hands back this same
     * array, so changes made on either side show through.
     */
    protected int[] _adjustments;
    
    protected byte _emptyMask;

    public AdjustmentProperty(int adjustments[], byte emptyMask)
    {
        // This check runs only when assertions are enabled, and the cap of eight matches the eight
        // bits of the byte mask.
        assert adjustments.length <= 8;
        _adjustments = adjustments;
        _emptyMask = emptyMask;
    }
    
    @Override
    public boolean isEqualTo(Property property)
    {
        return property instanceof AdjustmentProperty
               && Arrays.equals(_adjustments,
                                ((AdjustmentProperty) property)._adjustments)
               && _emptyMask == ((AdjustmentProperty) property)._emptyMask;
    }

    public int[] getAdjustments()
    {
        return _adjustments;
    }
    
    public int getAdjustmentCount()
    {
        return _adjustments.length;
    }
    
    @Override
    public int hashCode()
    {
        return
          HashCodeUtil.hashInt(HashCodeUtil.hash(23, _adjustments), _emptyMask);
    }
    
    public int getAdjustment(int index)
    {
        // An index at or past the end gives 0, for example index 3 of a two-value array; a
        // negative index still reaches the array and throws.
        return index >= _adjustments.length ? 0 : _adjustments[index];
    }

    // One bit per adjustment index in the empty mask
    public boolean isEmpty(int index)
    {
        // The wanted bit is shifted down to position 0 and tested; for example, mask 0b101 marks
        // indexes 0 and 2 as empty.
        return (_emptyMask >> index & 0x01) != 0;
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        String s = new String(); 
        // An empty array yields an empty string, and the mask is not printed.
        for(int i = 0; i < _adjustments.length; i++)
        {
            if(i != 0) s = s + ",";
            s = s + _adjustments[i];
        }
        
        return s;
    }
}
