package com.fenlerel.office.powerpoint;

import org.apache.poi.hslf.b.ai;
import org.apache.poi.hslf.b.w;

public class ShapeMover
{
    public enum MoveType {BOTTOM, DOWN, UP, TOP};

    public static int moveShape(w shape, ai slide, MoveType moveType)
    {
        int newPos = -1;
        int pos = indexOf(shape, slide);
        // A shape that is not on the slide fails the check in a debug run and is left alone.
        assert (pos != -1);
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
            newPos = (slide.aJE()).length - 1;
            break;
        }
        
        // newPos is derived from pos, which is read before slide.s(shape) is called.
        return newPos;
    }

    private static int indexOf(w shape, ai slide)
    {
        for (int i = 0; i < (slide.aJE()).length; i++)
            if (slide.aJE()[i].equals(shape))
                return i;
        return -1;
    }
    
    public static boolean isTop(w shape, ai slide)
    {
        w[] shapes = slide.aJE();
        
        // aJE() must not be empty; an empty array throws ArrayIndexOutOfBoundsException here and
        // in isBottom.
        return shapes[shapes.length - 1].equals(shape);
    }
    
    public static boolean isBottom(w shape, ai slide)
    {
        return slide.aJE()[0].equals(shape);
    }
}
