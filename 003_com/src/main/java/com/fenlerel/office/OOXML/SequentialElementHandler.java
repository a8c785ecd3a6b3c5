/*
 * Matches child elements against an ordered rule list, moving only forward. Each child is tested
 * starting at the rule that matched last, so elements must follow rule order, but one rule may
 * match several times in a row. Subclasses must fill rules before the first child arrives.
 */
package com.fenlerel.office.OOXML;

import org.xml.sax.Attributes;

public abstract class SequentialElementHandler extends ElementHandler
{
	protected ElementRule[] rules;
	protected int cursor;

	public SequentialElementHandler(final int namespaceId, final String elementName) {
		super(namespaceId, elementName);
	}

	public SequentialElementHandler(final String elementName) {
		super(elementName);
	}

	@Override
	public void handleElement(final BaseOoxmlHandler parser, final String element, final Attributes attributes) throws OOXMLException {
		assert this.rules != null;
		for (int i = this.cursor; i < this.rules.length; ++i) {
			final ElementRule rule = this.rules[i];
			final ParseState[] parseState = {null};
			if (rule.matches(element, parser, parseState)) {
				// The cursor stays on the matching rule, not past it, so that element may repeat
				// while earlier rules can no longer match. For example, with rules [a,b,c], after
				// b an a is skipped but b or c is handled.
				this.cursor = i;
				if (parseState[0] == null) {
					parser.redirectToSkip();
				} else {
					parseState[0].open(element, attributes, parser);
					parser.pushState(parseState[0]);
				}
				return;
			}
		}
		parser.redirectToSkip();
	}

	@Override
	public void open(final String element, final Attributes attributes, final BaseOoxmlHandler parser) throws OOXMLException {
		super.open(element, attributes, parser);
		// Reset on every open, so a handler that is reused starts again at the first rule.
		this.cursor = 0;
	}
}
