/*
 * Builds a pre-script Script from an sPre element, with base e, superscript sup and subscript sub.
 * sPrePr is parsed by a PropsParser that reports control run properties back here. Each argument
 * handler's container arrives in acceptChild, which picks the slot by tag name. endElement
 * assembles the Script and adds it to the owning MathElementSink.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.omml.listeners.MathPropertySink;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.math.Script;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class ScriptPreHandler extends MappedElementHandler implements MathPropertySink, CtrlPrParser.Listener {

	protected WeakReference<DocxContext> readerRef;
	protected WeakReference<MathElementSink> ownerRef;
	
	/**
	 * Reset on each beginElement. It receives only control properties.
	 */
	protected MathProperties mathProps;
	
	/**
	 * The three handler names come back as bjTagName and select the matching container field.
	 */
	protected MathElementHandler baseHandler, supHandler, subHandler;
	protected HorizontalMathContainer baseContainer, supContainer, subContainer;
	/**
	 * Built with the tag "sPrePr", and it calls acceptRunProperties on this handler.
	 */
	protected PropsParser prePrHandler;
	
	public ScriptPreHandler(MathElementSink owner, DocxContext reader) {
		super("sPre");
		readerRef = new WeakReference<DocxContext>(reader);
		ownerRef = new WeakReference<MathElementSink>(owner);
		baseHandler = new MathElementHandler("e", this, reader);
		supHandler = new MathElementHandler("sup", this, reader);
		subHandler = new MathElementHandler("sub", this, reader);
		prePrHandler = new PropsParser("sPrePr", this, reader);
	}
	
	/*******************************************************************************
	 * Element functionality
	 */
	
	@Override
	public void beginElement(String uri, Attributes attrs,
			BaseOoxmlHandler context) {
		super.beginElement(uri, attrs, context);
		mathProps = new MathProperties();
		// Clears all three slots, so any argument missing from this sPre reaches the Script as
		// null.
		subContainer = supContainer = baseContainer = null;
	}
	
	@Override
	protected void endElement(BaseOoxmlHandler context) {
		super.endElement(context);
		// 3 selects the pre-script layout
		Script script = new Script(3, baseContainer, supContainer, subContainer);
		script.setProperties(mathProps);
		// The Script is handed to the owner only after every child has closed.
		ownerRef.get().addElement(script);
	}
	
	/*******************************************************************************
	 * Children handling
	 */
	
	public void handleChild(BaseOoxmlHandler context, String uri, Attributes attrs) {
		String val = getLocalName(uri, context.getNamespacePrefix(-9));
		if (val.compareTo("sPrePr") == 0) {
			startChild(prePrHandler,context,uri,attrs);
		} else if (val.compareTo("e") == 0) {
			startChild(baseHandler,context,uri,attrs);
		} else if (val.compareTo("sup") == 0) {
			startChild(supHandler,context,uri,attrs);
		} else if (val.compareTo("sub") == 0) {
			startChild(subHandler,context,uri,attrs);
		} else 
			assert(false);
	}

	/*******************************************************************************
	 * MathPropertySink realization
	 */
	
	@Override
	public void acceptChild(HorizontalMathContainer child, String bjTagName) {
		// A repeated tag overwrites the earlier container for that slot.
		if (bjTagName.compareTo("e") == 0) {
			baseContainer = child;
		} else if (bjTagName.compareTo("sup") == 0) {
			supContainer = child;
		} else if (bjTagName.compareTo("sub") == 0) {
			subContainer = child;
		} else 
			assert(false);
	}
	
	/*******************************************************************************
	 * CtrlPrParser.Listener realization
	 */
	
	@Override
	public void acceptRunProperties(SpanProperties props) {
		// Control run properties are wrapped in a ContainerProperty, and a later ctrlPr overwrites
		// an earlier one.
		mathProps.putProperty(MathProperties.CONTROL_PROPERTIES, new ContainerProperty(props));		
	}
}
