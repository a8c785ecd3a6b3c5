/*
 * Builds a GroupChar model object from one "groupChr" element and hands it to the owning
 * MathElementConsumer. startElement creates fresh MathProperties and clears the base container. A
 * "groupChrPr" child goes to GroupChrHandler, which calls back setTopPos, setVertJc, setChar and
 * applySpanProperties, each storing one property. The "e" child is parsed by MathElementHandler
 * and reported through setContainer. endElement wraps the base container in a GroupChar, attaches
 * the properties and delivers it, so every callback must come between start and end.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math.MathContainerListener;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.math.GroupChar;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * Acts as both the groupChr element handler and the listener for its property and base handlers.
 */
public class GroupCharHandler extends ElementHandler 
	implements MathContainerListener, GroupChrHandler.GroupChrListener
{
	/**
	 * Recreated per element; each listener method writes one entry under a MathProperties code.
	 */
	protected MathProperties mathProperties;
	/**
	 * Holds the single base from the "e" child; null if no e child appears.
	 */
	protected HorizontalMathContainer baseContainer;
	
	/**
	 * Weak references; get() returns null after the referent is collected.
	 */
	protected WeakReference<DocxWriterContext> contextRef;
	/**
	 * endElement uses get() without a null check, so the consumer must stay reachable.
	 */
	protected WeakReference<MathElementConsumer> ownerRef;	
	
	protected MathElementHandler elementHandler;
	protected GroupChrHandler groupChrPrHandler;	
	
	public GroupCharHandler(MathElementConsumer owner, DocxWriterContext ctx)
	{
		super("groupChr");
		
		this.contextRef = new WeakReference<DocxWriterContext>(ctx);
		this.ownerRef = new WeakReference<MathElementConsumer>(owner);
		
		// setContainer accepts only the name "e" given to this handler.
		elementHandler = new MathElementHandler("e", this, ctx);
		// The property handler is given this as its listener, so its callbacks land in this
		// object's mathProperties.
		groupChrPrHandler = new GroupChrHandler(this, ctx);
	}		
	
	/****************************************************************
	* @see ElementHandler#onChildStart(BaseOoxmlHandler, String, Attributes)
	*****************************************************************/	
	public void onChildStart(BaseOoxmlHandler handler, String uri, Attributes attrs)
		throws OOXMLException 
	{
		// Child names are resolved against the namespace found by id -9.
		String localName = getLocalName(uri, handler.findNamespaceById(-9));
		  
		// Any other child reaches assert(false), which only throws when assertions are enabled.
		if (localName.compareTo("groupChrPr")==0)
			startChild(groupChrPrHandler, handler, uri, attrs);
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
		// Unlike a delimiter, a group character keeps one base, so a second e child replaces the
		// first.
		if (name.compareTo("e")==0)
			baseContainer = container;			
		else
			assert(false);
	}	
	
	/****************************************************************
	* @see GroupChrListener#applySpanProperties(SpanProperties)
	*****************************************************************/	
	public void applySpanProperties(SpanProperties spanProps)
	{
		// Span properties from the control properties are wrapped to fit in the property map.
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
		
		// Clearing the base stops a groupChr without an e child from reusing the previous
		// element's container.
		mathProperties = new MathProperties();
		baseContainer = null;
	}
	
	/****************************************************************
	* @see ElementHandler#endElement(BaseOoxmlHandler)
	*****************************************************************/	
	protected void endElement(BaseOoxmlHandler handler) throws OOXMLException 
	{
		super.endElement(handler);
		
		// A new GroupChar is built on each call, so resetting the fields for the next element is
		// harmless.
		GroupChar groupChar = new GroupChar(baseContainer);
		// Properties are attached last because groupChrPr may be parsed at any point inside the
		// element.
		groupChar.setProperties(mathProperties);
		
		MathElementConsumer consumer = ownerRef.get();
		consumer.addMathElement(groupChar);
	}
	
	/****************************************************************
	* @see GroupChrListener#setTopPos(boolean)
	*****************************************************************/	
	public void setTopPos(boolean topPos) 
	{
		int propertyCode = MathProperties.MATH_PROP_ID_17;
		// Stored as a boolean under its own code.
		BooleanProperty booleanProp = BooleanProperty.fromBoolean(topPos);
		mathProperties.setProperty(propertyCode, booleanProp);		
	}

	/****************************************************************
	* @see GroupChrListener#setVertJc(boolean)
	*****************************************************************/
	public void setVertJc(boolean topJc) 
	{
		int propertyCode = MathProperties.MATH_PROP_ID_18;
		// The vertical justification arrives as a boolean and is stored as one, not as an index.
		BooleanProperty booleanProp = BooleanProperty.fromBoolean(topJc);
		mathProperties.setProperty(propertyCode, booleanProp);				
	}

	/****************************************************************
	* @see GroupChrListener#setChar(int)
	*****************************************************************/
	public void setChar(int currentChar) 
	{
		int propertyCode = MathProperties.MATH_PROP_ID_9;
		// currentChar is stored as an int character code, the same way the delimiter characters
		// are.
		IntProperty intProp = IntProperty.fromInt(currentChar);
		mathProperties.setProperty(propertyCode, intProp);
	}
}
