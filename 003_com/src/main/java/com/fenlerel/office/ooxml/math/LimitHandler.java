/*
 * Builds a Lim math element from a limLow or limUpp element. The e and lim children are parsed by
 * MathElementHandlers that return their containers through setContainer. The properties child's
 * span properties are stored in a MathProperties created at element start. At element end, a Lim
 * is built from both containers, the properties are attached to the lim container, and the result
 * goes to the consumer. State is reset in startElement, so one instance can handle repeated
 * elements.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math.MathContainerListener;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.math.Lim;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class LimitHandler extends ElementHandler implements
		MathContainerListener, ControlPropertiesHandler.ControlListener
{
	protected MathProperties mathProperties;
	
	protected HorizontalMathContainer numeratorContainer, limContainer;
	protected ControlPropertiesWrapperHandler limPrHandler;
	protected MathElementHandler eHandler;
	protected MathElementHandler limHandler;
	
	protected WeakReference<MathElementConsumer> listenerRef;
	protected WeakReference<DocxWriterContext> contextRef;
	
	/**
	 * True for limUpp and false for limLow. It chooses the element name and is also passed to the
	 * Lim.
	 */
	protected boolean _limUp;

	public LimitHandler(MathElementConsumer listener, DocxWriterContext context, boolean limUp) 
	{
		super(limUp ? "limUpp" : "limLow");
		
		_limUp = limUp;
		
		contextRef = new WeakReference<DocxWriterContext>(context);
		listenerRef = new WeakReference<MathElementConsumer>(listener);
		
		eHandler = new MathElementHandler("e", this, context);
		limHandler = new MathElementHandler("lim", this, context);

		limPrHandler = new ControlPropertiesWrapperHandler(limUp ? "limLowPr" : "limUppPr", this, context);
	}
	
	@Override
	public void handleChild(
			BaseOoxmlHandler from,
			String fullName, Attributes attributes) throws OOXMLException
	{
		String localName = getLocalName(fullName,
				from.findNamespaceById(-9));

		  // Either properties element name is routed to the same wrapper handler, whichever name
		  // it was constructed with.
		  if (localName.compareTo("limLowPr") == 0 || localName.compareTo("limUppPr") == 0)
		{
			  handleChild(limPrHandler, from, fullName, attributes);
		}
		else if (localName.compareTo("e") == 0)
		{
			handleChild(eHandler, from, fullName, attributes);
		}
		else if (localName.compareTo("lim") == 0)
		{
			handleChild(limHandler, from, fullName, attributes);
		}
		else
		{
			assert(false);
		}
	}

	@Override
	public void setContainer(HorizontalMathContainer container, String type)
	{
		// The type matches the name given to the MathElementHandler that produced the container.
		// The "e" base is stored in numeratorContainer.
		if (type.compareTo("e") == 0)
		{
			numeratorContainer = container;
		}
		else if (type.compareTo("lim") == 0)
		{
			limContainer = container;
		}
		else
		{
			assert(false);
		}
	}
	
	@Override
	public void startElement(String localName, Attributes attrs,
			BaseOoxmlHandler from) throws OOXMLException
	{
		super.startElement(localName, attrs, from);
		
		// A fresh MathProperties keeps properties from a previous limit element from carrying
		// over. Containers are cleared so that a missing child shows up as null.
		mathProperties = new MathProperties();
		numeratorContainer = null;
		limContainer = null;		
	}
	
	@Override
	protected void endElement(BaseOoxmlHandler from) throws OOXMLException
	{
		super.endElement(from);
		
		// The Lim receives whatever containers arrived, and either one may be null.
		Lim lim = new Lim(_limUp, numeratorContainer, limContainer);
		
		// Requires a lim child: if none was parsed, limContainer is null and this throws
		// NullPointerException.
		limContainer.setProperties(mathProperties);	// attach the collected control properties to the limit container
		
		listenerRef.get().addMathElement(lim);
	}

	@Override
	public void applySpanProperties(SpanProperties properties) 
	{
		// Only valid between startElement and endElement. Before the first start, mathProperties
		// is null.
		mathProperties.setProperty(MathProperties.CONTROL_PROPERTIES, new ContainerProperty(properties));
	}
}
