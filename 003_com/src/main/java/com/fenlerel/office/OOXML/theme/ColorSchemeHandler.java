package com.fenlerel.office.OOXML.theme;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import org.xml.sax.Attributes;

/**
 * Reads the theme's color scheme (a:clrScheme): each slot (dk1, lt1, dk2, lt2, accent1..6, hlink,
 * folHlink) is added to the theme under its own name.
 */
public class ColorSchemeHandler extends ElementHandler {
	protected ThemeBase base;

	public ColorSchemeHandler(ThemeBase base) {
		super("clrScheme");
		this.base = base;
	}

	@Override
	public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
		startChild(new SlotHandler(localName(qname, parser)), parser, qname, attrs);
	}

	/**
	 * A color element's value: srgbClr gives its val, sysClr its lastClr, schemeClr the theme's
	 * color of that name. Other elements, and phClr, give null.
	 */
	public static ArgbColor readColor(String localName, String val, String lastClr, BoxHost theme) {
		if (localName.equals("srgbClr") && val != null) {
			return new ArgbColor(Integer.parseInt(val, 16));
		} else if (localName.equals("sysClr") && lastClr != null) {
			return new ArgbColor(Integer.parseInt(lastClr, 16));
		} else if (localName.equals("schemeClr") && val != null && theme != null) {
			return theme.findColor(val);
		}
		return null;
	}

	/** One slot of the scheme; its first color element names the slot's color. */
	class SlotHandler extends ElementHandler {
		SlotHandler(String slot) {
			super(slot);
		}

		@Override
		public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
			ArgbColor color = readColor(localName(qname, parser), getAttribute(attrs, "val", parser),
					getAttribute(attrs, "lastClr", parser), null);
			if (color != null) {
				base.addColor(elementName, color);
			}
			parser.redirectToSkip();
		}
	}
}
