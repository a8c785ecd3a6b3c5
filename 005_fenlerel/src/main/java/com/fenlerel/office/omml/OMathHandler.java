/*
 * Handles a wrapper registered as "oMath" whose children are oMath elements and an optional
 * oMathParaPr. Justification read from oMathParaPr is stored in paraJc. Each math container that
 * mathHandler later reports is stamped with that justification before being passed to the outer
 * sink. Because paraJc is applied when a child is reported, only oMath children that close after
 * oMathParaPr has been parsed receive it.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.omml.listeners.MathPropertySink;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class OMathHandler extends MappedElementHandler implements MathPropertySink, com.fenlerel.office.omml.OMathParaPrHandler.OMathParaPrListener {

	protected WeakReference<DocxContext> readerRef;
	protected WeakReference<MathPropertySink> listenerRef;
	
	/**
	 * Null means no jc has been seen. It is reset on every beginElement so the value does not
	 * carry over between elements.
	 */
	protected Integer paraJc = null;
	
	protected OMathParaPrHandler paraPrHandler;
	protected MathElementHandler mathHandler;
	
	public OMathHandler(MathPropertySink listener, DocxContext reader) {
		super("oMath");
		readerRef = new WeakReference<DocxContext>(reader);
		listenerRef = new WeakReference<MathPropertySink>(listener);
		paraPrHandler = new OMathParaPrHandler(this);
		// The name "oMath" makes MathElementHandler take its root path: it attaches the reader,
		// records positions and builds an OMath.
		mathHandler = new MathElementHandler("oMath", this, readerRef.get());
	}
	
	/*******************************************************************************
	 * Element functionality
	 */
	
	@Override
	public void beginElement(String uri, Attributes attrs,
			BaseOoxmlHandler context) {
		super.beginElement(uri, attrs, context);
		paraJc = null;
	}
	
	/*******************************************************************************
	 * Children handling
	 */
	
	public void handleChild(BaseOoxmlHandler context, String uri, Attributes attrs) {
		String val = getLocalName(uri, context.getNamespacePrefix(-9));
		if (val.compareTo("oMath") == 0) {
			startChild(mathHandler,context,uri,attrs);
		} else if (val.compareTo("oMathParaPr") == 0) {
			startChild(paraPrHandler,context,uri,attrs);
		} else 
			assert(false);
	}

	/*******************************************************************************
	 * MathPropertySink realization
	 */
	
	@Override
	public void acceptChild(HorizontalMathContainer child, String bjTagName) {
		if (paraJc != null) {
			// The justification is written into the child's existing property set.
			child.getProperties().putProperty(MathProperties.JUSTIFICATION, IntProperty.create(paraJc));
		}
		// The outer sink receives this handler's own tag name, not the child's bjTagName.
		listenerRef.get().acceptChild(child, tagName);
	}
	
	/*******************************************************************************
	 * OMathParaPrListener realization
	 */
	
	@Override
	public void setJc(int value) {
		// Holds the value until the next oMath child is reported.
		paraJc = value;
	}
}
