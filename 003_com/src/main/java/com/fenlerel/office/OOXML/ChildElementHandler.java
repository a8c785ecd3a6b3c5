/*
 * Hands every child element of the matched element to one fixed parse state, or makes the handler
 * skip it when that state is null or rejects the name.
 */
package com.fenlerel.office.OOXML;

import org.xml.sax.Attributes;

public class ChildElementHandler extends SimpleElementHandler
{
	private ParseState childHandler;

	public ChildElementHandler(final String elementName, final ParseState childHandler) {
		super(elementName);
		this.childHandler = childHandler;
	}

	public ChildElementHandler(final int namespaceId, final String elementName, final ParseState childHandler) {
		super(namespaceId, elementName);
		this.childHandler = childHandler;
	}

	@Override
	public void handleElement(final BaseOoxmlHandler handler, final String element, final Attributes attributes) throws OOXMLException {
		if (this.childHandler == null || !this.childHandler.accepts(element, handler)) {
			handler.redirectToSkip();
		} else {
			// The child is opened before it is pushed, so its per-element state is reset before it
			// becomes the current state.
			this.childHandler.open(element, attributes, handler);
			handler.pushState(this.childHandler);
		}
	}
}
