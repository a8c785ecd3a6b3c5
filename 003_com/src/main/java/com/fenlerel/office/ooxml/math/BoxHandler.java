/*
 * Builds a Box math element from a box element. startElement resets the fields. The boxPr child
 * goes to a BoxPropertiesHandler, which only ever reports span properties, and the e child goes to
 * a MathElementHandler that returns the operand through setContainer. endElement wraps both into a
 * Box and adds it to the enclosing consumer. The instance is reused for every box, so state is
 * reset on each start.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math.MathContainerListener;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.math.Box;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class BoxHandler 
extends ElementHandler
implements 	MathContainerListener,
			BoxPropertiesHandler.BoxListener
{	
	/**
	 * Null until startElement runs; applySpanProperties writes here, so it must not be called
	 * before that.
	 */
	protected MathProperties mathProps;
	protected HorizontalMathContainer operand;
	protected WeakReference<DocxWriterContext> textContextRef;
	/**
	 * Held weakly; the consumer must stay reachable through endElement.
	 */
	protected WeakReference<MathElementConsumer> containerRef;
	protected MathElementHandler operandHandler;
	protected BoxPropertiesHandler boxPrHandler;
	
	public BoxHandler(MathElementConsumer container, DocxWriterContext textContext) 
	{
		super ("box");
		
		textContextRef = new WeakReference<DocxWriterContext> (textContext);
		containerRef = new WeakReference<MathElementConsumer> (container);
		
		operandHandler = new MathElementHandler ("e", this, textContext);
		boxPrHandler = new BoxPropertiesHandler (this, textContext);
	}

	@Override
	public void startChildElement (BaseOoxmlHandler parentHandler, String name, Attributes attrs)
			throws OOXMLException 
	{
		// Only boxPr and e are expected in namespace id -9; anything else fails an assertion when
		// enabled.
		String resolvedName = localName (name, parentHandler.findNamespaceById (-9));
		if (resolvedName.compareTo ("boxPr") == 0)
			delegate (boxPrHandler, parentHandler, name, attrs);
		else if (resolvedName.compareTo ("e") == 0)
			delegate (operandHandler, parentHandler, name, attrs);
		else
			assert (false);
	}
	
	@Override
	public void setContainer(HorizontalMathContainer container, String name) 
	{
		// Only the e container is kept, as the Box's operand.
		if (name.compareTo ("e") == 0)
			operand = container;
		else
			assert (false);
	}

	@Override
	public void applySpanProperties(SpanProperties props) {
		// Control span properties are the only property boxPr can set, through this call.
		mathProps.setProperty (MathProperties.CONTROL_SPAN_PROPERTIES, new ContainerProperty (props));
	}
	
	@Override
	public void startElement(String name, Attributes attrs, BaseOoxmlHandler parentHandler)
			throws OOXMLException 
	{
		super.startElement (name, attrs, parentHandler);
		mathProps = new MathProperties ();
		// Clearing the operand stops a previous box's operand from carrying into one that has no e
		// child.
		operand = null;
	}

	@Override
	protected void endElement(BaseOoxmlHandler parentHandler)
			throws OOXMLException 
	{
		super.endElement (parentHandler);
		
		// The operand may be null if the box had no e child.
		Box result = new Box (operand);
		
		result.setProperties (mathProps);
		containerRef.get().addMathElement (result);
	}
}
