package com.fenlerel.office.OOXML.theme;

/**
 * One line style of the theme's format scheme, or the border of a table cell.
 */
public class LineStyle {
	public LineRef line;
}
