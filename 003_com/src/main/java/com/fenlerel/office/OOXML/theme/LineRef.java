package com.fenlerel.office.OOXML.theme;

import com.fenlerel.drawing.ArgbColor;

/**
 * A reference to a theme line style (a:lnRef) with the values it brings to the shape's line and
 * shadow. Numbers are -1 while unset.
 */
public class LineRef {
	public int index = -1;
	public ArgbColor color;
	public int width = -1;
	public int style = -1;
	/** 1 when the shadow is shown. */
	public int visible = -1;
	public int rotation;
	public int flipFlags;
}
