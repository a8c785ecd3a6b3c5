/*
 * Handles a list header by dispatching its paragraph, hyperlink and nested list children through
 * handlers registered once, in the constructor, under key -600.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;

import java.util.HashMap;

public class ListHeaderHandler extends MappedElementHandler {

	public ListHeaderHandler(){
		super("list-header");
	
		HashMap handlers = new HashMap();
	
		handlers.put("p", new ParagraphHandler("p"));
		handlers.put("a", new HyperlinkHandler("a"));
		handlers.put("list", new ListHandler());
		
		namespaceHandlers.put(-600, handlers);		
	}

}
