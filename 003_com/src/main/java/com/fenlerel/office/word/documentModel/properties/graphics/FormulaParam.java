/*
 * One formula operand: a type code that selects the operand's name in
 * FormulaHandler.formulaOperands, plus an optional integer value. Equality, hashing and the text
 * form all use both fields.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.convert.docx.vml.FormulaHandler;
import com.fenlerel.util.HashCodeUtil;

import java.io.Serializable;

public class FormulaParam implements Serializable
{
    private static final long serialVersionUID = -2851791095714629928L;

    /**
     * The type must be non-null, because equals and toString dereference it, and its byte value
     * must be a valid index into formulaOperands.
     */
    protected Byte _type;
    protected Integer _value;

    public FormulaParam(Byte type, Integer value)
    {
        _type = type; _value = value;
    }

    public Byte getType()
    {
        return _type;
    }

    public Integer getValue()
    {
        return _value;
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        return ( obj instanceof FormulaParam ) &&
           ( _value == null ? ((FormulaParam)obj)._value == null : _value.equals(((FormulaParam)obj)._value) ) &&
           _type.equals(((FormulaParam)obj)._type);
    }

    @Override
    public int hashCode()
    {
        return
          HashCodeUtil.hash(HashCodeUtil.hash(23, _type), _value);
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        String s = new String();
        // Only these operand types carry a value
        if(_type.byteValue() == 0 || _type.byteValue() == 1 || _type.byteValue() == 17)
        {
            // The value is appended with no separator, so type 0 with value 5 prints that
            // operand's name followed directly by 5; a null value appends the text null.
            s = s + FormulaHandler.formulaOperands[_type.byteValue()] + _value;
        }
        else
        {
            // For any other type, only the operand name is printed, and any stored value is left
            // out.
            s = s + FormulaHandler.formulaOperands[_type.byteValue()];
        }

        return s;
    }
}
