/*
 * Converts a table element. At start it pushes the table's styles, reads them through an
 * OdtPropertyReader into TableProperties, starts a body on the writer and opens the table element
 * there. Column, row and header-row children go to handlers that all share one TableState created
 * for this table. At end the inherited handling pops the styles, then the body is ended and the
 * shared state is dropped.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.OdtPropertyReader;
import com.fenlerel.office.word.convert.odt.StyleStack;
import com.fenlerel.office.word.documentModel.properties.TableProperties;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class TableHandler extends ElementHandler {

	protected TableProperties tableProperties = null;
	protected TableState tableState = null;
	
	public TableHandler(String tagInfo) {
		super(tagInfo);
		
	}

	@Override
	public void startElement(String uri, Attributes attributes, BaseOoxmlHandler context) {
		// TableState must exist before registerChildHandlers runs, because each child handler
		// keeps the reference it is given. Creating the state later would leave them holding null
		// or the previous table's state.
		tableState = new TableState();
		
		registerChildHandlers();
		super.startElement(uri, attributes, context);		
		
		// The table's styles are pushed before its properties are read from the stack.
		applyStyles(attributes, context);
		
		OdtDocumentWriter documentWriter = (OdtDocumentWriter)context.getConsumer();
		
		StyleStack styleStack = documentWriter.getSpanContext();
		OdtPropertyReader reader = new OdtPropertyReader(styleStack);
		
		tableProperties = new TableProperties();
		
		OdtStyleConverter.applyTableStyle(reader, tableProperties, documentWriter);
		
		// startBody here is paired with endBody in endElement.
		documentWriter.startBody();
		
		documentWriter.openElement(tableProperties);
	}
	
	protected void registerChildHandlers() {
		HashMap handlers = new HashMap();
		
		handlers.put("table-column", new TableColumnHandler("table-column", tableState));
		handlers.put("table-row", new TableRowHandler("table-row", tableState));
		handlers.put("table-header-rows", new TableRowsHandler("table-header-rows", tableState));
		
		namespaceHandlers.put(-1500, handlers);		
	}
	
	@Override
	protected void endElement(BaseOoxmlHandler context) {
		super.endElement(context);
		
		OdtDocumentWriter documentWriter = (OdtDocumentWriter)context.getConsumer();
		documentWriter.endBody();
		tableState = null;
	}

}
