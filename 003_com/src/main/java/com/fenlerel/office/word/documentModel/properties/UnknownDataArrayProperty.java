package com.fenlerel.office.word.documentModel.properties;

import java.util.ArrayList;

/**
 * Data of a file that the editor does not read, kept so that it can be written back.
 */
public class UnknownDataArrayProperty extends ArrayProperty<UnknownDataElement>
{
	private static final long serialVersionUID = 1L;

	public UnknownDataArrayProperty(ArrayList<UnknownDataElement> elements)
	{
		super(elements);
	}
}
