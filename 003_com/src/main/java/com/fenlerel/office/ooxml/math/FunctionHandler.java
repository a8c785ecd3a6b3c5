/*
 * Builds a Function model object from one "func" element and hands it to the owning
 * MathElementConsumer. startElement resets the name and argument containers and creates fresh
 * MathProperties. "fName" and "e" children are parsed by separate MathElementHandler instances,
 * which report back through setContainer under those names. A "funcPr" child is handled by a
 * ControlPropertiesWrapperHandler, and its span properties are stored in mathProperties.
 * endElement builds the Function from the two containers; a missing child leaves its argument
 * null.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math.MathContainerListener;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.math.Function;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * Unlike the other structures, it takes its properties directly as a ControlListener, because
 * funcPr carries only control properties here.
 */
public class FunctionHandler extends ElementHandler
	implements MathContainerListener, ControlPropertiesHandler.ControlListener
{
	/**
	 * Fresh per element, and it holds only the span-properties entry.
	 */
	protected MathProperties mathProperties;
	/**
	 * Set from the "e" child; reset to null in startElement.
	 */
	protected HorizontalMathContainer argContainer;
	/**
	 * Set from the "fName" child; reset to null in startElement.
	 */
	protected HorizontalMathContainer nameContainer;
	
	/**
	 * Weak references; get() returns null once the referent is collected.
	 */
	protected WeakReference<DocxWriterContext> contextRef;
	/**
	 * endElement dereferences this without a null check, so the consumer must remain reachable.
	 */
	protected WeakReference<MathElementConsumer> ownerRef;	
	
	protected MathElementHandler nameHandler;
	protected MathElementHandler elementHandler;
	
	protected ControlPropertiesWrapperHandler funcPrHandler;
	
	public FunctionHandler(MathElementConsumer owner, DocxWriterContext ctx)
	{
		super("func");
		
		this.contextRef = new WeakReference<DocxWriterContext>(ctx);
		this.ownerRef = new WeakReference<MathElementConsumer>(owner);		
		
		// setContainer tells the two parts apart by the names "fName" and "e" given to these
		// handlers.
		nameHandler = new MathElementHandler("fName", this, ctx);
		elementHandler = new MathElementHandler("e", this, ctx);
		// The wrapper reports funcPr's control properties to applySpanProperties on this handler.
		funcPrHandler = new ControlPropertiesWrapperHandler("funcPr", this, ctx);
	}

	/****************************************************************
	* @see ElementHandler#onChildStart(BaseOoxmlHandler, String, Attributes)
	*****************************************************************/
	public void onChildStart(BaseOoxmlHandler handler, String uri, Attributes attrs)
		throws OOXMLException 
	{
		// Child names are resolved against the namespace found by id -9.
		String localName = getLocalName(uri, handler.findNamespaceById(-9));
		
		// Unknown children reach assert(false), which only throws when assertions are enabled.
		if (localName.compareTo("funcPr")==0)
			startChild(funcPrHandler, handler, uri, attrs);		
		else		
		if (localName.compareTo("fName")==0)
			startChild(nameHandler, handler, uri, attrs);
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
		// A repeated fName or e child replaces the earlier container.
		if (name.compareTo("fName")==0)
			nameContainer = container;
		else
		if (name.compareTo("e")==0)
			argContainer = container;
		else
			assert(false);
	}
	
	/****************************************************************
	* @see ElementHandler#startElement(String, Attributes, BaseOoxmlHandler)
	*****************************************************************/	
	public void startElement(String uri, Attributes attrs, BaseOoxmlHandler handler)
		throws OOXMLException 
	{
		super.startElement(uri, attrs, handler);
		
		// Resetting here keeps one func element from inheriting the parts or properties of the
		// previous one.
		mathProperties = new MathProperties(); 
		nameContainer = null;
		argContainer = null;
	}
	
	/****************************************************************
	* @see ElementHandler#endElement(BaseOoxmlHandler)
	*****************************************************************/	
	protected void endElement(BaseOoxmlHandler handler) throws OOXMLException 
	{
		super.endElement(handler);
		
		// The Function is built at the closing tag, after both children had their chance to
		// report.
		Function function = new Function(nameContainer, argContainer);
		function.setProperties(mathProperties);
		
		MathElementConsumer consumer = ownerRef.get();
		consumer.addMathElement(function);
	}

	/****************************************************************
	* @see ControlListener#applySpanProperties(SpanProperties)
	*****************************************************************/
	public void applySpanProperties(SpanProperties spanProps)
	{
		ContainerProperty containerProperty = new ContainerProperty(spanProps);
		// Stored under the same code the other structure handlers use for span properties.
		mathProperties.setProperty(MathProperties.MATH_PROP_ID_4, containerProperty);
	}	
}
