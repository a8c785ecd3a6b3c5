/*
 * Handles a list element. It pushes the list's style, marks list entry on the writer's span
 * context, and creates an element stack from the id, continuation and style attributes when the
 * writer has none. endElement undoes these steps: it pops the list style if one was pushed, clears
 * the element stack when listInfo is set, and leaves the list. The fields carry the writer objects
 * and list data from an element's start to its end.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.word.convert.odt.ElementStack;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.odf.styles.ListStyle;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.odf.styles.StyleStack;

import org.xml.sax.Attributes;

public class ListHandler extends MappedElementHandler {

	private StyleStack listWriter = null;
	private StyleSheet styleCatalog = null;
	private ListStyle listStyle = null;

	private ElementStack listInfo = null;
	
	public ListHandler() {
		super("list");
	}

	@Override
	public void startElement(String uri, Attributes attributes,
			BaseOoxmlHandler context) {
		// Fresh list-header and list-item handlers are built on every start, so each list element
		// gets its own child handler instances.
		childEntries = new ElementRule[] { new ElementRule(-600,
				"list-header", new ListHeaderHandler()),
				new ElementRule(-600,
						"list-item", new ListItemHandler()) };
		
		super.startElement(uri, attributes, context);
		
		OdtDocumentWriter documentWriter = (OdtDocumentWriter)context.getConsumer();
		styleCatalog = documentWriter.getStateManager();	
		listWriter = documentWriter.getSpanContext();		
		
		// register the list style if defined
		String styleName = getAttribute(attributes, "style-name", -600, context);	
		// A style is pushed only when the catalog finds one. endElement pops under the same null
		// test, which keeps pushes and pops paired.
		listStyle = styleCatalog.getListStyle(styleName);
		if (listStyle != null) {
			listWriter.pushListStyle(listStyle);
		}
		
		// listInfo is assigned only in this branch, and endElement clears the writer's stack only
		// when listInfo is non-null.
		if (documentWriter.getElementStack() == null) {
			String listId = attributes.getValue("xml:id");
			String continueList = getAttribute(attributes, "continue-list", -600, context);
			String continueNumbering = getAttribute(attributes, "continue-numbering", -600, context);
			listInfo = new ElementStack(listId, continueList, styleName, continueNumbering);
			
			documentWriter.setNodeStack(listInfo);
		}
		
		// Paired with leaveList at the end of endElement.
		listWriter.enterList();
	}

	@Override
	protected void endElement(BaseOoxmlHandler context) {
		super.endElement(context);

		if (listStyle != null) {			
			listWriter.popListStyle();
		}
		
		if (listInfo != null)
			((OdtDocumentWriter)context.getConsumer()).setNodeStack(null);
		
		listWriter.leaveList();
	}
}
