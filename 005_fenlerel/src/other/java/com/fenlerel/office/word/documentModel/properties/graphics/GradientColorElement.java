/*
 * Pairs a colour with a percentage position as one element of an array property, with cloning and
 * a short text form.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.IArrayPropertyElement;

public class GradientColorElement implements IArrayPropertyElement
{
	private static final long serialVersionUID = 4498464263511779473L;
	protected float _percentage;
    protected int _color;

    public GradientColorElement (float percentage, int color)
    {
        _percentage = percentage;
        _color = color;
    }

    public Object clone ()
    {
        return new GradientColorElement(_percentage, _color);
    }

    public float getPercentage ()
    {
        return _percentage;
    }

    public int getColor ()
    {
        return _color;
    }

    public String toString ()
    {
        // The percentage is truncated and the colour is written as unpadded hex, e.g. 37.9 and 255
        // give "37% #ff".
        return (int)_percentage + "% " + "#" + Integer.toHexString(_color);
    }

}
