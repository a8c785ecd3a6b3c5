/*
 * One gradient stop, made of a position given as a percentage and a colour held as an int, printed
 * as the whole-number percentage and the colour in hex.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.IArrayPropertyElement;

public class GradientColorElement implements IArrayPropertyElement
{
    private static final long serialVersionUID = 4498464263511779473L;
    
    protected float _percentage;
    protected int _color;

    public GradientColorElement(float percentage, int color)
    {
        _percentage = percentage;
        _color = color;
    }
    
    public float getPercentage()
    {
        return _percentage;
    }
    
    @Override
    public Object clone()
    {
        return new GradientColorElement(_percentage, _color);
    }
    
    public int getColor()
    {
        return _color;
    }
    
    @Override
    public String toString()
    {
        // The cast truncates the percentage and toHexString drops leading zeros, so (50.7f,
        // 0x00ff00) prints "50% #ff00".
        return (int)_percentage + "% #" + Integer.toHexString(_color);
    }
    
}
