/*
 * Supplies the property set for a table-column-properties element. createProperties makes a plain
 * PropertySet, stores it as the current style's drawing-page properties and returns that same
 * object. startElement only delegates.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.odf.styles.handlers.PropertyElementHandler;

import org.xml.sax.Attributes;

public class TableColumnPropertiesHandler extends PropertyElementHandler {

	
	public TableColumnPropertiesHandler() {
		super("table-column-properties");
	}

	@Override
	public void startElement(String uri, Attributes attributes, BaseOoxmlHandler context) {
		super.startElement(uri, attributes, context);		
	}

	/**
	 * Must run while the style sheet has a current style, because getCurrentStyle is dereferenced
	 * directly.
	 */
	protected PropertySet createProperties(StyleSheet stateManager) {
		PropertySet drawingPageProperties = new PropertySet();
		
		stateManager.getCurrentStyle().setDrawingPageProperties(drawingPageProperties);
		return drawingPageProperties;
	}
	
}
