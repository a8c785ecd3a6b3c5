package com.fenlerel.office.OOXML.drawingml.handlers.fill;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.shape.PictureProvider;
import com.fenlerel.office.OOXML.theme.ColorSchemeHandler;
import com.fenlerel.office.OOXML.theme.FillStyle;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Reads one DrawingML fill element (solidFill, gradFill, pattFill, blipFill, noFill) into a
 * FillStyle of the given binary fill type and hands it to the listener when the element ends.
 * Colors: the fill's own color element, the gradient stops (gs), fgClr and bgClr; color
 * modifiers are not applied. A blip's picture is found through the parser when it is a
 * PictureProvider.
 */
class FillElementHandler extends ParseState {
	protected FillListener listener;
	protected int fillType;
	protected FillStyle fill;
	/** The local names of the open elements below the fill element. */
	protected Vector<String> path = new Vector<String>();
	protected int stopPosition;

	FillElementHandler(FillListener listener, int fillType) {
		this.listener = listener;
		this.fillType = fillType;
	}

	static String plainName(String qname) {
		return qname.substring(qname.lastIndexOf(':') + 1);
	}

	@Override
	public void open(String qname, Attributes attrs, BaseOoxmlHandler parser) throws OOXMLException {
		fill = new FillStyle();
		fill.fillType = fillType;
		fill.fillFlag = fillType != -1;
		path.clear();
	}

	@Override
	public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
		startChild(new Level(), parser, qname, attrs);
	}

	protected void startLevel(String name, Attributes attrs, BaseOoxmlHandler parser) {
		String parent = path.isEmpty() ? null : path.lastElement();
		path.add(name);
		if (name.equals("gs")) {
			String pos = attrs.getValue("pos");
			stopPosition = pos != null ? Integer.parseInt(pos) : 0;
		} else if (name.equals("lin")) {
			String ang = attrs.getValue("ang");
			if (ang != null) {
				// 60000ths of a degree to 16.16 fixed point
				fill.gradientAngle = (int) (Long.parseLong(ang) * 65536 / 60000);
			}
		} else if (name.equals("blip")) {
			String relId = null;
			for (int i = 0; i < attrs.getLength(); i++) {
				if (plainName(attrs.getQName(i)).equals("embed")) {
					relId = attrs.getValue(i);
				}
			}
			if (relId != null && parser instanceof PictureProvider) {
				fill.picture = ((PictureProvider) parser).findByRelId(relId);
			}
		} else {
			ArgbColor color = ColorSchemeHandler.readColor(name, attrs.getValue("val"),
					attrs.getValue("lastClr"), listener.getBoxHost());
			if (color == null) {
				return;
			}
			if ("gs".equals(parent)) {
				fill.gradientColors.add(color);
				fill.gradientPositions.add(stopPosition);
				if (fill.foreColor == null) {
					fill.foreColor = color;
				}
				fill.backColor = color;
			} else if ("bgClr".equals(parent)) {
				fill.backColor = color;
			} else if (parent == null || "fgClr".equals(parent)) {
				fill.foreColor = color;
			}
		}
	}

	@Override
	protected void close(BaseOoxmlHandler parser) throws OOXMLException {
		listener.applyFill(fill);
	}

	/** An element below the fill element. */
	class Level extends ParseState {
		@Override
		public void open(String qname, Attributes attrs, BaseOoxmlHandler parser) throws OOXMLException {
			startLevel(plainName(qname), attrs, parser);
		}

		@Override
		public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
			startChild(new Level(), parser, qname, attrs);
		}

		@Override
		protected void close(BaseOoxmlHandler parser) throws OOXMLException {
			path.remove(path.size() - 1);
		}
	}
}
