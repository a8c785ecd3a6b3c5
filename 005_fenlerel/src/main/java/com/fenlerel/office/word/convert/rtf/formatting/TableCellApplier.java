/*
 * Gathers the formatting of one table cell from table-style formats, cell properties and defaults,
 * keeping the first value found for each field. Object fields use null and int fields use -1 as
 * unset. Borders come from two paths: cell properties give each side directly, while table-level
 * border properties give outer sides only at the table edges and fall back to inside borders
 * elsewhere.
 */
package com.fenlerel.office.word.convert.rtf.formatting;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

public class TableCellApplier extends StyleApplier
{

	/**
	 * Margins hold readWidth results, 0 or a value, with -1 while unset, so a source without the
	 * property leaves the margin open for later ones.
	 */
	public int marginLeft;
	public int marginRight;
	public int marginBottom;
	public int marginTop;
	public int verticalAlign;

	public WidthProperty preferredWidth;
	public BorderProperty rightBorder;
	public BorderProperty diagonalDown;
	public BorderProperty diagonalUp;
	public ColorProperty shadingColor;
	public ColorProperty patternColor;
	public int shadingPattern;

	public BooleanProperty noWrap;

	public BorderProperty topBorder;
	public BorderProperty bottomBorder;
	public BorderProperty leftBorder;

	public TableCellApplier(DocumentModel document)
	{
		super(document);
	}

	@Override
	protected void onReset()
	{
		preferredWidth = null;
		verticalAlign = -1;
		noWrap = null;
		marginTop = -1;
		marginLeft = -1;
		marginBottom = -1;
		marginRight = -1;
		topBorder = null;
		bottomBorder = null;
		leftBorder = null;
		rightBorder = null;

		diagonalDown = null;
		diagonalUp = null;
		shadingColor = null;
		patternColor = null;
		shadingPattern = -1;

	}

	/**
	 * Runs from applyDefaultStyles, so AUTO_WIDTH is used only when no style or cell property gave
	 * a width.
	 */
	@Override
	protected void onStyleDefaults()
	{
		if (preferredWidth == null)
			preferredWidth = WidthProperty.AUTO_WIDTH;
	}

	/**
	 * Example: with _row 2, _col 0 and both flags false, top and bottom come from property 1011,
	 * left from 1009 and right from 1012. Once a side is set it is kept, including by the
	 * fallbacks below.
	 */
	@Override
	protected void onBorderProps(ElementProperties props)
	{
		if (_row == 0 && topBorder == null)
			topBorder = (BorderProperty) props.getPropertyIfSet(1007);
		if (firstRowFlag && bottomBorder == null)
			bottomBorder = (BorderProperty) props.getPropertyIfSet(1008);
		if (_col == 0 && leftBorder == null)
			leftBorder = (BorderProperty) props.getPropertyIfSet(1009);
		if (firstColumnFlag && rightBorder == null)
			rightBorder = (BorderProperty) props.getPropertyIfSet(1010);

		// The fallback runs for any side still unset, including outer sides whose own property was
		// absent.
		if (topBorder == null || bottomBorder == null)
		{
			BorderProperty verticalInside = (BorderProperty) props.getPropertyIfSet(1011);
			if (topBorder == null)
				topBorder = verticalInside;
			if (bottomBorder == null)
				bottomBorder = verticalInside;
		}

		if (leftBorder == null || rightBorder == null)
		{
			BorderProperty horizontalInside = (BorderProperty) props.getPropertyIfSet(1012);
			if (leftBorder == null)
				leftBorder = horizontalInside;
			if (rightBorder == null)
				rightBorder = horizontalInside;
		}
	}

	/**
	 * A property stored as -1 reads as unset, so a later source can still fill it. Within one
	 * table format, cell properties are routed before border properties, so borders given here
	 * beat the table-level ones.
	 */
	@Override
	protected void onCellProps(ElementProperties props)
	{
		if (preferredWidth == null)
			preferredWidth = (WidthProperty) props.getPropertyIfSet(503);
		if (verticalAlign == -1)
			verticalAlign = props.getIntProperty(519, -1);
		if (noWrap == null)
			noWrap = (BooleanProperty) props.getPropertyIfSet(502);
		if (marginTop == -1)
			marginTop = readWidth(props, 504);
		if (marginLeft == -1)
			marginLeft = readWidth(props, 505);
		if (marginBottom == -1)
			marginBottom = readWidth(props, 506);
		if (marginRight == -1)
			marginRight = readWidth(props, 507);
		if (topBorder == null)
			topBorder = (BorderProperty) props.getPropertyIfSet(508);
		if (bottomBorder == null)
			bottomBorder = (BorderProperty) props.getPropertyIfSet(509);
		if (leftBorder == null)
			leftBorder = (BorderProperty) props.getPropertyIfSet(510);
		if (rightBorder == null)
			rightBorder = (BorderProperty) props.getPropertyIfSet(511);
		if (diagonalDown == null)
			diagonalDown = (BorderProperty) props.getPropertyIfSet(521);
		if (diagonalUp == null)
			diagonalUp = (BorderProperty) props.getPropertyIfSet(520);
		if (shadingColor == null)
			shadingColor = (ColorProperty) props.getPropertyIfSet(515);
		if (patternColor == null)
			patternColor = (ColorProperty) props.getPropertyIfSet(516);
		if (shadingPattern == -1)
			shadingPattern = props.getIntProperty(517, -1);
	}

}
