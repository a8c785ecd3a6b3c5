package com.fenlerel.office.omml;

import com.fenlerel.office.OOXML.ElementBase;
import com.fenlerel.office.OOXML.ParseContext;

import org.xml.sax.Attributes;

/**
 * Recognises only the "jc" child; JcHandler reports its value straight to the listener passed in.
 */
public class OMathParaPrHandler extends ElementBase {

	public interface OMathParaPrListener {
		void setJc(int value);
	}
	
	protected JcHandler jcHandler;
	
	public OMathParaPrHandler(OMathParaPrListener listener) {
		super("oMathParaPr");
		jcHandler = new JcHandler(listener);
	}

	/*******************************************************************************
	 * Children handling
	 */
	
	public void handleChild(ParseContext context, String uri, Attributes attrs) {
		String val = getLocalName(uri, context.getNamespacePrefix(-9));
		if (val.compareTo("jc") == 0) {
			startChild(jcHandler,context,uri,attrs);
		} else 
			assert(false);
	}
}
