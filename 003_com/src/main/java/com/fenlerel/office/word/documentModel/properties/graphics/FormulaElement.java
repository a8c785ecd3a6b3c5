/*
 * A formula entry stored in an array property: a function code plus up to three optional
 * parameters. Equality and hashing cover the code and all three parameters, where a null parameter
 * matches only null. toString prints the function's name from FormulaHandler.formulaOperators,
 * followed by each parameter that is present.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.convert.docx.vml.FormulaHandler;
import com.fenlerel.office.word.documentModel.properties.IArrayPropertyElement;
import com.fenlerel.util.HashCodeUtil;

public class FormulaElement implements IArrayPropertyElement
{
    private static final long serialVersionUID = -1434626920122997846L;

    /**
     * toString uses this code as an index into FormulaHandler.formulaOperators, so it must lie
     * within that array's bounds or toString throws.
     */
    protected int _fun;
    protected FormulaParam _p1;
    protected FormulaParam _p2;
    protected FormulaParam _p3;

    public FormulaElement(int fun, FormulaParam p1, FormulaParam p2, FormulaParam p3)
    {
        _fun = fun; _p1 = p1; _p2 = p2; _p3 = p3;
    }

    public int getFunction()
    {
        return _fun;
    }

    public FormulaParam getParam1()
    {
        return _p1;
    }

    public FormulaParam getParam2()
    {
        return _p2;
    }

    public FormulaParam getParam3()
    {
        return _p3;
    }

    @Override
    public Object clone()
    {
        // This is a shallow copy: the new element shares the same FormulaParam objects as this
        // one.
        return new FormulaElement(_fun, _p1, _p2, _p3);
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        // Two elements are equal only when their codes match and each parameter pair is either
        // both null or equal under FormulaParam.equals.
        return ( obj instanceof FormulaElement ) &&
           ( _p1 != null || ((FormulaElement)obj)._p1 == null ) &&
           ( _p2 != null || ((FormulaElement)obj)._p2 == null ) &&
           ( _p3 != null || ((FormulaElement)obj)._p3 == null ) &&
           _fun == ((FormulaElement)obj)._fun &&
           ( _p1 == null ? ((FormulaElement)obj)._p1 == null : _p1.equals(((FormulaElement)obj)._p1) ) &&
           ( _p2 == null ? ((FormulaElement)obj)._p2 == null : _p2.equals(((FormulaElement)obj)._p2) ) &&
           ( _p3 == null ? ((FormulaElement)obj)._p3 == null : _p3.equals(((FormulaElement)obj)._p3) );
    }

    @Override
    public int hashCode()
    {
        return
          HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hashInt(23, _fun), _p1), _p2), _p3);
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        String s = new String();
        s = s + FormulaHandler.formulaOperators[_fun];
        // Absent parameters are skipped, so a formula with one parameter prints as the function
        // name, one space, then that parameter's text.
        if(_p1 != null) s = s + " " + _p1.toString();
        if(_p2 != null) s = s + " " + _p2.toString();
        if(_p3 != null) s = s + " " + _p3.toString();
        return s;
    }
}
