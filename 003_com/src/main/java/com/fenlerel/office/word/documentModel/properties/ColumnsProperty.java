/*
 * Holds a section's text columns as an ArrayProperty of ColumnElement; getColumn reads one by
 * index through getElement.
 */
package com.fenlerel.office.word.documentModel.properties;

import java.util.ArrayList;

/**
 * The text columns of a section.
 */
public class ColumnsProperty extends ArrayProperty<ColumnElement>
{
	private static final long serialVersionUID = 1L;

	public ColumnsProperty(ArrayList<ColumnElement> columns)
	{
		super(columns);
	}

	public ColumnElement getColumn(int index)
	{
		return getElement(index);
	}
}
