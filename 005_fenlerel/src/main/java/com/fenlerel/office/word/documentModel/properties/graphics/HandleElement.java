/*
 * Holds one handle entry for an array property: an x and a y FormulaParam plus a list of string
 * pairs kept as _unknown. Only the two coordinates take part in equals and hashCode, so two
 * handles that differ only in that list compare equal. clone passes the same three references to a
 * new instance, so the copy shares the coordinate objects and the list with the original.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.IArrayPropertyElement;
import com.fenlerel.util.HashCodeUtil;
import com.fenlerel.util.Pair2;

import java.util.ArrayList;

public class HandleElement implements IArrayPropertyElement
{
    private static final long serialVersionUID = -2978166628921885486L;
    
    protected FormulaParam _x;
    protected FormulaParam _y;
    
    /**
     * May be null. It is stored and returned exactly as given, and equals, hashCode and toString
     * all leave it out.
     */
    protected ArrayList<Pair2<String,String>> _unknown;
    
    public HandleElement(FormulaParam _x, FormulaParam _y, ArrayList<Pair2<String,String>> unknown)
    {
        this._x = _x;
        this._y = _y;
        this._unknown = unknown;
    }
    
    public ArrayList<Pair2<String,String>> getUnknown()
    {
        return _unknown;
    }
    
    public FormulaParam getX()
    {
        return _x;
    }
    
    public FormulaParam getY()
    {
        return _y;
    }
    
    @Override
    public Object clone()
    {
        return new HandleElement(_x, _y, _unknown);
    }
    
    @Override
    public boolean equals(Object another)
    {
        // A coordinate matches when it is null on both sides, or when this side's equals accepts
        // the other side's value. For example, x null on both sides and equal y objects give true.
        return (another instanceof HandleElement) && 
            ( (_x == null) ? ((HandleElement)another)._x == null : _x.equals(((HandleElement)another)._x) ) &&
            ( (_y == null) ? ((HandleElement)another)._y == null : _y.equals(((HandleElement)another)._y) );
    }
    
    @Override
    public int hashCode()
    {
        // The hash starts from 23 and folds in _x and then _y, the same two fields that equals
        // compares, so handles that are equal hash from the same inputs.
        return HashCodeUtil.hash(HashCodeUtil.hash(23, _x), _y);
    }
    
    @Override
    public String toString()
    {
        String s = new String();
        
        s += "position=\"";
        s += ((_x == null) ? "null" : _x.toString()) + "\"";
        s += ",";
        // Only _x sits inside the position quotes. A non-null _y gets its own quotes and a null _y
        // prints bare, so x "a" and y "b" give position="a","b", while a null y gives
        // position="a",null.
        s += (_y == null) ? "null" : "\"" + _y.toString() + "\"";
        
        return s;
    }
}
