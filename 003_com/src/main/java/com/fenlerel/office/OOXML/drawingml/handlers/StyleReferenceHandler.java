/*
 * Handles a style-reference element. open keeps the reference's local name, and then each child is
 * read as one color: schemeClr goes through the listener's resolveColor, and any other name goes
 * through ColorSchemeHandler.readColor. A non-null result goes to applyColor under that name.
 */
package com.fenlerel.office.OOXML.drawingml.handlers;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.OOXML.theme.ColorSchemeHandler;

import org.xml.sax.Attributes;

/**
 * A reference to a theme style (p:bgRef, a:fillRef, a:lnRef...): its color child is resolved
 * (scheme colors through the listener) and handed to the listener with the reference's name.
 */
public class StyleReferenceHandler extends ElementHandler {
	protected Listener listener;
	protected String referenceName;

	public StyleReferenceHandler(String elementName) {
		super(elementName);
	}

	@Override
	public void open(String qname, Attributes attrs, BaseOoxmlHandler parser) throws OOXMLException {
		// The prefix is dropped, so "a:fillRef" gives "fillRef". This is the name applyColor
		// receives for every color child of this element.
		referenceName = qname.substring(qname.lastIndexOf(':') + 1);
		super.open(qname, attrs, parser);
	}

	@Override
	public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
		String name = qname.substring(qname.lastIndexOf(':') + 1);
		String val = attrs.getValue("val");
		ArgbColor color;
		if (name.equals("schemeClr")) {
			// A schemeClr without a val attribute gives no color, so nothing is applied for it.
			color = val != null ? listener.resolveColor(val) : null;
		} else {
			color = ColorSchemeHandler.readColor(name, val, attrs.getValue("lastClr"), null);
		}
		if (color != null) {
			listener.applyColor(referenceName, color);
		}
		// The child's subtree is skipped after its attributes are read, so elements nested in the
		// color element are not read.
		parser.redirectToSkip();
	}

	public interface Listener {
		void applyColor(String name, ArgbColor color);

		ArgbColor resolveColor(String type);

		BoxHost getBoxHost();
	}
}
