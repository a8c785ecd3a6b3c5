package com.fenlerel.office.OOXML.theme;

import com.fenlerel.drawing.ArgbColor;

import java.util.Vector;

/**
 * A parsed fill (a:solidFill, a:gradFill, a:blipFill, a:pattFill, a:noFill), in the terms of
 * the binary fill properties.
 */
public class FillStyle {
	/** The binary fill type, -1 for no fill. */
	public int fillType = -1;
	public ArgbColor foreColor;
	public ArgbColor backColor;
	/** The picture of a blip fill (an org.apache.poi.hslf.c.a). */
	public Object picture;
	public Vector<ArgbColor> gradientColors = new Vector<ArgbColor>();
	/** Stop positions in thousandths of a percent. */
	public Vector<Integer> gradientPositions = new Vector<Integer>();
	/** 16.16 fixed point degrees. */
	public int gradientAngle;
	/** The fill rectangle of a gradient or picture, in thousandths of a percent. */
	public int fillRectLeft;
	public int fillRectTop;
	public int fillRectRight = 100000;
	public int fillRectBottom = 100000;
	/** Whether the fill is drawn (property 442). */
	public boolean fillFlag = true;
}
