/*
 * Reads the cx and cy attributes of an extent element when it opens and reports them to an
 * ExtentListener as width and height.
 */
package com.fenlerel.office.OOXML.drawing;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.properties.IntegerProperty;

import org.xml.sax.Attributes;

public class ExtentHandler extends ElementHandler {
	protected ExtentListener listener;

	public ExtentHandler(ExtentListener listener) {
		super(-1001, "extent");
		
		this.listener = listener;
	}

	@Override
	public void open(String uri, Attributes attrs, BaseOoxmlHandler handler) throws OOXMLException
	{
		super.open(uri, attrs, handler);
		String cxStr = attrs.getValue("cx");
		String cyStr = attrs.getValue("cy");
		
		// Both attributes are required: if either one is missing, an OOXMLException is thrown and
		// the listener gets nothing.
		if(cxStr == null || cyStr == null) {
			throw new OOXMLException();
		}
		
		IntegerProperty cx = new IntegerProperty();
		cx.parseString(cxStr);
		IntegerProperty cy = new IntegerProperty();
		cy.parseString(cyStr);
		
		// Called once per extent element, with cx as the width and cy as the height.
		listener.setExtent(cx.getValue(), cy.getValue(), handler);
	}
	
	public interface ExtentListener
	{
		public void setExtent(int width, int height, BaseOoxmlHandler handler);
	}
	
}
