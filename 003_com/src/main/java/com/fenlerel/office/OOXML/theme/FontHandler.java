/*
 * Parses a font style element. The b and i attributes are reported to a FontStyleListener as bold
 * and italic, and an attribute of a font child is reported as the font name. A fontRef child goes
 * to a FontRefHandler with the same listener, and any other child falls through to
 * PropertyHandler. The listener passed in must be a FontStyleListener, because every callback
 * casts the stored listener back to that type.
 */
package com.fenlerel.office.OOXML.theme;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SimpleElementRule;
import com.fenlerel.office.OOXML.properties.BooleanProperty2;
import com.fenlerel.office.OOXML.shape.base.FontRefHandler;
import com.fenlerel.office.OOXML.shape.base.PropertyHandler;
import com.fenlerel.office.OOXML.shape.base.attr.AttributeHandler;

import org.xml.sax.Attributes;

public class FontHandler extends PropertyHandler {
	public FontHandler(FontStyleListener listener) {
		super(listener);
	}
	
	/**
	 * Passes the value of every attribute it receives from AttributeHandler to setFontName,
	 * without checking the attribute's name.
	 */
	class FontNameHandler implements AttributeHandler.AttributeListener {
		@Override
		public void onAttribute(String uri, String localName, String namespace,
				String value) {
			((FontStyleListener)listener).setFontName(value);
		}
	
	}
	
	public interface FontStyleListener extends FontRefHandler.FontRefListener {
		public void setBold(boolean value);
		public void setItalic(boolean value);
	}
	
	@Override
	public void handleElement(BaseOoxmlHandler handler, String uri,
			Attributes attrs) throws OOXMLException {
		String localName = localName(uri, handler);
		// A new rule and handler are built for each matching child rather than reused.
		if (localName.compareTo("font") == 0) {
			SimpleElementRule leaf = new SimpleElementRule("font", new AttributeHandler(
					new FontNameHandler()));
			handleChild(leaf, handler, uri, attrs);
		} else if (localName.compareTo("fontRef") == 0) {
			FontRefHandler editor = new FontRefHandler((FontRefHandler.FontRefListener) listener);
			handleChild(editor, handler, uri, attrs);
		} else {
			super.handleElement(handler, uri, attrs);
		}
	}
	
	@Override
	protected void onClose(BaseOoxmlHandler handler) throws OOXMLException {
		super.onClose(handler);
	}
	
	@Override
	public void open(String uri, Attributes attrs, BaseOoxmlHandler handler)
			throws OOXMLException {
		// Bold and italic are set before super.open, so they reach the listener before the base
		// class handles the element.
		FontStyleListener list = (FontStyleListener) listener;
		String attrib = getAttribute(attrs, "b", handler);
		if (attrib != null) {
			list.setBold(BooleanProperty2.parseBoolean(attrib));
		}
		
		attrib = getAttribute(attrs, "i", handler);
		if (attrib != null) {
			list.setItalic(BooleanProperty2.parseBoolean(attrib));
		}
		super.open(uri, attrs, handler);
	}
	
}
