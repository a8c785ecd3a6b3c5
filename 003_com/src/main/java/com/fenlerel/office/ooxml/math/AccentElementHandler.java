/*
 * Turns an acc element into a Bar math element. startElement resets the per-element state. The
 * barPr child goes to a BarPropertiesHandler and the e child goes to a MathElementHandler, and
 * both call back into this object. endElement then builds a Bar from the collected operand and
 * properties and adds it to the enclosing consumer. One instance is reused for each acc it meets,
 * so state lives in fields that are reset at each start.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math.MathContainerListener;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.math.Bar;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class AccentElementHandler
extends ElementHandler
implements 	MathContainerListener,
			BarPropertiesHandler.BarListener
{
	/**
	 * Created fresh in startElement, so applySpanProperties and setTop must only arrive between
	 * startElement and endElement; before the first start this field is null.
	 */
	protected MathProperties mathProps;
	protected HorizontalMathContainer operand;
	protected WeakReference<DocxWriterContext> textContextRef;
	/**
	 * Held weakly, so the owner must keep the consumer reachable for the whole parse, or get() in
	 * endElement yields null.
	 */
	protected WeakReference<MathElementConsumer> containerRef;
	protected MathElementHandler operandHandler;
	protected BarPropertiesHandler barPrHandler;
	
	public AccentElementHandler (MathElementConsumer container, DocxWriterContext textContext) 
	{
		super ("acc");
		
		textContextRef = new WeakReference<DocxWriterContext> (textContext);
		containerRef = new WeakReference<MathElementConsumer> (container);
		
		// Both child handlers are built once and reused for every acc; they report back through
		// setContainer, applySpanProperties and setTop.
		operandHandler = new MathElementHandler ("e", this, textContext);
		barPrHandler = new BarPropertiesHandler (this, textContext);
	}

	@Override
	public void startChildElement (BaseOoxmlHandler parentHandler, String name, Attributes attrs)
	throws OOXMLException 
	{
		// Children are matched by local name in the namespace registered under id -9; anything
		// besides barPr or e fails an assertion when assertions are enabled and is otherwise
		// skipped.
		String resolvedName = localName (name, parentHandler.findNamespaceById (-9));
		if (resolvedName.compareTo ("barPr") == 0)
			delegate (barPrHandler, parentHandler, name, attrs);
		else if (resolvedName.compareTo ("e") == 0)
			delegate (operandHandler, parentHandler, name, attrs);
		else
			assert (false);
	}
	
	@Override
	public void setContainer(HorizontalMathContainer container, String name) 
	{
		// The container delivered for the e child becomes the Bar's operand.
		if (name.compareTo ("e") == 0)
			operand = container;
		else
			assert (false);
	}

	@Override
	public void applySpanProperties(SpanProperties props) {
		// Span properties parsed from ctrlPr are wrapped as one ContainerProperty on the element
		// rather than merged into mathProps.
		mathProps.setProperty (MathProperties.CONTROL_SPAN_PROPERTIES, new ContainerProperty (props));
	}
	
	@Override
	public void startElement(String name, Attributes attrs, BaseOoxmlHandler parentHandler)
			throws OOXMLException 
	{
		super.startElement (name, attrs, parentHandler);
		mathProps = new MathProperties ();
		// Clearing the operand stops a previous acc's operand from carrying over when this one has
		// no e child, in which case the Bar gets null.
		operand = null;
	}

	@Override
	protected void endElement(BaseOoxmlHandler parentHandler)
			throws OOXMLException 
	{
		super.endElement (parentHandler);
		
		Bar result = new Bar (0, operand);
		
		result.setProperties (mathProps);
		containerRef.get().addMathElement (result);
	}
	
	@Override
	public void setTop(boolean top) 
	{
		// Stores the position from barPr's pos child as a boolean property of the element.
		mathProps.setProperty (MathProperties.BAR_TOP, BooleanProperty.fromBoolean (top));
	}
}
