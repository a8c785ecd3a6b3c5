/*
 * Base for drawing shapes: holds a parent shape, an anchor of type i, flag and scale numbers, a
 * rotation and a flip flag.
 */
package org.apache.poi.hssf.usermodel;

public abstract class Shape2
{

    Shape2 parent;

    i anchor;

    /**
     * These defaults are fixed here; the class has no setters, so only code in the same package
     * can change them.
     */
    int propertyFlags = 0x8000040;
    
    int lineFlags = 0x8000009;

    int emuPerPixel = 0x2535;

    int rotation = 0;

    boolean flipped = false;
    
    /**
     * Creates a shape without parent or anchor.
     */
    Shape2()
    {
        parent = null;
        anchor = null;
    }

    /**
     * Creates a shape with the given parent and anchor.
     */
    Shape2(Shape2 parent, i anchor)
    {
        this.parent = parent;
        this.anchor = anchor;
    }

    public Shape2 getParent()
    {
        return parent;
    }

    public i getAnchor()
    {
        return anchor;
    }

    public int getPropertyFlags()
    {
        return propertyFlags;
    }

    public int getLineFlags()
    {
        return lineFlags;
    }


    public int getEmuPerPixel()
    {
        return emuPerPixel;
    }

    public int getRotation()
    {
        return rotation;
    }

    public boolean isFlipped()
    {
        return flipped;
    }

}
