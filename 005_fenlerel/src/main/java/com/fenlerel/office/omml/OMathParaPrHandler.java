/*
 * Routes the jc child of oMathParaPr to a JcHandler, which reports justification straight to the
 * listener given at construction. Any other child only trips the assertion when assertions are
 * enabled.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import org.xml.sax.Attributes;

public class OMathParaPrHandler extends MappedElementHandler {

	public interface OMathParaPrListener {
		void setJc(int value);
	}
	
	protected JcHandler jcHandler;
	
	public OMathParaPrHandler(OMathParaPrListener listener) {
		super("oMathParaPr");
		// The listener is handed to JcHandler directly, so this handler keeps no justification
		// state of its own.
		jcHandler = new JcHandler(listener);
	}

	/*******************************************************************************
	 * Children handling
	 */
	
	public void handleChild(BaseOoxmlHandler context, String uri, Attributes attrs) {
		String val = getLocalName(uri, context.getNamespacePrefix(-9));
		if (val.compareTo("jc") == 0) {
			startChild(jcHandler,context,uri,attrs);
		} else 
			assert(false);
	}
}
