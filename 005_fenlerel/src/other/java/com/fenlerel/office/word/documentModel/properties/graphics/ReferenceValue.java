/*
 * Holds an int that is either a literal number or, when the flag is set, a reference into a
 * formula list. equals and hashCode use both parts, so 5 and formula reference 5 are different
 * values.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.util.HashCodeUtils;

import java.io.Serializable;

public class ReferenceValue implements Serializable
{
    private static final long serialVersionUID = 5500607616220845434L;
    
    protected int _value;
    protected boolean _formulaRef;
    
    public ReferenceValue(int value, boolean isFormulaRef)
    {
        this._value = value;
        this._formulaRef = isFormulaRef;
    }
    
    /**
     * The single-argument form always creates a literal, not a formula reference.
     */
    public ReferenceValue(int value)
    {
        this._value = value;
        this._formulaRef = false;
    }
    
    public int getValue()
    {
        return _value;
    }
    
    public boolean isFormulaRef()
    {
        return _formulaRef;
    }
    
    @Override
    public boolean equals(Object another)
    {
        // Both the flag and the number must match.
        return another != null && another instanceof ReferenceValue &&
               this._formulaRef == ((ReferenceValue)another)._formulaRef &&
               this._value == ((ReferenceValue)another)._value;
    }
    
    @Override
    public int hashCode()
    {
        return HashCodeUtils.hashCode(HashCodeUtils.hashCode(23, _value), _formulaRef);
    }
    
    @Override
    public String toString()
    {
        // For example, a formula reference with value 3 prints "@3", and a literal 3 prints "3".
        return (_formulaRef) ? "@" + Integer.toString(_value) : Integer.toString(_value);
    }
}
