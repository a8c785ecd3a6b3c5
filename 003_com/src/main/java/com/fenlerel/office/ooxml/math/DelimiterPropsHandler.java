/*
 * Reads a "dPr" element and turns its children into calls on a DelimiterPropsSink. begChr, sepChr,
 * endChr, grow and shp each get their own AttrHandler, set up to read the "val" attribute, with
 * this object as its sink; setAttribute then branches on the same names. ctrlPr goes to a
 * ControlPropertiesHandler, whose span properties are forwarded unchanged. Character values are
 * reduced to their first char, and grow is parsed as on/off.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math2.BooleanParser;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class DelimiterPropsHandler extends ElementHandler
	implements AttrHandler.AttrSink, ControlPropertiesHandler.ControlListener
{
	/**
	 * Callbacks the enclosing delimiter handler implements; DelimiterHandler stores each one as a
	 * math property.
	 */
	public interface DelimiterPropsSink
	{
		public void applySpanProperties(SpanProperties spanProps);
		
		public void setGrow(boolean grow);
		public void setSepChar(int sepChar);
		public void setEndChar(int endChar);
		public void setBegChar(int begChar);
	}
	
	/**
	 * Dereferenced with get() and no null check in every forwarding method, so the sink must
	 * outlive the parse.
	 */
	protected WeakReference<DelimiterPropsSink> owner;
	protected WeakReference<DocxWriterContext> contextRef;
	
	protected AttrHandler begChrHandler;
	protected AttrHandler sepChrHandler;
	protected AttrHandler endChrHandler;
	protected AttrHandler growHandler;
	protected AttrHandler shpHandler;
	protected ControlPropertiesHandler ctrlPrHandler;	
	
	public DelimiterPropsHandler(DelimiterPropsSink newOwner, DocxWriterContext ctx)
	{
		super("dPr");
		
		this.owner = new WeakReference<DelimiterPropsSink>(newOwner);
		this.contextRef = new WeakReference<DocxWriterContext>(ctx);
		
		// All five AttrHandlers share the namespace id -9 and the "val" attribute and differ only
		// in element name.
		begChrHandler = new AttrHandler("begChr", -9, "val", this);		
		sepChrHandler = new AttrHandler("sepChr", -9, "val", this);
		endChrHandler = new AttrHandler("endChr", -9, "val", this);
		growHandler = new AttrHandler("grow", -9, "val", this);
		shpHandler = new AttrHandler("shp", -9, "val", this);
		// Control properties use their own handler because ctrlPr carries span formatting rather
		// than a single val.
		ctrlPrHandler = new ControlPropertiesHandler(this, ctx);
	}
	
	/****************************************************************
	* @see ElementHandler#onChildStart(BaseOoxmlHandler, String, Attributes)
	*****************************************************************/
	public void onChildStart(BaseOoxmlHandler handler, String uri, Attributes attrs)
		throws OOXMLException 
	{
		// Children are dispatched by local name; anything not listed reaches assert(false) and is
		// otherwise ignored.
		String localName = getLocalName(uri, handler.findNamespaceById(-9));
		
		if (localName.compareTo("ctrlPr")==0)
			this.startChild(ctrlPrHandler, handler, uri, attrs);		
		else
		if (localName.compareTo("begChr")==0)
			this.startChild(begChrHandler, handler, uri, attrs);
		else
		if (localName.compareTo("sepChr")==0)
			this.startChild(sepChrHandler, handler, uri, attrs);
		else
		if (localName.compareTo("endChr")==0)
			this.startChild(endChrHandler, handler, uri, attrs);
		else
	    if (localName.compareTo("grow")==0)
			this.startChild(growHandler, handler, uri, attrs);
		else
		if (localName.compareTo("shp")==0)
			this.startChild(shpHandler, handler, uri, attrs);
		else
			assert(false);
	}

	/****************************************************************
	* @see ControlListener#applySpanProperties(SpanProperties)
	*****************************************************************/
	public void applySpanProperties(SpanProperties spanProps)
	{
		// Passes the span properties straight through without change.
		owner.get().applySpanProperties(spanProps);
	}	
	
	/****************************************************************
	* @see AttrSink#setAttribute(String, String)
	*****************************************************************/
	public void setAttribute(String name, String value)
	{
		// An empty value leaves chr as 0; otherwise only the first char counts, so "[]" yields '['
		// (code 91).
		char chr = 0;
		if (value.length()>0) 
			chr = value.toCharArray()[0];
		
		// The name is the element name the AttrHandler was built with, so each branch matches one
		// constructor call above.
		if (name.compareTo("begChr") == 0)
		{
			owner.get().setBegChar(chr);
		}
		else
		if (name.compareTo("sepChr") == 0)
		{
			owner.get().setSepChar(chr);
		}
		else
		if (name.compareTo("endChr") == 0)
		{
			owner.get().setEndChar(chr);
		}
		else	
	    if (name.compareTo("grow") == 0)
		{
	    	// The raw string, not chr, is parsed here, because on/off values are words rather than
	    	// single characters.
	    	boolean grow = BooleanParser.parseOnOff(value);
			owner.get().setGrow(grow);
		}
	    else
	    if (name.compareTo("shp") == 0)
		{
			// the shape value is accepted but not applied
		}
	    else
	    	assert(false);
	}
}
