/*
 * Mutable holder for the table being converted: its table and row properties, table end, nesting
 * depth and starting character position. It also keeps a list of properties queued by
 * addProperties until clearProperties empties it.
 */
package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;

import java.util.ArrayList;

public class TableState
{
	public ElementProperties _tableProps;
	public ElementProperties _rowProps;
	public int _tableEnd;

	public TableState()
	{
	}

	public ArrayList<ElementProperties> pendingProperties = new ArrayList<ElementProperties>();

	public int tableDepth;
	public int tableStartCp;

	public void addProperties(ElementProperties sd)
	{
		pendingProperties.add(sd);
	}

	public void clearProperties()
	{
		pendingProperties.clear();
	}

}
