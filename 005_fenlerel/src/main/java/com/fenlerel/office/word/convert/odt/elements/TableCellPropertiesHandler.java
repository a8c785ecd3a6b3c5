/*
 * Supplies the property set that a table-cell-properties element fills. createProperties makes a
 * new TableCellProperties, stores it in the style sheet's current style and returns that same
 * object. Values added to it later are therefore visible through the style. startElement only
 * delegates.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.odf.styles.TableCellProperties;
import com.fenlerel.office.odf.styles.handlers.PropertyElementHandler;

import org.xml.sax.Attributes;

public class TableCellPropertiesHandler extends PropertyElementHandler {

	
	public TableCellPropertiesHandler() {
		super("table-cell-properties");
	}

	@Override
	public void startElement(String uri, Attributes attributes, BaseOoxmlHandler context) {		
		super.startElement(uri, attributes, context);	
	}

	protected PropertySet createProperties(StyleSheet stateManager) {		
		TableCellProperties tableCellProperties = new TableCellProperties();
		
		// This requires a current style. The set goes into the style's table-cell-properties slot.
		stateManager.getCurrentStyle().setTableCellProperties(tableCellProperties);
		return tableCellProperties;
	}
	
}
