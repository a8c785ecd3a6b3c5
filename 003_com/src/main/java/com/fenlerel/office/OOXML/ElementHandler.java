package com.fenlerel.office.OOXML;

import org.xml.sax.Attributes;

/**
 * A state for an element of a given local name in a given namespace (by id; -1, the part's main
 * namespace, when none is given).
 */
public abstract class ElementHandler extends ParseState
{
	protected String elementName;
	protected int namespaceId;

	public ElementHandler(int namespaceId, String elementName)
	{
		super();
		this.namespaceId = namespaceId;
		this.elementName = elementName;
	}

	public ElementHandler(String elementName)
	{
		this(-1, elementName);
	}

	public String getTagName()
	{
		return this.elementName;
	}

	public String getElementName()
	{
		return this.elementName;
	}

	public int getNamespaceId()
	{
		return this.namespaceId;
	}

	@Override
	public Namespace createNamespace(BaseOoxmlHandler parser)
	{
		return parser.findNamespaceById(this.namespaceId);
	}

	@Override
	public boolean accepts(String qname, BaseOoxmlHandler parser)
	{
		return isElement(qname, this.elementName, parser, getNamespace(parser));
	}

	public boolean isElement(String qname, String localName, BaseOoxmlHandler parser)
	{
		return isElement(qname, localName, parser, getNamespace(parser));
	}
}
