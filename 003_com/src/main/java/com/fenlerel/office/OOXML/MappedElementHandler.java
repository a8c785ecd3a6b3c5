package com.fenlerel.office.OOXML;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * An element whose children are looked up in tables. childHandlers maps a local name in this
 * element's namespace to a state, or a namespace id to a table of its own; the per-namespace
 * tables (handlersByNamespace and its other names) map a namespace id to a table. A table maps a
 * local name in that namespace to a state, or to a HandlerEntry that makes one on first use. A
 * child found nowhere is skipped.
 */
public class MappedElementHandler extends ElementHandler
{
	@SuppressWarnings("rawtypes")
	protected HashMap childHandlers = new HashMap();
	/**
	 * Rule lists (under the names the handlers use); a child matching a rule opens its state.
	 */
	protected ElementRule[] childRules, childElements, children, childEntries;
	@SuppressWarnings("rawtypes")
	protected final HashMap<Integer, HashMap> handlersByNamespace = new HashMap<Integer, HashMap>();
	// The same table under the names the handlers use for it.
	@SuppressWarnings("rawtypes")
	protected final HashMap<Integer, HashMap> namespaceHandlers = handlersByNamespace, childrenByNamespace = handlersByNamespace,
			namespaceStates = handlersByNamespace, namespaceChildren = handlersByNamespace, sSchema = handlersByNamespace,
			s_parsers = handlersByNamespace;

	public MappedElementHandler(String elementName)
	{
		super(elementName);
	}

	public MappedElementHandler(int namespaceId, String elementName)
	{
		super(namespaceId, elementName);
	}

	public MappedElementHandler(String elementName, @SuppressWarnings("rawtypes") HashMap childHandlers)
	{
		super(elementName);
		this.childHandlers = childHandlers;
	}

	public MappedElementHandler(int namespaceId, String elementName, @SuppressWarnings("rawtypes") HashMap childHandlers)
	{
		super(namespaceId, elementName);
		this.childHandlers = childHandlers;
	}

	/**
	 * The state registered for a child element, or null.
	 */
	public ParseState findChildHandler(BaseOoxmlHandler parser, String qname) throws OOXMLException
	{
		ParseState state = null;
		if (this.childHandlers != null)
		{
			Namespace own = getNamespace(parser);
			String name = localName(qname, own);
			if (own == null || own.getPrefix().length() == 0 || name != qname)
				state = toState(this.childHandlers.get(name));
			if (state == null)
				state = findInTables(parser, qname, this.childHandlers);
		}
		if (state == null)
			state = findInTables(parser, qname, this.handlersByNamespace);
		ElementRule[][] lists = { this.childRules, this.childElements, this.children, this.childEntries };
		for (int i = 0; state == null && i < lists.length; ++i)
		{
			if (lists[i] == null)
				continue;
			for (ElementRule rule : lists[i])
			{
				ParseState[] found = { null };
				if (rule != null && rule.matches(qname, parser, found))
				{
					state = found[0];
					break;
				}
			}
		}
		return state;
	}

	@SuppressWarnings("rawtypes")
	private static ParseState findInTables(BaseOoxmlHandler parser, String qname, HashMap tables) throws OOXMLException
	{
		for (Object o : tables.entrySet())
		{
			Map.Entry e = (Map.Entry)o;
			if (!(e.getKey() instanceof Integer) || !(e.getValue() instanceof Map))
				continue;
			Namespace ns = parser.findNamespaceById(((Integer)e.getKey()).intValue());
			if (ns == null)
				continue;
			String name = localName(qname, ns);
			if (ns.getPrefix().length() > 0 && name == qname)
				continue;
			ParseState state = toState(((Map)e.getValue()).get(name));
			if (state != null)
				return state;
		}
		return null;
	}

	private static ParseState toState(Object entry) throws OOXMLException
	{
		if (entry instanceof HandlerEntry)
			return ((HandlerEntry)entry).getHandler();
		if (entry instanceof ParseState)
			return (ParseState)entry;
		return null;
	}

	@Override
	public void startUnknownChild(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
	{
		ParseState child = findChildHandler(parser, qname);
		if (child != null)
			startChild(child, parser, qname, attributes);
		else
			parser.redirectToSkip();
	}

	/**
	 * A table entry: a state, or a factory method of the owner called with an id, whose result is
	 * kept after the first call.
	 */
	public static class HandlerEntry
	{
		protected ParseState handler;
		protected Method factory;
		protected Object owner;
		protected int id;

		public HandlerEntry(ParseState handler)
		{
			this.handler = handler;
		}

		public HandlerEntry(Method factory, Object owner, int id)
		{
			this.factory = factory;
			this.owner = owner;
			this.id = id;
		}

		public ParseState getHandler() throws OOXMLException
		{
			if (this.handler == null && this.factory != null)
			{
				try
				{
					this.handler = (ParseState)this.factory.invoke(this.owner, Integer.valueOf(this.id));
				}
				catch (Exception e)
				{
					throw new OOXMLException(e);
				}
			}
			return this.handler;
		}
	}
}
