/*
 * Builds a Fraction model object from one "f" element and hands it to the owning
 * MathElementConsumer. startElement resets the numerator, the denominator and a fresh
 * MathProperties. "num" and "den" children are parsed by separate MathElementHandler instances;
 * each reports its container through setContainer under its own name. An "fPr" child goes to
 * FractionPropsHandler, whose span properties and fraction type are stored in mathProperties.
 * endElement builds the Fraction from whatever containers were set, so a missing num or den leaves
 * that argument null.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math.MathContainerListener;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.math.Fraction;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * Serves as the "f" element handler and as the sink for its property and child handlers.
 */
public class FractionHandler extends ElementHandler 
	implements MathContainerListener, FractionPropsHandler.FractionPropsSink
{
	protected MathProperties mathProperties;
	/**
	 * Filled by setContainer when the "num" child finishes; reset to null for each new fraction.
	 */
	protected HorizontalMathContainer numerator;
	protected HorizontalMathContainer denominator;
	
	/**
	 * Weak references; get() returns null after the referent is collected.
	 */
	protected WeakReference<DocxWriterContext> contextRef;
	/**
	 * endElement calls get() without a null check, so the consumer must outlive the parse.
	 */
	protected WeakReference<MathElementConsumer> ownerRef;	
	
	protected MathElementHandler denHandler;
	protected MathElementHandler numHandler;
	protected FractionPropsHandler fPrHandler;
	
	public FractionHandler(MathElementConsumer owner, DocxWriterContext ctx)
	{
		super("f");
		
		this.contextRef = new WeakReference<DocxWriterContext>(ctx);
		this.ownerRef = new WeakReference<MathElementConsumer>(owner);
	
		// Two handlers are needed so setContainer can tell the parts apart by the names "den" and
		// "num" given here.
		denHandler = new MathElementHandler("den", this, ctx);
		numHandler = new MathElementHandler("num", this, ctx);
		// The props handler gets this as its sink, so fPr callbacks write into this object's
		// mathProperties.
		fPrHandler = new FractionPropsHandler(this, ctx);
	}	
	
	/****************************************************************
	* @see ElementHandler#onChildStart(BaseOoxmlHandler, String, Attributes)
	*****************************************************************/
	public void onChildStart(BaseOoxmlHandler handler, String uri, Attributes attrs)
		throws OOXMLException 
	{
		// Child names are resolved against the namespace found by id -9.
		String localName = getLocalName(uri, handler.findNamespaceById(-9));

		// Children may come in any order; only unknown names reach assert(false).
		if (localName.compareTo("fPr")==0)
			this.startChild(fPrHandler, handler, uri, attrs);			
		else 
		if (localName.compareTo("num")==0)	
			this.startChild(numHandler, handler, uri, attrs);
		else
		if (localName.compareTo("den")==0)
			this.startChild(denHandler, handler, uri, attrs);
		else
			assert(false);
	}

	/****************************************************************
	* @see MathContainerListener#setContainer(HorizontalMathContainer, String)
	*****************************************************************/
	public void setContainer(HorizontalMathContainer container, String name)
	{
		// A repeated "den" or "num" child replaces the earlier container rather than adding to it.
		if (name.compareTo("den")==0)
			denominator = container;
		else
		if (name.compareTo("num")==0)
			numerator = container;
		else
			assert(false);
	}
	
	/****************************************************************
	* @see FractionPropsSink#applySpanProperties(SpanProperties)
	*****************************************************************/
	public void applySpanProperties(SpanProperties spanProps)
	{
		// Span properties from ctrlPr are wrapped so they can sit in the same property map.
		ContainerProperty containerProperty = new ContainerProperty(spanProps);
		mathProperties.setProperty(MathProperties.MATH_PROP_ID_4, containerProperty);
	}
		
	/****************************************************************
	* @see ElementHandler#startElement(String, Attributes, BaseOoxmlHandler)
	*****************************************************************/	
	public void startElement(String uri, Attributes attrs, BaseOoxmlHandler handler)
		throws OOXMLException 
	{
		super.startElement(uri, attrs, handler);
		
		// Clearing both parts stops a fraction from reusing the numerator or denominator of the
		// previous one.
		mathProperties = new MathProperties();
		numerator = null;
		denominator = null;		
	}
	
	/****************************************************************
	* @see ElementHandler#endElement(BaseOoxmlHandler)
	*****************************************************************/	
	protected void endElement(BaseOoxmlHandler handler) throws OOXMLException 
	{
		super.endElement(handler);
		
		// A new Fraction is built on each call, so the fields can be reset safely for the next
		// element.
		Fraction fraction = new Fraction(numerator, denominator);
		// Properties are attached last because fPr may be parsed at any point inside the element.
		fraction.setProperties(mathProperties);
		
		MathElementConsumer consumer = ownerRef.get();
		consumer.addMathElement(fraction);
	}	
	
	/****************************************************************
	* @see FractionPropsSink#setFractionType(int)
	*****************************************************************/
	public void setFractionType(int type)
	{
		int propertyCode = MathProperties.MATH_PROP_ID_6;

		// type is the code from FractionTypeHandler's lookup, one of the MathAlignment TYPE_
		// constants.
		IntProperty intProp = IntProperty.fromInt(type);
		mathProperties.setProperty(propertyCode, intProp);
	}
}
