package com.fenlerel.office.OOXML.shape.handlers;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.shape.api.ContextSource;

import org.xml.sax.Attributes;

/**
 * An element that holds one DrawingML color (a:srgbClr, a:sysClr, a:schemeClr, a:prstClr) and
 * hands it to its listener, under the color element's local name, when the color element ends.
 * Scheme colors are looked up through the listener. Of the color modifiers only alpha is applied.
 */
public class ColorElementHandler extends ParseState {
	protected ColorListener listener;
	protected String colorName;
	protected ArgbColor color;

	public ColorElementHandler(ColorListener listener) {
		this.listener = listener;
	}

	static String plainName(String qname) {
		return qname.substring(qname.lastIndexOf(':') + 1);
	}

	@Override
	public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
		String name = plainName(qname);
		String val = attrs.getValue("val");
		color = null;
		if (name.equals("srgbClr") && val != null) {
			color = new ArgbColor(Integer.parseInt(val, 16));
		} else if (name.equals("sysClr") && attrs.getValue("lastClr") != null) {
			color = new ArgbColor(Integer.parseInt(attrs.getValue("lastClr"), 16));
		} else if (name.equals("schemeClr") && val != null) {
			color = listener.resolveColor(val);
		} else if (name.equals("prstClr") && val != null) {
			color = presetColor(val);
		}
		if (color == null) {
			parser.redirectToSkip();
			return;
		}
		colorName = name;
		startChild(new ModifierState(), parser, qname, attrs);
	}

	/** The few preset colors that documents use most. */
	static ArgbColor presetColor(String name) {
		if (name.equals("black")) {
			return new ArgbColor(0, 0, 0);
		} else if (name.equals("white")) {
			return new ArgbColor(255, 255, 255);
		} else if (name.equals("red")) {
			return new ArgbColor(255, 0, 0);
		} else if (name.equals("green")) {
			return new ArgbColor(0, 128, 0);
		} else if (name.equals("blue")) {
			return new ArgbColor(0, 0, 255);
		}
		return null;
	}

	/** The color element: its alpha modifier, then the color goes to the listener. */
	class ModifierState extends ParseState {
		@Override
		public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
			String val = attrs.getValue("val");
			if (plainName(qname).equals("alpha") && val != null) {
				// thousandths of a percent to 0..255
				int alpha = (int) (Long.parseLong(val) * 255 / 100000);
				color = new ArgbColor(color.getRed(), color.getGreen(), color.getBlue(), alpha);
			}
			parser.redirectToSkip();
		}

		@Override
		protected void close(BaseOoxmlHandler parser) throws OOXMLException {
			listener.setColor(colorName, color);
		}
	}

	/**
	 * Takes the color read; scheme colors are resolved by resolveColor in the theme of getShape.
	 */
	public interface ColorListener extends ContextSource {
		void setColor(String id, ArgbColor color);

		ArgbColor resolveColor(String id);
	}
}
