/*
 * Allows at most one child under the matched element. The first child must be accepted by
 * childHandler and is opened through openChild. A second child, or one that is rejected, aborts
 * parsing with OOXMLException.
 */
package com.fenlerel.office.OOXML;

import org.xml.sax.Attributes;

public class SingleElementHandler extends ElementHandler
{
	protected ParseState childHandler;
	protected boolean consumed;

	public SingleElementHandler(final String elementName, final ParseState childHandler) {
		super(elementName);
		this.childHandler = childHandler;
	}

	public SingleElementHandler(final int namespaceId, final String elementName, final ParseState childHandler) {
		super(namespaceId, elementName);
		this.childHandler = childHandler;
	}

	@Override
	public void handleElement(final BaseOoxmlHandler parser, final String element, final Attributes attributes) throws OOXMLException {
		if (this.consumed || !this.childHandler.accepts(element, parser)) {
			throw new OOXMLException();
		}
		this.openChild(this.childHandler, parser, element, attributes);
		this.consumed = true;
	}

	@Override
	public void open(final String element, final Attributes attributes, final BaseOoxmlHandler parser) {
		// Reset for each matched element, so the one-child limit counts per occurrence of the
		// element, not per document.
		this.consumed = false;
	}
}
