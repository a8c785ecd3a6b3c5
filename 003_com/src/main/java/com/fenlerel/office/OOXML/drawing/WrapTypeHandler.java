/*
 * Reports the wrap type code fixed at construction to the listener when the element starts, and
 * skips each child element.
 */
package com.fenlerel.office.OOXML.drawing;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import org.xml.sax.Attributes;

public class WrapTypeHandler extends ElementHandler {

	public interface WrapTypeListener {
		public void onWrapType(int x);
	}

	protected int _wrapType;
	protected WrapTypeListener listener;

	public WrapTypeHandler(int wrapType, WrapTypeListener listener) {
		super((String) null);
		_wrapType = wrapType;
		this.listener = listener;
	}

	@Override
	public void handleChild(BaseOoxmlHandler parser, String qname, Attributes attributes){
		// Children are never examined; each one goes to redirectToSkip.
		parser.redirectToSkip();
	}

	@Override
	public void onStart(String qname, Attributes attributes, BaseOoxmlHandler parser)
		throws OOXMLException{
		// The listener is told before super.onStart runs and must not be null.
		listener.onWrapType(_wrapType);
		super.onStart(qname, attributes, parser);
	}

}
