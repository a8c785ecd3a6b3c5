/*
 * Builds a Radical from a rad element. The e child becomes the base and the deg child the degree,
 * while radPr feeds HIDE_DEGREE and control run properties through RadicalPropertiesParser. The
 * two argument handlers report their containers to acceptChild, which chooses the slot by tag
 * name. endElement then builds the Radical from whatever slots were filled and adds it to the
 * owning MathElementSink.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.omml.listeners.MathPropertySink;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.math.Radical;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class RadicalHandler extends MappedElementHandler implements MathPropertySink, RadicalPropertiesParser.Listener {

	protected WeakReference<DocxContext> readerRef;
	protected WeakReference<MathElementSink> ownerRef;
	
	/**
	 * Replaced on each beginElement. The radPr callbacks write into it.
	 */
	protected MathProperties mathProps;
	
	/**
	 * Each handler's name ("e" or "deg") comes back as bjTagName in acceptChild, which is how each
	 * container finds its slot.
	 */
	protected MathElementHandler baseHandler, degHandler;
	protected HorizontalMathContainer baseContainer, degContainer;
	protected RadicalPropertiesParser radPrHandler;
	
	public RadicalHandler(MathElementSink owner, DocxContext reader) {
		super("rad");
		readerRef = new WeakReference<DocxContext>(reader);
		ownerRef = new WeakReference<MathElementSink>(owner);
		baseHandler = new MathElementHandler("e", this, reader);
		degHandler = new MathElementHandler("deg", this, reader);
		radPrHandler = new RadicalPropertiesParser(this, reader);
	}
	
	/*******************************************************************************
	 * Element functionality
	 */
	
	@Override
	public void beginElement(String uri, Attributes attrs,
			BaseOoxmlHandler context) {
		super.beginElement(uri, attrs, context);
		mathProps = new MathProperties();
		// Slots start as null, so a rad without deg builds a Radical whose degree is null.
		degContainer = baseContainer = null;
	}
	
	@Override
	protected void endElement(BaseOoxmlHandler context) {
		super.endElement(context);
		// Built only when rad closes, after all children have reported.
		Radical rad = new Radical(baseContainer, degContainer);
		rad.setProperties(mathProps);
		ownerRef.get().addElement(rad);
	}
	
	/*******************************************************************************
	 * Children handling
	 */
	
	public void handleChild(BaseOoxmlHandler context, String uri, Attributes attrs) {
		String val = getLocalName(uri, context.getNamespacePrefix(-9));
		if (val.compareTo("radPr") == 0) {
			startChild(radPrHandler,context,uri,attrs);
		} else if (val.compareTo("e") == 0) {
			startChild(baseHandler,context,uri,attrs);
		} else if (val.compareTo("deg") == 0) {
			startChild(degHandler,context,uri,attrs);
		} else 
			assert(false);
	}

	/*******************************************************************************
	 * MathPropertySink realization
	 */
	
	@Override
	public void acceptChild(HorizontalMathContainer child, String bjTagName) {
		if (bjTagName.compareTo("e") == 0) {
			// A repeated e replaces the earlier container, so the last one wins.
			baseContainer = child;
		} else if (bjTagName.compareTo("deg") == 0) {
			degContainer = child;
		} else 
			assert(false);
	}
	
	/*******************************************************************************
	 * RadicalPropertiesParser.Listener realization
	 */
	
	@Override
	public void setHideDegree(boolean value) {
		// Overwrites any earlier value within the same rad.
		mathProps.putProperty(MathProperties.HIDE_DEGREE, BooleanProperty.valueOf(value));
	}

	@Override
	public void setRunProperties(SpanProperties props) {
		// Control run properties are wrapped in a ContainerProperty and stored under
		// CONTROL_PROPERTIES.
		mathProps.putProperty(MathProperties.CONTROL_PROPERTIES, new ContainerProperty(props));		
	}
}
