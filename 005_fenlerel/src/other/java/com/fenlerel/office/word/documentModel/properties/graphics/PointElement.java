/*
 * Holds a pair of x and y values of any type for use as an array-property element. clone reuses
 * the same two objects.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.IArrayPropertyElement;

public class PointElement<T> implements IArrayPropertyElement
{
    private static final long serialVersionUID = -814343257116402566L;
    
    protected T _x;
    protected T _y;
    
    public PointElement(T _x, T _y)
    {
        this._x = _x;
        this._y = _y;
    }
    
    public T getX()
    {
        return _x;
    }
    
    public T getY()
    {
        return _y;
    }
    
    @Override
    public Object clone() {
        return new PointElement<T>(_x, _y);
    }
    
    @Override
    public String toString()
    {
        // Null coordinates print as "null", so a PointElement<Integer>(3, 4) prints "3,4".
        return _x + "," + _y;
    }
}
