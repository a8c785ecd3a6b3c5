/*
 * Handles a notes configuration element by storing its note-class first and then running the
 * inherited start handling. createProperties registers the new PropertySet with an
 * OdtStateManager, as secondary properties for endnotes and as primary properties for footnotes.
 * For other classes, or for another style sheet type, the set is still returned but not
 * registered.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.odf.styles.handlers.PropertyElementHandler;
import com.fenlerel.office.word.convert.odt.OdtStateManager;

import org.xml.sax.Attributes;

public class NotesConfigurationHandler extends PropertyElementHandler
{
	protected String noteClass = null;
	
	public NotesConfigurationHandler()
	{
		super("notes-configuration");
	}

	@Override
	public void startElement(String name, Attributes atts, BaseOoxmlHandler c)
	{
		noteClass = getAttributeValue(atts, "note-class", -600, c);

		super.startElement(name, atts, c);
	}
	
	protected PropertySet createProperties(StyleSheet styleSheet)
	{
		PropertySet properties = new PropertySet();
		
		if (styleSheet instanceof OdtStateManager)
		{
			OdtStateManager stateManager = (OdtStateManager)styleSheet;
			
			if ("endnote".equals(noteClass))
				stateManager.setSecondaryProperties(properties);
			else if ("footnote".equals(noteClass))
				stateManager.setPrimaryProperties(properties);
		}
		
		return properties;
	}
}
