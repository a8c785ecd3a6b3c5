/*
 * Shape of fixed type 8 used as another shape's property fallback; never visible in layout.
 */
package com.fenlerel.office.word.documentModel.graphics;

public class ShapeTemplate extends Shape {
    private static final long serialVersionUID = 1386955930732876265L;


    public ShapeTemplate()
    {
        super(8);
    }

    @Override
    public boolean isLayoutVisible()
    {
        return false;
    }
}
