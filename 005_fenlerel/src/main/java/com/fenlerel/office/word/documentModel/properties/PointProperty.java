/*
 * Holds an x and y pair as a Property; two points match only when both coordinates are equal.
 */
package com.fenlerel.office.word.documentModel.properties;

public class PointProperty extends Property
{
    private static final long serialVersionUID = 2756060697337285818L;
	private int _x;
    private int _y;
    
    public PointProperty(int x, int y)
    {
        _x = x;
        _y = y;
    }
    
    public int getX() { return _x; }

    public int getY() { return _y; }

    @Override
    public boolean isEqualTo(Property p)
    {
        return !(p instanceof PointProperty) ? false :
            this._x == ((PointProperty)p)._x && this._y == ((PointProperty)p)._y; 
    }

    @Override
    public String toString()
    {
        // Prints as "x,y" with no space, e.g. "3,4".
        return _x + "," + _y;
    }
}
