/*
 * An immutable integer x, y pair with value equality, usable as a hash key.
 */
package com.fenlerel.pageview;

public class PagePoint {
    private final int _x;

    private final int _y;

    public PagePoint(int x, int y) {
        _x = x;
        _y = y;
    }

    public int getX() {
        return _x;
    }

    public int getY() {
        return _y;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Because the exact classes are compared, a subclass instance never equals a plain
        // PagePoint.
        if (getClass() != obj.getClass()) {
            return false;
        }

        PagePoint other = (PagePoint)obj;
        if (_x != other._x) {
            return false;
        }

        if (_y != other._y) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;
        // Equal points hash alike: (2, 3) gives 31 * (31 + 2) + 3 = 1026.
        result = prime * result + _x;
        result  = prime * result + _y;

        return result;
    }
}
