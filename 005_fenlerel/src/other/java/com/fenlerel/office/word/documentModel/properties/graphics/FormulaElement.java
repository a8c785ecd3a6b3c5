/*
 * Represents one shape formula as an operator index with up to three parameters, used as an
 * element of an array property. It supports value equality, hashing, shallow cloning, and a text
 * form that starts with the operator's name.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.convert.docx.vml.FormulaHandler;
import com.fenlerel.office.word.documentModel.properties.IArrayPropertyElement;
import com.fenlerel.util.HashUtils;

public class FormulaElement implements IArrayPropertyElement
{
	private static final long serialVersionUID = -1434626920122997846L;
	/**
	 * Index into FormulaHandler.formulaOperators; toString throws if the index is outside that
	 * array.
	 */
	protected int _fun;
    protected FormulaParam _p1;
    protected FormulaParam _p2;
    protected FormulaParam _p3;

    public FormulaElement (int fun, FormulaParam p1, FormulaParam p2, FormulaParam p3)
    {
        _fun = fun;
        _p1 = p1;
        _p2 = p2;
        _p3 = p3;
    }

    public int getFunction ()
    {
        return _fun;
    }

    public FormulaParam getParam1 ()
    {
        return _p1;
    }

    public FormulaParam getParam2 ()
    {
        return _p2;
    }

    public FormulaParam getParam3 ()
    {
        return _p3;
    }

    public Object clone ()
    {
        // The copy shares the same parameter objects instead of copying them.
        return new FormulaElement(_fun, _p1, _p2 ,_p3);
    }

    public boolean equals (Object o)
    {
        // Parameters are compared null-safely through FormulaParam.equals, so two elements with
        // the same function and equal parameters match.
        return (o instanceof FormulaElement)
               && (_p1 != null ? true : ((FormulaElement)o)._p1 == null) 
               && (_p2 != null ? true : ((FormulaElement)o)._p2 == null) 
               && (_p3 != null ? true : ((FormulaElement)o)._p3 == null) 
               && _fun == ((FormulaElement)o)._fun
               && (_p1 ==  null ? ((FormulaElement)o)._p1 == null : _p1.equals(((FormulaElement)o)._p1))
               && (_p2 ==  null ? ((FormulaElement)o)._p2 == null : _p2.equals(((FormulaElement)o)._p2))
               && (_p3 ==  null ? ((FormulaElement)o)._p3 == null : _p3.equals(((FormulaElement)o)._p3));

    }

    public int hashCode ()
    {
        // Hashes the same four fields that equals compares, in a fixed order, starting from seed
        // 23.
        return HashUtils.hash(
               HashUtils.hash(
               HashUtils.hash(
               HashUtils.hashInt(23, _fun ), _p1), _p2), _p3);
    }
    
    public String toString ()
    {
        String result = new String();
        result += FormulaHandler.formulaOperators[_fun];
        // Null parameters are skipped, so an element with only _p1 prints as the operator name, a
        // space, and that parameter.
        if (_p1 != null)
            result += " " + _p1.toString();
        if (_p2 != null)
            result += " " + _p2.toString();
        if (_p3 != null)
            result += " " + _p3.toString();

        return result;
    }
}
