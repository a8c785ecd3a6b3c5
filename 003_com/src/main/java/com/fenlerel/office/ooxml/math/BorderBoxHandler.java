/*
 * Builds a BorderBox math element from a borderBox element. startElement resets the fields. The
 * borderBoxPr child goes to a BorderBoxPropertiesHandler, whose callbacks write hide and strike
 * flags into mathProps. The e child goes to a MathElementHandler, which hands the operand back
 * through setContainer. endElement wraps the operand and the properties into a BorderBox and adds
 * it to the enclosing consumer. One instance serves every borderBox it meets, so state is reset
 * per element, not per handler.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math.MathContainerListener;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.math.BorderBox;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class BorderBoxHandler
extends ElementHandler
implements 	MathContainerListener, 
			BorderBoxPropertiesHandler.BorderBoxListener
{
	/**
	 * Null until the first startElement; all the flag setters and applySpanProperties write here,
	 * so they must run between startElement and endElement.
	 */
	protected MathProperties mathProps;
	protected HorizontalMathContainer operand;
	protected WeakReference<DocxWriterContext> textContextRef;
	/**
	 * Held weakly; the consumer must outlive the parse, or get() in endElement returns null.
	 */
	protected WeakReference<MathElementConsumer> containerRef;
	protected MathElementHandler operandHandler;
	protected BorderBoxPropertiesHandler borderBoxPrHandler;
	
	public BorderBoxHandler (MathElementConsumer container, DocxWriterContext textContext) 
	{
		super ("borderBox");
		
		textContextRef = new WeakReference<DocxWriterContext> (textContext);
		containerRef = new WeakReference<MathElementConsumer> (container);
		
		// Built once; both handlers call back into this object, for the operand and for the flags.
		operandHandler = new MathElementHandler ("e", this, textContext);
		borderBoxPrHandler = new BorderBoxPropertiesHandler (this, textContext);
	}

	@Override
	public void startChildElement (BaseOoxmlHandler parentHandler, String name, Attributes attrs)
			throws OOXMLException 
	{
		// Matched in namespace id -9; only borderBoxPr and e are expected, and anything else fails
		// an assertion when enabled.
		String resolvedName = localName (name, parentHandler.findNamespaceById (-9));
		if (resolvedName.compareTo ("borderBoxPr") == 0)
			delegate (borderBoxPrHandler, parentHandler, name, attrs);
		else if (resolvedName.compareTo ("e") == 0)
			delegate (operandHandler, parentHandler, name, attrs);
		else
			assert (false);
	}
	
	@Override
	public void setContainer(HorizontalMathContainer container, String name) 
	{
		// Only an e container is kept, as the box's operand.
		if (name.compareTo ("e") == 0)
			operand = container;
		else
			assert (false);
	}

	@Override
	public void applySpanProperties(SpanProperties props) {
		// Span properties from ctrlPr are stored whole under one key rather than spread over
		// mathProps.
		mathProps.setProperty (MathProperties.CONTROL_SPAN_PROPERTIES, new ContainerProperty (props));
	}
	
	@Override
	public void startElement(String name, Attributes attrs, BaseOoxmlHandler parentHandler)
			throws OOXMLException 
	{
		super.startElement (name, attrs, parentHandler);
		mathProps = new MathProperties ();
		// Resetting the operand keeps a previous box's operand out of this one; with no e child
		// the BorderBox gets null.
		operand = null;
	}

	@Override
	protected void endElement(BaseOoxmlHandler parentHandler)
			throws OOXMLException 
	{
		super.endElement (parentHandler);
		
		// The element takes only the operand; every border and strike setting travels in
		// mathProps.
		BorderBox result = new BorderBox (operand);
		
		result.setProperties (mathProps);
		containerRef.get().addMathElement (result);
	}
	
	@Override
	public void setHideTop(boolean hidden) 
	{
		// Each setter stores its flag under its own key. A flag whose element is absent from
		// borderBoxPr is never set, so mathProps has no entry for it rather than a false one.
		mathProps.setProperty (MathProperties.HIDE_TOP, BooleanProperty.fromBoolean (hidden));		
	}
	@Override
	public void setHideBottom(boolean hidden) 
	{
		mathProps.setProperty (MathProperties.HIDE_BOTTOM, BooleanProperty.fromBoolean (hidden));		
	}
	@Override
	public void setHideLeft(boolean hidden) 
	{		
		mathProps.setProperty (MathProperties.HIDE_LEFT, BooleanProperty.fromBoolean (hidden));		
	}
	@Override
	public void setHideRight(boolean hidden) 
	{
		mathProps.setProperty (MathProperties.HIDE_RIGHT, BooleanProperty.fromBoolean (hidden));
	}
	@Override
	public void setStrikeHorizontal(boolean hidden) 
	{
		mathProps.setProperty (MathProperties.STRIKE_HORIZONTAL, BooleanProperty.fromBoolean (hidden));
	}
	@Override
	public void setStrikeVertical(boolean hidden) 
	{
		mathProps.setProperty (MathProperties.STRIKE_VERTICAL, BooleanProperty.fromBoolean (hidden));		
	}
	@Override
	public void setStrikeBottomLeft(boolean hidden) 
	{
		// The strikeBLTR element maps to STRIKE_BOTTOM_LEFT_TO_TOP_RIGHT.
		mathProps.setProperty (MathProperties.STRIKE_BOTTOM_LEFT_TO_TOP_RIGHT, BooleanProperty.fromBoolean (hidden));		
	}
	@Override
	public void setStrikeTopLeft(boolean hidden) 
	{
		// The strikeTLBR element maps to STRIKE_TOP_LEFT_TO_BOTTOM_RIGHT.
		mathProps.setProperty (MathProperties.STRIKE_TOP_LEFT_TO_BOTTOM_RIGHT, BooleanProperty.fromBoolean (hidden));
	}
	
}
