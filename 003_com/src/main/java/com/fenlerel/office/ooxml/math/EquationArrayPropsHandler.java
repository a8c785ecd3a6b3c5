/*
 * Reads an "eqArrPr" element and reports its settings to an EquationArrayPropsSink. Each of
 * baseJc, maxDist, objDist, rSpRule and rSp has an AttrHandler that reads "val" and calls back
 * setAttribute with the element name; ctrlPr is handled by ControlPropertiesHandler and forwarded
 * as span properties. setAttribute checks each value before forwarding: justification names must
 * appear in VERT_JC_INDEX, row spacing must parse, and the spacing rule must lie in 0 to 4. Values
 * that fail these checks are dropped.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math2.BooleanParser;
import com.fenlerel.office.math2.MathTagNames;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class EquationArrayPropsHandler extends ElementHandler
	implements AttrHandler.AttrSink, ControlPropertiesHandler.ControlListener
{
	/**
	 * Callbacks implemented by EquationArrayHandler, which stores each one as a math property.
	 */
	public interface EquationArrayPropsSink
	{
		public void applySpanProperties(SpanProperties spanProps);		
		
		public void setMaxDist(boolean maxDist);	
		public void setObjDist(boolean maxDist);
		public void setBaseJc(int baseJc);
		public void setRowSpacing(int rSp);
		public void setRowSpacingRule(int rSpRule);		
	}
	
	/**
	 * Dereferenced without a null check, so the sink must stay reachable while children are
	 * parsed.
	 */
	protected WeakReference<EquationArrayPropsSink> owner;
	protected WeakReference<DocxWriterContext> contextRef;
	
	protected AttrHandler baseJcHandler;
	protected AttrHandler maxDistHandler;
	protected AttrHandler objDistHandler;
	protected AttrHandler rSpRuleHandler;
	protected AttrHandler rSpHandler;
	protected ControlPropertiesHandler ctrlPrHandler;
		
	public EquationArrayPropsHandler(EquationArrayPropsSink newOwner, DocxWriterContext ctx)
	{
		super("eqArrPr");
		
		this.owner = new WeakReference<EquationArrayPropsSink>(newOwner);
		this.contextRef = new WeakReference<DocxWriterContext>(ctx);
		
		// All five attribute handlers read "val" in the namespace with id -9 and differ only in
		// element name.
		baseJcHandler = new AttrHandler("baseJc", -9, "val", this);
		maxDistHandler = new AttrHandler("maxDist", -9, "val", this);
		objDistHandler = new AttrHandler("objDist", -9, "val", this);
		rSpRuleHandler = new AttrHandler("rSpRule", -9, "val", this);
		rSpHandler = new AttrHandler("rSp", -9, "val", this);
		ctrlPrHandler = new ControlPropertiesHandler(this, ctx);
	}	
	
	/**
	 * Returns the parsed int, or defaultValue when parsing throws, so "12" gives 12 and "abc"
	 * gives the default.
	 */
	private int parseIntOrDefault(String strValue, int defaultValue)
	{
		try 
		{
			// Integer.valueOf accepts only an optional sign and decimal digits; "1.5" or " 3"
			// throw NumberFormatException.
			return Integer.valueOf(strValue);
		}
		catch (Exception e) 
		{
			// The stack trace is printed only when DebugFlags.debug is set; the default is
			// returned either way.
			if (DebugFlags.debug)
			{
				e.printStackTrace();
			}
			
			assert(false);
		}
		return defaultValue;
	}
	
	/****************************************************************
	* @see ElementHandler#onChildStart(BaseOoxmlHandler, String, Attributes)
	*****************************************************************/
	public void onChildStart(BaseOoxmlHandler handler, String uri, Attributes attrs)
		throws OOXMLException 
	{
		// Children are matched by local name against the namespace found by id -9.
		String localName = getLocalName(uri, handler.findNamespaceById(-9));
		
		if (localName.compareTo("ctrlPr")==0)
			startChild(ctrlPrHandler, handler, uri, attrs);		
		else
		if (localName.compareTo("baseJc")==0)
			startChild(baseJcHandler, handler, uri, attrs);
		else
		if (localName.compareTo("maxDist")==0)
			startChild(maxDistHandler, handler, uri, attrs);
		else
		if (localName.compareTo("objDist")==0)
			startChild(objDistHandler, handler, uri, attrs);
		else
		if (localName.compareTo("rSpRule")==0)
			startChild(rSpRuleHandler, handler, uri, attrs);
		else
		if (localName.compareTo("rSp")==0)
			startChild(rSpHandler, handler, uri, attrs);
		else	
			assert(false);
	}

	/****************************************************************
	* @see ControlListener#applySpanProperties(SpanProperties)
	*****************************************************************/
	public void applySpanProperties(SpanProperties spanProps)
	{
		// Span properties pass to the sink unchanged.
		owner.get().applySpanProperties(spanProps);
	}	

	/****************************************************************
	* @see AttrSink#setAttribute(String, String)
	*****************************************************************/
	public void setAttribute(String name, String value)
	{
		// Guards every branch below, since each one reads value.
		if (value==null)
		{
			assert(false);
			return;
		}
		
		if (name.compareTo("baseJc")==0)
		{
			// Names not found in MathTagNames.VERT_JC_INDEX are dropped.
			Integer jcVal = MathTagNames.VERT_JC_INDEX.get(value);
			// A null from the map means the name is not a known justification; the non-null
			// Integer is unboxed when passed on.
			if (jcVal!=null)
				owner.get().setBaseJc(jcVal);
			else
				assert(false);
		}
		else
		if (name.compareTo("maxDist")==0)
		{
			// The on/off text is converted to a boolean before forwarding.
			boolean val = BooleanParser.parseOnOff(value);
			owner.get().setMaxDist(val);
		}
		else
		if (name.compareTo("objDist")==0)
		{
			boolean val = BooleanParser.parseOnOff(value);
			owner.get().setObjDist(val);
		}
		else
		if (name.compareTo("rSp")==0)
		{
			// -1 marks a failed parse, so "240" is forwarded as 240, while "x" and a literal "-1"
			// are both dropped.
			int defaultValue = -1;
			int intValue = parseIntOrDefault(value, defaultValue);
			if (intValue!=defaultValue)
				owner.get().setRowSpacing(intValue);
			else 
				assert(false);
			
		}
		else
		if (name.compareTo("rSpRule")==0)
		{			
			int defaultValue = -1;
			int intValue = parseIntOrDefault(value, defaultValue);			
			// The range check also rejects the -1 returned for unparsable text, so "3" is
			// forwarded and "5" or "x" is dropped.
			if (intValue>=0 && intValue<=4)
				owner.get().setRowSpacingRule(intValue);
			else
				assert(false);
		}
		else
			assert(false);
	}
}
