package com.fenlerel.office.OOXML.theme;

import com.fenlerel.office.OOXML.shape.api.text.TextStyle;

/**
 * The style of one part of a table style (wholeTbl, firstRow, band1H...), or of one cell once
 * the parts that apply to it are merged: the text style of tcTxStyle, the fill and the eight
 * borders of tcStyle (0 left, 1 right, 2 top, 3 bottom, 4 insideH, 5 insideV, 6 tl2br, 7 tr2bl).
 */
public class TableCellStyle {
	public TextStyle textStyle;
	public FillStyle fill;
	public LineStyle[] borders = new LineStyle[8];
}
