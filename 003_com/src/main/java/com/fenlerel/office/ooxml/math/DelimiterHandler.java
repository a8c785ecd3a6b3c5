/*
 * Builds a Delimiter model object from one "d" math element and hands it to the owning
 * MathElementConsumer. startElement creates a fresh Delimiter and MathProperties. A "dPr" child is
 * routed to DelimiterPropsHandler, which calls back setBegChar, setSepChar, setEndChar, setGrow
 * and applySpanProperties; each of these writes one entry into mathProperties. Each "e" child is
 * routed to MathElementHandler, whose container arrives through setContainer and is appended to
 * the delimiter. endElement attaches the collected properties, delivers the delimiter and clears
 * the field, so every callback must fall between startElement and endElement.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math.MathContainerListener;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.math.Delimiter;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * Acts both as the "d" element handler and as the sink for its two child handlers, so all state
 * for one delimiter lives in this object.
 */
public class DelimiterHandler extends ElementHandler 
	implements MathContainerListener, DelimiterPropsHandler.DelimiterPropsSink
{
	/**
	 * Non-null only from startElement until endElement sets it back to null; setContainer called
	 * outside that window would dereference null.
	 */
	protected Delimiter delimiter;
	/**
	 * Recreated in startElement, so properties from one "d" element never leak into the next one
	 * parsed by this reused handler.
	 */
	protected MathProperties mathProperties;
	
	/**
	 * Weak references do not keep the context or owner alive; get() returns null once the referent
	 * has been collected.
	 */
	protected WeakReference<DocxWriterContext> contextRef;
	/**
	 * endElement calls get() on this without a null check, so the owner must stay strongly
	 * reachable elsewhere for the whole parse.
	 */
	protected WeakReference<MathElementConsumer> ownerRef;	
	
	/**
	 * A single handler instance serves every "e" child; each finished child reports back through
	 * setContainer.
	 */
	protected MathElementHandler elementHandler;
	protected DelimiterPropsHandler propsHandler;	
	
	public DelimiterHandler(MathElementConsumer owner, DocxWriterContext ctx)
	{
		super("d");
		
		this.contextRef = new WeakReference<DocxWriterContext>(ctx);
		this.ownerRef = new WeakReference<MathElementConsumer>(owner);
		
		// setContainer accepts only the name "e", matching the name given to this handler.
		elementHandler = new MathElementHandler("e", this, ctx);
		propsHandler = new DelimiterPropsHandler(this, ctx);
	}		
	
	/****************************************************************
	* @see ElementHandler#onChildStart(BaseOoxmlHandler, String, Attributes)
	*****************************************************************/	
	public void onChildStart(BaseOoxmlHandler handler, String uri, Attributes attrs)
		throws OOXMLException 
	{
		// The namespace looked up by id -9 is the same one every handler in this package matches
		// child names against.
		String localName = getLocalName(uri, handler.findNamespaceById(-9));

		// Unknown children fall to assert(false), which only throws when assertions are enabled;
		// otherwise they are silently skipped.
		if (localName.compareTo("dPr")==0)
			startChild(propsHandler, handler, uri, attrs);
		else
		if (localName.compareTo("e")==0)
			startChild(elementHandler, handler, uri, attrs);
		else
			assert(false);
	}
	
	/****************************************************************
	* @see MathContainerListener#setContainer(HorizontalMathContainer, String)
	*****************************************************************/
	public void setContainer(HorizontalMathContainer container, String name)
	{
		if (name.compareTo("e")==0)
		{
			// Appends rather than replaces, so a delimiter with three "e" children ends up with
			// three elements in document order.
			delimiter.addElement(container);
		}
		else
		{
			assert(false);
		}
	}	
	
	/****************************************************************
	* @see DelimiterPropsSink#applySpanProperties(SpanProperties)
	*****************************************************************/	
	public void applySpanProperties(SpanProperties spanProps)
	{
		// Wraps the span properties from ctrlPr so they can be stored in the same property map as
		// the numeric and boolean entries.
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
		
		mathProperties = new MathProperties();
		// Created before any child is parsed, because setContainer appends into it as each "e"
		// finishes.
		delimiter = new Delimiter();
	}
	
	/****************************************************************
	* @see ElementHandler#endElement(BaseOoxmlHandler)
	*****************************************************************/	
	protected void endElement(BaseOoxmlHandler handler) throws OOXMLException 
	{
		super.endElement(handler);
		
		// Properties are attached only at the end because dPr callbacks may arrive at any point
		// before the closing tag.
		delimiter.setProperties(mathProperties);
		
		MathElementConsumer consumer = ownerRef.get();
		consumer.addMathElement(delimiter);
		// Dropping the reference after delivery leaves the consumer as the only holder of the
		// finished delimiter.
		delimiter = null;
	}	
	
	/****************************************************************
	* @see DelimiterPropsSink#setGrow(boolean)
	*****************************************************************/
	public void setGrow(boolean grow)
	{
		int propertyCode = MathProperties.MATH_PROP_ID_11;
		// BooleanProperty wraps the parsed on/off value of the grow child.
		BooleanProperty booleanProp = BooleanProperty.fromBoolean(grow);
		mathProperties.setProperty(propertyCode, booleanProp);
	}		
		
	/****************************************************************
	* @see DelimiterPropsSink#setSepChar(int)
	*****************************************************************/
	public void setSepChar(int sepChar)
	{
		int propertyCode = MathProperties.MATH_PROP_ID_28;

		// The int is a character code: DelimiterPropsHandler passes the first char of val, so "|"
		// arrives as 124.
		IntProperty intProp = IntProperty.fromInt(sepChar);
		mathProperties.setProperty(propertyCode, intProp);
	}
	
	/****************************************************************
	* @see DelimiterPropsSink#setEndChar(int)
	*****************************************************************/
	public void setEndChar(int endChar)
	{
		int propertyCode = MathProperties.MATH_PROP_ID_29;

		// Stored the same way as the begin and separator characters, only under a different
		// property code.
		IntProperty intProp = IntProperty.fromInt(endChar);
		mathProperties.setProperty(propertyCode, intProp);
	}	
	/****************************************************************
	* @see DelimiterPropsSink#setBegChar(int)
	*****************************************************************/
	public void setBegChar(int begChar)
	{
		int propertyCode = MathProperties.MATH_PROP_ID_27;

		// An empty val reaches here as 0, since DelimiterPropsHandler defaults the character to 0.
		IntProperty intProp = IntProperty.fromInt(begChar);
		mathProperties.setProperty(propertyCode, intProp);
	}		
}
