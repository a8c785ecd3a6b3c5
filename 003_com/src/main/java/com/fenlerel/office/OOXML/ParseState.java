package com.fenlerel.office.OOXML;

import org.xml.sax.Attributes;

/**
 * One open element as BaseOoxmlHandler sees it. The parser calls open when the element starts,
 * handleElement for each child element, characters for its text and close when it ends; close
 * takes the state off the stack and tells the enclosing state through childEnded.
 *
 * Handlers name these steps in several ways (begin, startElement, onStart..., handleChild,
 * onChildStart..., endElement, end, onClose...). Each step runs the next name in turn, so an
 * override of any of them is reached.
 */
public abstract class ParseState
{
	public ParseState()
	{
		super();
	}

	/**
	 * Compares a qualified name with a local name in a namespace: "w:p" is "p" in the namespace
	 * whose prefix is "w:". With no namespace known the prefix of the name is ignored.
	 */
	public static boolean isElement(String qname, String localName, BaseOoxmlHandler parser, Namespace namespace)
	{
		if (qname == null || localName == null)
			return false;
		if (namespace == null)
		{
			int colon = qname.lastIndexOf(':');
			return qname.regionMatches(colon + 1, localName, 0, localName.length())
					&& qname.length() - colon - 1 == localName.length();
		}
		String prefix = namespace.getPrefix();
		return qname.length() == prefix.length() + localName.length()
				&& qname.startsWith(prefix)
				&& qname.endsWith(localName);
	}

	/**
	 * Strips the namespace's prefix from a qualified name. A name in another namespace comes back
	 * whole.
	 */
	public static String localName(String qname, Namespace namespace)
	{
		if (namespace == null)
			return qname;
		String prefix = namespace.getPrefix();
		if (prefix.length() > 0 && qname.startsWith(prefix))
			return qname.substring(prefix.length());
		return qname;
	}

	public static String getLocalName(String qname, Namespace namespace)
	{
		return localName(qname, namespace);
	}

	public static String stripPrefix(String qname, Namespace namespace)
	{
		return localName(qname, namespace);
	}

	/**
	 * The value of an attribute given by its local name in a namespace; an attribute with no
	 * prefix is taken too.
	 */
	public static String getAttributeNS(Attributes attributes, String name, Namespace namespace)
	{
		if (attributes == null)
			return null;
		String value = null;
		if (namespace != null && namespace.getPrefix().length() > 0)
			value = attributes.getValue(namespace.getPrefix() + name);
		if (value == null)
			value = attributes.getValue(name);
		return value;
	}

	// ---- namespace of this state

	public Namespace getNamespace(BaseOoxmlHandler parser)
	{
		return createNamespace(parser);
	}

	/**
	 * The main namespace of the part, which every namespace map gives the id -1.
	 */
	public Namespace createNamespace(BaseOoxmlHandler parser)
	{
		return parser.findNamespaceById(-1);
	}

	public String localName(String qname, BaseOoxmlHandler parser)
	{
		return localName(qname, getNamespace(parser));
	}

	public String getLocalName(String qname, BaseOoxmlHandler parser)
	{
		return localName(qname, getNamespace(parser));
	}

	public String getAttribute(Attributes attributes, String name, BaseOoxmlHandler parser)
	{
		return getAttributeNS(attributes, name, getNamespace(parser));
	}

	public String getAttributeValue(Attributes attributes, String name, BaseOoxmlHandler parser)
	{
		return getAttribute(attributes, name, parser);
	}

	public String getAttributeValueNS(Attributes attributes, String name, int namespaceId, BaseOoxmlHandler parser)
	{
		return getAttributeNS(attributes, name, parser.findNamespaceById(namespaceId));
	}

	public String getAttribute(Attributes attributes, String name, int namespaceId, BaseOoxmlHandler parser)
	{
		return getAttributeValueNS(attributes, name, namespaceId, parser);
	}

	public String getAttributeValue(Attributes attributes, String name, int namespaceId, BaseOoxmlHandler parser)
	{
		return getAttributeValueNS(attributes, name, namespaceId, parser);
	}

	/**
	 * True when this state takes the element; the parser asks before opening the root state.
	 */
	public boolean accepts(String qname, BaseOoxmlHandler parser)
	{
		return true;
	}

	/**
	 * Namespace declarations on the children of this element are read only when this is true.
	 */
	public boolean parsesNamespaces()
	{
		return true;
	}

	// ---- element start

	public void open(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException
	{
		onStart(qname, attributes, parser);
	}

	public void onStart(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException
	{
		begin(qname, attributes, parser);
	}

	public void begin(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException
	{
		startElement(qname, attributes, parser);
	}

	public void startElement(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException
	{
		handleStart(qname, attributes, parser);
	}

	public void handleStart(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException
	{
		elementStarted(qname, attributes, parser);
	}

	public void elementStarted(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException
	{
		parseStart(qname, attributes, parser);
	}

	public void parseStart(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException
	{
		beginElement(qname, attributes, parser);
	}

	public void beginElement(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException
	{
		onStartElement(qname, attributes, parser);
	}

	public void onStartElement(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException
	{
	}

	// ---- child elements

	/**
	 * Called for each child element. Unless a handler takes it, the child and its subtree are
	 * skipped.
	 */
	public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
	{
		handleChild(parser, qname, attributes);
	}

	public void handleChild(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
	{
		startChildElement(parser, qname, attributes);
	}

	public void startChildElement(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
	{
		onChildStart(parser, qname, attributes);
	}

	public void onChildStart(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
	{
		handleOther(parser, qname, attributes);
	}

	public void handleOther(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
	{
		onChildElement(parser, qname, attributes);
	}

	public void onChildElement(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
	{
		childElementStarted(parser, qname, attributes);
	}

	public void childElementStarted(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
	{
		parseChild(parser, qname, attributes);
	}

	public void parseChild(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
	{
		onUnhandledChildStart(parser, qname, attributes);
	}

	public void onUnhandledChildStart(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
	{
		onElementStart(parser, qname, attributes);
	}

	public void onElementStart(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
	{
		startUnknownChild(parser, qname, attributes);
	}

	/**
	 * The last step for a child: states with child tables look the child up here; otherwise it is
	 * skipped.
	 */
	public void startUnknownChild(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
	{
		parser.redirectToSkip();
	}

	/**
	 * Opens the child state for the element and makes it the current one.
	 */
	public void startChild(ParseState child, BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
	{
		child.open(qname, attributes, parser);
		parser.pushState(child);
	}

	public void openChild(ParseState child, BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
	{
		startChild(child, parser, qname, attributes);
	}

	public void handleChild(ParseState child, BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
	{
		startChild(child, parser, qname, attributes);
	}

	public void delegate(ParseState child, BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
	{
		startChild(child, parser, qname, attributes);
	}

	public void characters(BaseOoxmlHandler parser, char[] ch, int start, int length) throws OOXMLException
	{
	}

	/**
	 * Called when a child state has closed; child is null for a skipped element.
	 */
	public void childEnded(BaseOoxmlHandler parser, ParseState child) throws OOXMLException
	{
		onChildEnd(parser, child);
	}

	public void onChildEnd(BaseOoxmlHandler parser, ParseState child) throws OOXMLException
	{
		onEnd(parser, child);
	}

	public void onEnd(BaseOoxmlHandler parser, ParseState child) throws OOXMLException
	{
	}

	// ---- element end

	/**
	 * The element ends: the end steps run, the state leaves the stack and the enclosing state
	 * hears of it.
	 */
	public void close(BaseOoxmlHandler parser, String qname) throws OOXMLException
	{
		elementEnded(parser, qname);
		parser.popState();
		ParseState parent = parser.peekState();
		if (parent != null)
			parent.childEnded(parser, this);
	}

	public void elementEnded(BaseOoxmlHandler parser, String qname) throws OOXMLException
	{
		close(parser);
	}

	protected void close(BaseOoxmlHandler parser) throws OOXMLException
	{
		onClose(parser);
	}

	protected void onClose(BaseOoxmlHandler parser) throws OOXMLException
	{
		endElement(parser);
	}

	protected void endElement(BaseOoxmlHandler parser) throws OOXMLException
	{
		end(parser);
	}

	protected void end(BaseOoxmlHandler parser) throws OOXMLException
	{
		finishElement(parser);
	}

	protected void finishElement(BaseOoxmlHandler parser) throws OOXMLException
	{
		handleEnd(parser);
	}

	protected void handleEnd(BaseOoxmlHandler parser) throws OOXMLException
	{
		onEnd(parser);
	}

	protected void onEnd(BaseOoxmlHandler parser) throws OOXMLException
	{
		finish(parser);
	}

	protected void finish(BaseOoxmlHandler parser) throws OOXMLException
	{
		onEndElement(parser);
	}

	protected void onEndElement(BaseOoxmlHandler parser) throws OOXMLException
	{
	}
}
