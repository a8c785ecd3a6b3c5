/*
 * Property container with a tab-stop list that is created empty on the first getTabStops call, so
 * callers never get null; toString prints the wrapped properties or null.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.word.convert.odt.OdtPropertyContainer;

import java.util.ArrayList;
import java.util.List;

public class ParagraphPropertiesExt extends OdtPropertyContainer
{
	private List<PropertySet> tabStops;

	public List<PropertySet> getTabStops()
	{
		if (tabStops == null)
			tabStops = new ArrayList<PropertySet>();

		return tabStops;
	}
	
	@Override
	public String toString()
	{
		return "ParagraphProperties: " + (_properties == null ? "null" : _properties.toString());
	}
}
