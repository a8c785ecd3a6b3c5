/*
 * Holds one shadow's values as public fields; clear sets every int to 0, including scaleX and
 * scaleY, and sets align to null.
 */
package com.fenlerel.office.powerpoint.formats.shapes2;

public class ShadowProperties
{	
	public int _color;
	public int blurRadius;
	public int distance;
	public int direction;
	public int scaleX;
	public int scaleY;
	public int alpha;
	public int skewX;
	public int skewY;
	public String align;
	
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
		align = null;
	}
}
