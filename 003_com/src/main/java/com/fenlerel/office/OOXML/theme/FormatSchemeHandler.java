package com.fenlerel.office.OOXML.theme;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Reads the theme's format scheme (a:fmtScheme): the fills of fillStyleLst become the theme's
 * elements, those of bgFillStyleLst its secondary elements, and the lines of lnStyleLst its
 * line styles, each numbered by its place in the list. Effect styles are skipped. A color given as
 * phClr stays null: it is the color of the shape that refers to the style.
 */
public class FormatSchemeHandler extends ElementHandler {
	protected ThemeBase base;
	/** The local names of the open elements below fmtScheme. */
	protected Vector<String> path = new Vector<String>();
	protected int count;
	protected FillStyle fill;
	protected LineRef line;
	protected int stopPosition;

	public FormatSchemeHandler(ThemeBase base) {
		super("fmtScheme");
		this.base = base;
	}

	@Override
	public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
		startChild(new Level(), parser, qname, attrs);
	}

	protected void startLevel(String name, Attributes attrs, BaseOoxmlHandler parser) {
		int depth = path.size();
		String parent = depth > 0 ? path.lastElement() : null;
		String list = depth > 0 ? path.firstElement() : null;
		path.add(name);
		if (depth == 0) {
			count = 0;
		} else if (depth == 1) {
			if (list.equals("lnStyleLst")) {
				line = new LineRef();
				line.index = count;
				String w = getAttribute(attrs, "w", parser);
				if (w != null) {
					line.width = Integer.parseInt(w);
				}
			} else if (list.equals("fillStyleLst") || list.equals("bgFillStyleLst")) {
				fill = newFill(name);
			}
		} else if (name.equals("gs")) {
			String pos = getAttribute(attrs, "pos", parser);
			stopPosition = pos != null ? Integer.parseInt(pos) : 0;
		} else if (name.equals("lin") && fill != null) {
			String ang = getAttribute(attrs, "ang", parser);
			if (ang != null) {
				// 60000ths of a degree to 16.16 fixed point
				fill.gradientAngle = (int) (Long.parseLong(ang) * 65536 / 60000);
			}
		} else if (name.equals("srgbClr") || name.equals("schemeClr") || name.equals("sysClr")) {
			ArgbColor color = ColorSchemeHandler.readColor(name, getAttribute(attrs, "val", parser),
					getAttribute(attrs, "lastClr", parser), base);
			setColor(parent, color);
		}
	}

	/** The binary fill type of a DrawingML fill element. */
	protected FillStyle newFill(String name) {
		FillStyle style = new FillStyle();
		if (name.equals("solidFill")) {
			style.fillType = 0;
		} else if (name.equals("pattFill")) {
			style.fillType = 1;
		} else if (name.equals("blipFill")) {
			style.fillType = 3;
		} else if (name.equals("gradFill")) {
			style.fillType = 7;
		} else {
			style.fillFlag = false;
		}
		return style;
	}

	protected void setColor(String parent, ArgbColor color) {
		if (line != null) {
			if (parent.equals("solidFill")) {
				line.color = color;
			}
		} else if (fill != null) {
			if (parent.equals("gs")) {
				fill.gradientColors.add(color);
				fill.gradientPositions.add(stopPosition);
				if (fill.foreColor == null) {
					fill.foreColor = color;
				}
				fill.backColor = color;
			} else if (parent.equals("bgClr")) {
				fill.backColor = color;
			} else {
				fill.foreColor = color;
			}
		}
	}

	protected void endLevel() {
		int depth = path.size();
		String list = path.firstElement();
		path.remove(depth - 1);
		if (depth != 2) {
			return;
		}
		if (line != null) {
			LineStyle lineStyle = new LineStyle();
			lineStyle.line = line;
			base.addLineStyle(lineStyle);
			line = null;
			count++;
		} else if (fill != null) {
			ThemeEntry entry = new ThemeEntry();
			entry.index = count++;
			entry.fill = fill;
			if (list.equals("bgFillStyleLst")) {
				base.addSecondaryElement(entry);
			} else {
				base.addElement(entry);
			}
			fill = null;
		}
	}

	/** An element below fmtScheme; its start and end go to the scheme handler. */
	class Level extends ParseState {
		@Override
		public void open(String qname, Attributes attrs, BaseOoxmlHandler parser) throws OOXMLException {
			startLevel(FormatSchemeHandler.this.localName(qname, parser), attrs, parser);
		}

		@Override
		public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
			startChild(new Level(), parser, qname, attrs);
		}

		@Override
		protected void close(BaseOoxmlHandler parser) throws OOXMLException {
			endLevel();
		}
	}
}
