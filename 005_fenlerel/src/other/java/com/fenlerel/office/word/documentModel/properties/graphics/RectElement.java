/*
 * Holds four ReferenceValue edges, for left, top, right and bottom, as an array-property element.
 * The edges can be given as ReferenceValues directly or as plain ints. clone reuses the same four
 * objects.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.IArrayPropertyElement;

public class RectElement implements IArrayPropertyElement
{
    private static final long serialVersionUID = -5866662919552322661L;
    
    protected ReferenceValue _left;
    protected ReferenceValue _top;
    protected ReferenceValue _right;
    protected ReferenceValue _bottom;
    
    public RectElement(ReferenceValue _left, ReferenceValue _top, ReferenceValue _right, ReferenceValue _bottom)
    {
        this._left = _left;
        this._top = _top;
        this._right = _right;
        this._bottom = _bottom;
    }
    
    /**
     * Wraps each int as a non-formula ReferenceValue. This is the same as passing new
     * ReferenceValue(n) for each edge.
     */
    public RectElement(int _left, int _top, int _right, int _bottom)
    {
        this._left = new ReferenceValue(_left);
        this._top = new ReferenceValue(_top);
        this._right = new ReferenceValue(_right);
        this._bottom = new ReferenceValue(_bottom);
    }
    
    public ReferenceValue getLeft()
    {
        return _left;
    }
    
    public ReferenceValue getTop()
    {
        return _top;
    }
    
    public ReferenceValue getRight()
    {
        return _right;
    }
    
    public ReferenceValue getBottom()
    {
        return _bottom;
    }
    
    @Override
    public Object clone()
    {
        return new RectElement(_left, _top, _right, _bottom);
    }
    
    @Override
    public String toString()
    {
        // Edges are separated by a comma and a space, and formula references print with an @
        // prefix. For example, new RectElement(0, 0, 100, 50) prints "0, 0, 100, 50".
        return _left + ", " + _top + ", " + _right + ", " + _bottom; 
    }
}
