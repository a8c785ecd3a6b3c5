package com.fenlerel.office.word.convert.docx.model;

import com.fenlerel.office.word.documentModel.properties.ColorProperty;

/**
 * A color read from a color element: the property, or none when the element gave no usable
 * value.
 */
public class DocxColor
{
	protected ColorProperty color;

	public DocxColor()
	{
	}

	public DocxColor(ColorProperty color)
	{
		this.color = color;
	}

	public boolean isNull()
	{
		return color == null;
	}

	public ColorProperty toColorProperty()
	{
		return color;
	}
}
