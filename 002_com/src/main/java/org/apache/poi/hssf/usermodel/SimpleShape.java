/*
 * A shape with a settable type number that starts at 1, built either detached or with a parent and
 * anchor passed to Shape2.
 */
package org.apache.poi.hssf.usermodel;

public class SimpleShape extends Shape2
{

    int shapeType = 1;

    /*
     * Creates a new instance of SimpleShape
     */
    SimpleShape()
    {
    }

    SimpleShape(Shape2 parent, i anchor)
    {
        super(parent, anchor);
    }

    public int getShapeType()
    {
        return shapeType;
    }

    public void setShapeType(int shapeType)
    {
        this.shapeType = shapeType;
    }

}
