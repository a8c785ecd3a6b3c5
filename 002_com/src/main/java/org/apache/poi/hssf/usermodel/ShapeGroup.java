/*
 * A shape holding child shapes and bounds from (x1, y1) to (x2, y2); children starts null, and all
 * fields are set only by code in the same package.
 */
package org.apache.poi.hssf.usermodel;

import java.util.List;

public class ShapeGroup extends Shape2 implements ChildContainer
{
    List children;

    int x1;

    int y1;

    int x2;

    int y2;

    @Override
    public List getChildren()
    {
        return children;
    }

    public int getX1()
    {
        return x1;
    }

    public int getY1()
    {
        return y1;
    }

    public int getX2()
    {
        return x2;
    }

    public int getY2()
    {
        return y2;
    }

}
