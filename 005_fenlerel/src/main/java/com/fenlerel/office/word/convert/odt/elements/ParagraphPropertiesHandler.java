/*
 * Handles paragraph-properties elements and sends tab-stops children to one TabStopsHandler under
 * key -200. createProperties attaches the new set to the current style: an OdtStyle gets a
 * ParagraphPropertiesExt as its property container, and any other style gets a
 * ParagraphProperties2 through setTableCellProperties. TabStopHandler later reads that
 * ParagraphProperties2 to add tab stops.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.ParagraphProperties2;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.odf.styles.handlers.PropertyElementHandler;
import com.fenlerel.office.word.convert.odt.OdtStyle;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class ParagraphPropertiesHandler extends PropertyElementHandler
{
	public ParagraphPropertiesHandler()
	{
		super("paragraph-properties");

		HashMap<String, MappedElementHandler> childElements = new HashMap<String, MappedElementHandler>();
		MappedElementHandler ep = null;

		ep = new TabStopsHandler();
		childElements.put("tab-stops", ep);

		childHandlers.put(-200, childElements);
	}

	/**
	 * Adds nothing to the inherited start handling.
	 */
	@Override
	public void startElement(String name, Attributes atts, BaseOoxmlHandler c)
	{
		super.startElement(name, atts, c);
	}

	protected PropertySet createProperties(StyleSheet styleSheet)
	{
		Style style = styleSheet.getCurrentStyle();
		PropertySet properties = null;
		if (style instanceof OdtStyle)
		{
			OdtStyle odtStyle = (OdtStyle)style;
			properties = new ParagraphPropertiesExt();
			odtStyle.setPropertyContainer((ParagraphPropertiesExt)properties);
		}
		else
		{
			properties = new ParagraphProperties2();
			style.setTableCellProperties((ParagraphProperties2)properties);
		}
		
		return properties;
	}
}
