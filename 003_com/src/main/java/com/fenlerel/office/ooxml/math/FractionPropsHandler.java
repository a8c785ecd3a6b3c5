/*
 * Reads an "fPr" element for a fraction. A ctrlPr child goes to ControlPropertiesHandler, whose
 * span properties this handler forwards to the sink. A "type" child goes to FractionTypeHandler,
 * which was built with the sink itself and so calls setFractionType directly, without passing
 * through this handler.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * Implements ControlListener only, since the fraction type reaches the sink by another path.
 */
public class FractionPropsHandler extends ElementHandler implements ControlPropertiesHandler.ControlListener 
{
	public interface FractionPropsSink
	{
		public void applySpanProperties(SpanProperties spanProps);
		public void setFractionType(int type);
	}
	
	/**
	 * Weak reference; get() in applySpanProperties has no null check, so the sink must stay
	 * reachable.
	 */
	protected WeakReference<FractionPropsSink> owner;
	protected WeakReference<DocxWriterContext> contextRef;
	protected ControlPropertiesHandler ctrlPrHandler;
	protected FractionTypeHandler typeHandler;
	
	public FractionPropsHandler(FractionPropsSink newOwner, DocxWriterContext ctx) 
	{
		super("fPr");
		this.owner = new WeakReference<FractionPropsSink>(newOwner);
		this.contextRef = new WeakReference<DocxWriterContext>(ctx);
		
		ctrlPrHandler = new ControlPropertiesHandler(this, ctx);
		// newOwner is passed directly, so type callbacks skip this handler entirely.
		typeHandler = new FractionTypeHandler(newOwner);
	}		
	
	/****************************************************************
	* @see ElementHandler#onChildStart(BaseOoxmlHandler, String, Attributes)
	*****************************************************************/
	public void onChildStart(BaseOoxmlHandler handler, String uri, Attributes attrs) 
		throws OOXMLException 
	{
		// Child names are resolved against the namespace found by id -9; other names reach
		// assert(false).
		String localName = getLocalName(uri, handler.findNamespaceById(-9));
		
		if (localName.compareTo("ctrlPr")==0)
			this.startChild(ctrlPrHandler, handler, uri, attrs);			
		else
		if (localName.compareTo("type")==0)
			this.startChild(typeHandler, handler, uri, attrs);
		else
			assert(false);
	}
	
	/****************************************************************
	* @see ControlListener#applySpanProperties(SpanProperties)
	*****************************************************************/
	public void applySpanProperties(SpanProperties spanProps) 
	{
		// Span properties are forwarded unchanged.
		owner.get().applySpanProperties(spanProps);
	}

}
