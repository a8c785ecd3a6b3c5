package com.fenlerel.office.OOXML;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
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

	/**
	 * When set, the child elements go to this dispatcher instead of the tables. A dispatcher may
	 * push others; a wrapper pushed while a child starts makes that child transparent: its own
	 * children go on to the dispatchers, and when it ends they are as they were before it started.
	 */
	protected ElementDispatcher dispatcher;
	protected ArrayList<ElementDispatcher> savedDispatchers = new ArrayList<ElementDispatcher>();
	protected ArrayList<WrapperMark> openWrappers = new ArrayList<WrapperMark>();
	protected int childStartDepth;
	protected ElementDispatcher childStartDispatcher;
	/**
	 * The same for handlers that read the children of a wrapping element themselves: the start
	 * handler takes the child elements, the end handler the end of the element it was pushed for.
	 */
	protected ElementStartHandler startHandler;
	protected ElementEndHandler endHandler;
	protected Stack<ElementStartHandler> startHandlerStack = new Stack<ElementStartHandler>();
	protected Stack<ElementEndHandler> endHandlerStack = new Stack<ElementEndHandler>();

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

	public void pushDispatcher(ElementDispatcher next)
	{
		if (next instanceof TransparentWrapper)
		{
			((TransparentWrapper)next).below = this.dispatcher;
			this.openWrappers.add(new WrapperMark(this.childStartDepth, this.childStartDispatcher));
		}
		this.savedDispatchers.add(this.dispatcher);
		this.dispatcher = next;
	}

	public void pushStartHandler(ElementStartHandler next)
	{
		this.startHandlerStack.push(this.startHandler);
		this.startHandler = next;
	}

	public void pushEndHandler(ElementEndHandler next)
	{
		this.endHandlerStack.push(this.endHandler);
		this.endHandler = next;
	}

	@Override
	public void open(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException
	{
		this.savedDispatchers.clear();
		this.openWrappers.clear();
		this.startHandlerStack.clear();
		this.endHandlerStack.clear();
		this.startHandler = null;
		this.endHandler = null;
		super.open(qname, attributes, parser);
	}

	@Override
	public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
	{
		if (this.startHandler != null)
		{
			this.startHandler.onElementStart(parser, qname, attributes);
			return;
		}
		if (this.dispatcher == null)
		{
			super.handleElement(parser, qname, attributes);
			return;
		}
		this.childStartDepth = this.savedDispatchers.size();
		this.childStartDispatcher = this.dispatcher;
		this.dispatcher.dispatch(parser, qname, attributes);
	}

	/**
	 * The end of a wrapped child comes here, as no state was opened for it: the dispatchers go
	 * back to what they were before it started, and this element stays open.
	 */
	@Override
	public void close(BaseOoxmlHandler parser, String qname) throws OOXMLException
	{
		if (this.endHandler != null)
		{
			this.endHandler.onElementEnd(parser, qname);
			return;
		}
		if (this.openWrappers.isEmpty())
		{
			super.close(parser, qname);
			return;
		}
		WrapperMark mark = this.openWrappers.remove(this.openWrappers.size() - 1);
		while (this.savedDispatchers.size() > mark.depth)
			this.savedDispatchers.remove(this.savedDispatchers.size() - 1);
		this.dispatcher = mark.dispatcher;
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

	static class WrapperMark
	{
		final int depth;
		final ElementDispatcher dispatcher;

		WrapperMark(int depth, ElementDispatcher dispatcher)
		{
			this.depth = depth;
			this.dispatcher = dispatcher;
		}
	}

	/**
	 * Pushed while a child element (customXml, sdt...) starts, in place of a state for it: the
	 * child's own children go to the dispatcher that was current, or to one pushed after the
	 * wrapper.
	 */
	public static class TransparentWrapper implements ElementDispatcher
	{
		protected WeakReference<MappedElementHandler> ownerRef;
		protected String elementName;
		protected ElementDispatcher below;

		public TransparentWrapper(MappedElementHandler owner, String elementName)
		{
			this.ownerRef = new WeakReference<MappedElementHandler>(owner);
			this.elementName = elementName;
		}

		@Override
		public void dispatch(BaseOoxmlHandler parser, String qname, Attributes attributes) throws OOXMLException
		{
			if (this.below != null)
				this.below.dispatch(parser, qname, attributes);
			else
				parser.redirectToSkip();
		}
	}

	/**
	 * The end handler of an element whose children are read as if they stood in its parent (ins,
	 * smartTag, customXml...): at its end the previous end handler comes back.
	 */
	public static class PassThroughEndHandler implements ElementEndHandler
	{
		protected WeakReference<MappedElementHandler> ownerRef;
		protected String elementName;

		public PassThroughEndHandler(MappedElementHandler owner, String elementName)
		{
			this.ownerRef = new WeakReference<MappedElementHandler>(owner);
			this.elementName = elementName;
		}

		@Override
		public void onElementEnd(BaseOoxmlHandler parser, String qname) throws OOXMLException
		{
			MappedElementHandler owner = this.ownerRef.get();
			// Any other element ending here means the nesting does not match.
			if (owner.getLocalName(qname, parser).compareTo(this.elementName) != 0)
				throw new OOXMLException();
			owner.endHandler = owner.endHandlerStack.pop();
		}
	}

	/**
	 * The end handler of an element that was given its own start handler (sdt, sdtContent): at
	 * its end both previous handlers come back.
	 */
	public static class ScopeEndHandler extends PassThroughEndHandler
	{
		public ScopeEndHandler(MappedElementHandler owner, String elementName)
		{
			super(owner, elementName);
		}

		@Override
		public void onElementEnd(BaseOoxmlHandler parser, String qname) throws OOXMLException
		{
			super.onElementEnd(parser, qname);
			MappedElementHandler owner = this.ownerRef.get();
			owner.startHandler = owner.startHandlerStack.pop();
		}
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
