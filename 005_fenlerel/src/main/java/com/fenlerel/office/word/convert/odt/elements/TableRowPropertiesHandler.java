/*
 * Supplies the property set for a table-row-properties element. createProperties makes a
 * ListPropertySet, stores it as the current style's list properties and returns that same object,
 * which callers see only as a PropertySet. startElement only delegates.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.ListPropertySet;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.odf.styles.handlers.PropertyElementHandler;

import org.xml.sax.Attributes;

public class TableRowPropertiesHandler extends PropertyElementHandler {

	
	public TableRowPropertiesHandler() {
		super("table-row-properties");
	}

	@Override
	public void startElement(String uri, Attributes attributes, BaseOoxmlHandler context) {
		super.startElement(uri, attributes, context);		
	}
	
	protected PropertySet createProperties(StyleSheet stateManager) {
		ListPropertySet listPropertySet = new ListPropertySet();
		
		stateManager.getCurrentStyle().setListProperties(listPropertySet);
		return listPropertySet;
	}	
}
