/*
 * Builds an EquationArray model object from one "eqArr" element and passes it to the owning
 * MathElementConsumer. startElement creates a fresh EquationArray and MathProperties. An "eqArrPr"
 * child goes to EquationArrayPropsHandler, which reports max/obj distance flags, base
 * justification, row spacing, the spacing rule and span properties back through the sink methods;
 * each one is stored as an entry in mathProperties. Every "e" child is parsed by
 * MathElementHandler, and its container is appended through setContainer. endElement attaches the
 * properties, delivers the array and clears the field, so all callbacks must fall inside the
 * element.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math.MathContainerListener;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.math.EquationArray;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * Serves as the element handler for "eqArr" and as the sink for both its property handler and its
 * "e" handler.
 */
public class EquationArrayHandler extends ElementHandler 
	implements MathContainerListener, EquationArrayPropsHandler.EquationArrayPropsSink
{
	/**
	 * Fresh per element; each sink method writes one entry keyed by a MathProperties code.
	 */
	protected MathProperties mathProperties;
	/**
	 * Set in startElement and nulled in endElement; setContainer relies on it being non-null in
	 * between.
	 */
	protected EquationArray equationArray;	
	
	/**
	 * Weak references; get() yields null once the referent is collected.
	 */
	protected WeakReference<DocxWriterContext> contextRef;
	/**
	 * Read in endElement without a null check, so the owner must remain reachable for the whole
	 * parse.
	 */
	protected WeakReference<MathElementConsumer> ownerRef;	
	
	protected MathElementHandler elementHandler;
	protected EquationArrayPropsHandler arrPrHandler;

	public EquationArrayHandler(MathElementConsumer owner, DocxWriterContext ctx)
	{
		super("eqArr");
		
		this.contextRef = new WeakReference<DocxWriterContext>(ctx);
		this.ownerRef = new WeakReference<MathElementConsumer>(owner);	
		
		// Reused for every "e" child; setContainer accepts only the name "e" given here.
		elementHandler = new MathElementHandler("e", this, ctx);
		// Props handler receives this as its sink, so property callbacks land in this object's
		// mathProperties.
		arrPrHandler = new EquationArrayPropsHandler(this, ctx);
	}		
	
	/****************************************************************
	* @see ElementHandler#onChildStart(BaseOoxmlHandler, String, Attributes)
	*****************************************************************/	
	public void onChildStart(BaseOoxmlHandler handler, String uri, Attributes attrs)
		throws OOXMLException 
	{
		// Child names are compared after resolving against the namespace found by id -9.
		String localName = getLocalName(uri, handler.findNamespaceById(-9));

		// Any child other than eqArrPr or e reaches assert(false), which only throws when
		// assertions are enabled.
		if (localName.compareTo("eqArrPr")==0)
			this.startChild(arrPrHandler, handler, uri, attrs);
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
			// Containers are appended in document order, so an array with four "e" children holds
			// four containers.
			equationArray.addContainer(container);
		}
		else
		{
			assert(false);
		}
	}	
	
	/****************************************************************
	* @see EquationArrayPropsSink#applySpanProperties(SpanProperties)
	*****************************************************************/	
	public void applySpanProperties(SpanProperties spanProps)
	{
		// Span properties from ctrlPr are wrapped so they fit in the same property map as the
		// other entries.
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
		
		// Resetting here keeps properties from an earlier eqArr element out of this one.
		mathProperties = new MathProperties();
		equationArray = new EquationArray();
	}
	
	/****************************************************************
	* @see ElementHandler#endElement(BaseOoxmlHandler)
	*****************************************************************/
	protected void endElement(BaseOoxmlHandler handler) throws OOXMLException 
	{
		super.endElement(handler);
		
		// Attached at the end because eqArrPr may be parsed at any point before the closing tag.
		equationArray.setProperties(mathProperties);
		
		MathElementConsumer consumer = ownerRef.get();
		consumer.addMathElement(equationArray);
		// Clearing the field leaves the consumer as the only holder of the delivered array.
		equationArray = null;
	}	
	
	/****************************************************************
	* @see EquationArrayPropsSink#setMaxDist(boolean)
	*****************************************************************/
	public void setMaxDist(boolean maxDist)
	{
		int propertyCode = MathProperties.MATH_PROP_ID_15;
		// The flag has already been converted from on/off text by EquationArrayPropsHandler.
		BooleanProperty booleanProp = BooleanProperty.fromBoolean(maxDist);
		mathProperties.setProperty(propertyCode, booleanProp);
	}		
	
	/****************************************************************
	* @see EquationArrayPropsSink#setObjDist(boolean)
	*****************************************************************/
	public void setObjDist(boolean maxDist)
	{
		int propertyCode = MathProperties.MATH_PROP_ID_16;
		// Stored under its own code, separate from the maxDist flag.
		BooleanProperty booleanProp = BooleanProperty.fromBoolean(maxDist);
		mathProperties.setProperty(propertyCode, booleanProp);
	}		

	/****************************************************************
	* @see EquationArrayPropsSink#setBaseJc(int)
	*****************************************************************/
	public void setBaseJc(int baseJc)
	{
		int propertyCode = MathProperties.MATH_PROP_ID_14;
		// baseJc is an index taken from MathTagNames.VERT_JC_INDEX, not the raw attribute text.
		IntProperty intProperty = IntProperty.fromInt(baseJc);
		mathProperties.setProperty(propertyCode, intProperty);
	}	
	
	/****************************************************************
	* @see EquationArrayPropsSink#setRowSpacing(int)
	*****************************************************************/
	public void setRowSpacing(int rowSpacing)
	{
		int propertyCode = MathProperties.MATH_PROP_ID_33;
		// rowSpacing is the parsed integer from rSp; values that fail to parse never reach this
		// method.
		IntProperty intProperty = IntProperty.fromInt(rowSpacing);
		mathProperties.setProperty(propertyCode, intProperty);
	}

	/****************************************************************
	* @see EquationArrayPropsSink#setRowSpacingRule(int)
	*****************************************************************/
	public void setRowSpacingRule(int rSpRule)
	{
		int propertyCode = MathProperties.MATH_PROP_ID_31;
		// Only rules 0 to 4 get here, since the props handler drops any other value.
		IntProperty intProperty = IntProperty.fromInt(rSpRule);
		mathProperties.setProperty(propertyCode, intProperty);
	}	
}
