/*
 * Converts a table row. At row start it pushes the row's styles, reads them into
 * TableRowProperties and passes those to the writer's closeElement. Cell and covered-cell children
 * get fresh handlers that share the table's TableState. At row end the styles are popped, the
 * shared state is reset and pending text is flushed, so each row begins with reset table state.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.OdtPropertyReader;
import com.fenlerel.office.word.convert.odt.StyleStack;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class TableRowHandler extends ElementHandler {

	protected TableRowProperties rowProperties = null;
	protected TableState tableState = null;
	
	public TableRowHandler(String tagInfo, TableState tableState) {
		super(tagInfo);
		this.tableState = tableState;
	}

	@Override
	public void startElement(String uri, Attributes attributes, BaseOoxmlHandler context) {
		// Child handlers are rebuilt for each row, but all of them receive the same TableState
		// object the table passed in.
		registerChildHandlers();		
		super.startElement(uri, attributes, context);		
		
		applyStyles(attributes, context);
		
		OdtDocumentWriter documentWriter = (OdtDocumentWriter)context.getConsumer();
		StyleStack styleStack = documentWriter.getSpanContext();
		OdtPropertyReader reader = new OdtPropertyReader(styleStack);
		
		rowProperties = new TableRowProperties();
		OdtStyleConverter.applyTableRowStyle(reader, rowProperties, documentWriter);
		
		documentWriter.closeElement(rowProperties);
	}
	
	@Override
	protected void endElement(BaseOoxmlHandler context) {
		super.endElement(context);
		
		OdtDocumentWriter documentWriter = (OdtDocumentWriter)context.getConsumer();
		
		// reset runs after super.endElement, so the row's cell handlers have already ended before
		// the shared state is cleared.
		tableState.reset();
		documentWriter.flushText();
	}
	
	protected void registerChildHandlers() {
		HashMap handlers = new HashMap();
		
		handlers.put("table-cell", new TableCellHandler("table-cell", tableState));
		handlers.put("covered-table-cell", new CoveredTableCellHandler("covered-table-cell", tableState));
		
		namespaceHandlers.put(-1500, handlers);			
	}

}
