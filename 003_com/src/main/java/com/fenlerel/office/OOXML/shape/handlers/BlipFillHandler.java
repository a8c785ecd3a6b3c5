/*
 * Reads the children of a blip fill into a GraphicInfo shared with the caller. The blip gives the
 * relationship id, and its lum child the brightness. srcRect gives the four crop sides. Every
 * other child, and all of srcRect's subtree, is skipped.
 */
package com.fenlerel.office.OOXML.shape.handlers;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.shape.GraphicInfo;

import org.xml.sax.Attributes;

/**
 * Reads a picture's fill (p:blipFill): the blip's relationship id and brightness (a:lum bright)
 * and the crop (a:srcRect l, t, r, b) into the holder.
 */
public class BlipFillHandler extends ParseState {
	/**
	 * Filled in place; values that a fill does not give keep whatever the holder already held.
	 */
	protected GraphicInfo holder;

	public BlipFillHandler(GraphicInfo holder) {
		this.holder = holder;
	}

	/**
	 * The text after the last colon; a name with no prefix comes back whole.
	 */
	static String plainName(String qname) {
		return qname.substring(qname.lastIndexOf(':') + 1);
	}

	/**
	 * A missing side stays null, meaning uncropped; a non-integer value throws
	 * NumberFormatException.
	 */
	static Integer percent(String val) {
		return val != null ? Integer.valueOf(val) : null;
	}

	@Override
	public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
		String name = plainName(qname);
		if (name.equals("blip")) {
			for (int i = 0; i < attrs.getLength(); i++) {
				// Matches embed under any prefix, and the last match wins; other attributes such
				// as link are not read.
				if (plainName(attrs.getQName(i)).equals("embed")) {
					holder.id = attrs.getValue(i);
				}
			}
			startChild(new BlipState(), parser, qname, attrs);
			return;
		}
		if (name.equals("srcRect")) {
			// All four sides are overwritten, so a side absent from this srcRect becomes null.
			holder.cropLeft = percent(attrs.getValue("l"));
			holder.cropTop = percent(attrs.getValue("t"));
			holder.cropRight = percent(attrs.getValue("r"));
			holder.cropBottom = percent(attrs.getValue("b"));
		}
		parser.redirectToSkip();
	}

	/** a:blip's effects: the brightness. */
	class BlipState extends ParseState {
		@Override
		public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
			String bright = attrs.getValue("bright");
			if (plainName(qname).equals("lum") && bright != null) {
				// The brightness goes into the rotation field; bright="20000" stores 20000. A
				// non-integer value throws.
				holder.rotation = Integer.parseInt(bright);
			}
			parser.redirectToSkip();
		}
	}
}
