/*
 * Handles a group of header rows. It pushes the group's styles and sends each table-row child to a
 * new TableRowHandler that shares the table's TableState. The inherited end handling pops the
 * styles.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class TableRowsHandler extends ElementHandler {

	protected TableState tableState = null;
	
	public TableRowsHandler(String tagInfo, TableState tableState) {
		super(tagInfo);
		this.tableState = tableState;
	}

	@Override
	public void startElement(String uri, Attributes attributes, BaseOoxmlHandler context) {
		registerChildHandlers();		
		super.startElement(uri, attributes, context);		
		
		// The group's styles stay on the stack while nested rows read it, because they are popped
		// only when the group ends.
		applyStyles(attributes, context);		
	}
	
	@Override
	protected void endElement(BaseOoxmlHandler context) {
		super.endElement(context);		
	}
	
	protected void registerChildHandlers() {
		HashMap handlers = new HashMap();
		
		handlers.put("table-row", new TableRowHandler("table-row", tableState));
		
		namespaceHandlers.put(-1500, handlers);			
	}

}
