/*
 * For each tab stop, creates an empty PropertySet and adds it to the current style's table-cell
 * properties, the ParagraphProperties2 that ParagraphPropertiesHandler attaches to non-OdtStyle
 * styles.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.odf.styles.handlers.PropertyElementHandler;

public class TabStopHandler extends PropertyElementHandler
{
	public TabStopHandler()
	{
		super("tab-stops");
	}

	protected PropertySet createProperties(StyleSheet styleSheet)
	{
		Style style = styleSheet.getCurrentStyle();
		PropertySet properties = new PropertySet();
		style.getTableCellProperties().addTabStop(properties);

		return properties;
	}
}
