package com.fenlerel.office.powerpoint;

import junit.framework.Assert;

import org.apache.poi.hslf.model.aj;

public class ShapeMover
{
    public enum MoveType {BOTTOM, DOWN, UP, TOP};

    public static int moveShape(org.apache.poi.hslf.model.w shape, aj slide, MoveType moveType)
    {
        int newPos = -1;
        int pos = indexOf(shape, slide);
        // junit's assertTrue throws AssertionFailedError when the shape is not found on the slide.
        Assert.assertTrue(pos != -1);
        if (pos == -1)
            return newPos;
        slide.s(shape);
        switch (moveType)
        {
        case BOTTOM:
            slide.b(shape, 0);
            newPos = 0;
            break;
        case DOWN:
            slide.b(shape, pos - 1);
            newPos = pos - 1;
            break;
        case UP:
            slide.b(shape, pos + 1);
            newPos = pos + 1;
            break;
        case TOP:
            slide.r(shape);
            newPos = (slide.bop()).length - 1;
            break;
        }
        
        // newPos is derived from pos, which is read before slide.s(shape) is called.
        return newPos;
    }

    private static int indexOf(org.apache.poi.hslf.model.w shape, aj slide)
    {
        for (int i = 0; i < (slide.bop()).length; i++)
            if (slide.bop()[i].equals(shape))
                return i;
        return -1;
    }
    
    public static boolean isTop(org.apache.poi.hslf.model.w shape, aj slide)
    {
        org.apache.poi.hslf.model.w[] shapes = slide.bop();
        
        // bop() must not be empty; an empty array throws ArrayIndexOutOfBoundsException here and
        // in isBottom.
        return shapes[shapes.length - 1].equals(shape);
    }
    
    public static boolean isBottom(org.apache.poi.hslf.model.w shape, aj slide)
    {
        return slide.bop()[0].equals(shape);
    }
}
