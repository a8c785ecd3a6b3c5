/*
 * Pairs an element name and a namespace id with the parse state that handles that element. A null
 * state means the element is recognised but skipped. Sequential handlers test rules in order
 * through matches, which hands back the state through a one-slot array.
 */
package com.fenlerel.office.OOXML;

public class ElementRule
{
	public String elementName;
	public ParseState handler;
	public boolean consumeMatch;
	public int namespaceId;

	public ElementRule(final int namespaceId, final String elementName, final ParseState handler) {
		super();
		this.elementName = elementName;
		this.handler = handler;
		this.namespaceId = namespaceId;
		this.consumeMatch = false;
	}

	/**
	 * A rule for an element of the part's main namespace (id -1).
	 */
	public ElementRule(final String elementName, final ParseState handler) {
		this(-1, elementName, handler);
	}

	public ElementRule(final String elementName, final ParseState handler, final boolean consumeMatch) {
		this(-1, elementName, handler, consumeMatch);
	}

	/**
	 * This rule has no handler, so a SequentialElementHandler that matches it skips the element's
	 * content.
	 */
	public ElementRule(final int namespaceId, final String elementName) {
		super();
		this.elementName = elementName;
		this.namespaceId = namespaceId;
		this.handler = null;
		this.consumeMatch = false;
	}

	public ElementRule(final int namespaceId, final String elementName, final ParseState handler, final boolean consumeMatch) {
		super();
		this.elementName = elementName;
		this.handler = handler;
		this.namespaceId = namespaceId;
		this.consumeMatch = consumeMatch;
	}

	public boolean matches(final String otherElementName, final BaseOoxmlHandler handler, final ParseState[] parseState) {
		// The namespace id is turned into a Namespace through the handler on every call. Slot 0
		// receives the rule's handler, which may be null, only on a match and is left unchanged
		// otherwise.
		boolean retval = ParseState.isElement(otherElementName, this.elementName, handler, handler.findNamespaceById(this.namespaceId));
		if (retval) {
			parseState[0] = this.handler;
		}
		return retval;
	}
}
