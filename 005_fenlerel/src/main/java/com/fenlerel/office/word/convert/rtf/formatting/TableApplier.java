/*
 * Collects table, row and cell formatting into public fields through three StyleApplier hooks.
 * Object-valued fields use null and int fields use -1 to mean not yet found, and onReset sets
 * every field back to that marker. onBorderProps and onTableProps fill only unset fields, so the
 * first property set with a value wins. onStyleDefaults then gives cellFlags and widthProperty
 * fallbacks. It must come last, because a default set earlier would block real values.
 */
package com.fenlerel.office.word.convert.rtf.formatting;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

public class TableApplier extends StyleApplier
{
	/**
	 * The int fields hold plain values, not property objects, so -1 doubles as the unset marker. A
	 * property whose real value is -1 leaves its field open to later sets.
	 */
	public ColorProperty backgroundColor;
	public ColorProperty borderColor;
	public int cellFlags;
	public int cellSpacing;
	public BooleanProperty cantSplit;
	public int preferredWidth;
	public BooleanProperty headerRow;
	public int rowIndent;
	public BorderProperty bottomBorder;
	public BorderProperty insideHorizontalBorder;
	public BorderProperty insideVerticalBorder;
	public BorderProperty leftBorder;
	public BorderProperty rightBorder;
	public BorderProperty topBorder;
	public int shadingPattern;
	public int _alignment;
	public int _height;
	public WidthProperty widthProperty;
	public int marginTop;
	public int marginBottom;
	public int marginLeft;
	public int marginRight;
	public BooleanProperty noWrap;
	
	@Override
	protected void onReset()
	{
		// All twenty-three fields return to null or -1. Any field missed here would stay filled
		// and ignore the next pass.
		headerRow = null;
		rowIndent = -1;
		_height = -1;
		cantSplit = null;
		preferredWidth = -1;
		_alignment = -1;
		cellFlags = -1;
		widthProperty = null;
		
		cellSpacing = -1;
		marginTop = -1;
		marginBottom = -1;
		marginLeft = -1;
		marginRight = -1;
		topBorder = null;
		bottomBorder = null;
		leftBorder = null;
		rightBorder = null;
		insideHorizontalBorder = null;
		insideVerticalBorder = null;
		borderColor = null;
		backgroundColor = null;
		shadingPattern = -1;
		noWrap = null;
	}
	
	public TableApplier(DocumentModel documentModel)
	{
		super(documentModel);
	}
	
	// Only values that are still unset (-1 or null) are taken from the properties
	@Override
	protected void onBorderProps(ElementProperties p)
	{
		// getIntProperty gets -1 as its second argument, the same marker the field starts with, so
		// an id missing from this set leaves cellFlags unset.
		if (cellFlags == -1)
			cellFlags = p.getIntProperty(1018,
					-1);
		
		if (widthProperty == null)
			widthProperty = (WidthProperty) p.getPropertyIfSet(
					1000);
		
		if (_alignment == -1)
			_alignment = p.getIntProperty(
					1013, -1);
		
		// readWidth is a base-class helper. Its result goes straight into the field, and the field
		// counts as filled whenever that result is anything but -1.
		if (preferredWidth ==  -1)
			preferredWidth = readWidth(p, 1001);
		
		if (cellSpacing ==  -1)
			cellSpacing = readWidth(p, 1002);
		
		if (marginTop ==  -1)
			marginTop = readWidth(p, 1003);
		if (marginBottom ==  -1)
			marginBottom = readWidth(p, 1004);
		if (marginLeft ==  -1)
			marginLeft = readWidth(p, 1005);
		if (marginRight ==  -1)
			marginRight = readWidth(p, 1006);
		
		if (topBorder == null)
			topBorder = (BorderProperty) p.getPropertyIfSet(1007);
		if (bottomBorder == null)
			bottomBorder = (BorderProperty) p.getPropertyIfSet(1008);
		if (leftBorder == null)
			leftBorder = (BorderProperty) p.getPropertyIfSet(1009);
		if (rightBorder == null)
			rightBorder = (BorderProperty) p.getPropertyIfSet(1010);
		if (insideHorizontalBorder == null)
			insideHorizontalBorder = (BorderProperty) p.getPropertyIfSet(1011);
		if (insideVerticalBorder == null)
			insideVerticalBorder = (BorderProperty) p.getPropertyIfSet(1012);
		
		if (borderColor == null)
			borderColor = (ColorProperty) p.getPropertyIfSet(1014);
		
		if (backgroundColor == null)
			backgroundColor = (ColorProperty) p.getPropertyIfSet(1015);
		
		if (shadingPattern == -1)
			shadingPattern = p.getIntProperty(1016, -1);
		
		if (noWrap == null)
			noWrap = (BooleanProperty) p.getPropertyIfSet(1017);
	}
	
	@Override
	protected void onTableProps(ElementProperties p)
	{
		if (headerRow == null)
			headerRow = (BooleanProperty) p.getPropertyIfSet(1100);
		
		if (rowIndent == -1)
			rowIndent = p.getIntProperty(1103, -1);
		
		if (_height == -1)
			_height = p.getIntProperty(1102, -1);
		
		if (cantSplit == null)
			cantSplit = (BooleanProperty) p.getPropertyIfSet(TableRowProperties.cantSplitId);
		
		// preferredWidth and _alignment are also filled in onBorderProps from other ids, and
		// whichever hook runs first with a value decides them. Example: if onBorderProps finds id
		// 1013 holding 2, the alignmentId value here is ignored.
		if (preferredWidth == -1)
			preferredWidth = readWidth(p, TableRowProperties.rowWidthId);
		
		if (_alignment == -1)
			_alignment = p.getIntProperty(TableRowProperties.alignmentId, -1);
	}
	
	@Override
	protected void onStyleDefaults()
	{
		// Only these two fields get defaults. Every other field that no set supplied stays at -1
		// or null after the pass.
		if (cellFlags == -1)
			cellFlags = 0;
		
		if (widthProperty == null)
			widthProperty = WidthProperty.AUTO_WIDTH;
	}
}
