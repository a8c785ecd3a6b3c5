/*
 * Holds the values of one shadow effect in public fields; clear sets every number to 0 and the
 * alignment to null.
 */
package com.fenlerel.office.powerpoint.formats.drawing;

public class ShadowData
{

    public int blurRadius;
    public int distance;
    public int direction;
    public int scaleX;
    public int scaleY;
    /**
     * Set together with alpha from one color value by the effects handler.
     */
    public int _color;
    public int alpha;
    public int skewX;
    public int skewY;
    public String alignment;

    public void clear()
    {
        blurRadius = 0;
        distance = 0;
        direction = 0;
        scaleX = 0;
        scaleY = 0;
        _color = 0;
        alpha = 0;
        skewX = 0;
        skewY = 0;
        alignment = null;
    }

}
