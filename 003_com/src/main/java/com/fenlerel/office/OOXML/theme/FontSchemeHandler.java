package com.fenlerel.office.OOXML.theme;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import org.xml.sax.Attributes;

/**
 * Reads the theme's font scheme (a:fontScheme): the latin typeface of majorFont and minorFont
 * become the theme's major and minor fonts (what +mj-lt and +mn-lt name).
 */
public class FontSchemeHandler extends ElementHandler {
	protected ThemeBase base;

	public FontSchemeHandler(ThemeBase base) {
		super("fontScheme");
		this.base = base;
	}

	@Override
	public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
		String name = localName(qname, parser);
		if (name.equals("majorFont") || name.equals("minorFont")) {
			startChild(new FontCollectionHandler(name), parser, qname, attrs);
		} else {
			parser.redirectToSkip();
		}
	}

	/** majorFont or minorFont; only the latin typeface is kept. */
	class FontCollectionHandler extends ElementHandler {
		FontCollectionHandler(String name) {
			super(name);
		}

		@Override
		public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
			String typeface = getAttribute(attrs, "typeface", parser);
			if (localName(qname, parser).equals("latin") && typeface != null) {
				if (elementName.equals("majorFont")) {
					base.setMajorVersion(typeface);
				} else {
					base.setMinorVersion(typeface);
				}
			}
			parser.redirectToSkip();
		}
	}
}
