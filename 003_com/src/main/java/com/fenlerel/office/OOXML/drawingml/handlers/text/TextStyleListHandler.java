package com.fenlerel.office.OOXML.drawingml.handlers.text;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.shape.api.text.LevelStyle;
import com.fenlerel.office.OOXML.shape.api.text.TextStyle;
import com.fenlerel.office.OOXML.shape.text.bullets.AutoNumberCodes;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.OOXML.theme.ColorSchemeHandler;
import com.fenlerel.office.util.optionalProperties.OptionalBool;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Reads a list of level styles (a:lstStyle, p:defaultTextStyle, p:titleStyle, p:bodyStyle...):
 * each level element (defPPr and lvl1pPr are level 0, lvl2pPr level 1 ... lvl9pPr level 8) fills
 * the LevelStyle that the listener creates for that level and hands it back with the list's
 * name. Names are compared without their prefix, so a list in any namespace is read.
 */
public class TextStyleListHandler extends ParseState {
	protected Listener listener;
	protected String listName;
	/** The local names of the open elements below the list. */
	protected Vector<String> path = new Vector<String>();
	protected int level;
	protected LevelStyle style;
	protected boolean indentSet;
	protected boolean marginSet;

	public TextStyleListHandler(Listener listener) {
		this.listener = listener;
	}

	static String plainName(String qname) {
		return qname.substring(qname.lastIndexOf(':') + 1);
	}

	@Override
	public void open(String qname, Attributes attrs, BaseOoxmlHandler parser) throws OOXMLException {
		listName = plainName(qname);
		path.clear();
	}

	@Override
	public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
		startChild(new Level(), parser, qname, attrs);
	}

	protected void startLevel(String name, Attributes attrs) {
		int depth = path.size();
		String parent = depth > 0 ? path.lastElement() : null;
		path.add(name);
		if (depth == 0) {
			startParagraph(name, attrs);
		} else if (style == null) {
			return;
		} else if (depth == 1) {
			startProperty(name, attrs);
		} else if (parent.equals("lnSpc") || parent.equals("spcBef")) {
			// Percentages in thousandths become percent; points (in hundredths) become negative
			// master units, 8 to the point.
			String val = attrs.getValue("val");
			if (val != null) {
				int spacing = name.equals("spcPct") ? Integer.parseInt(val) / 1000
						: name.equals("spcPts") ? -(Integer.parseInt(val) * 8 / 100) : -1;
				if (parent.equals("lnSpc")) {
					style.lineSpacing = spacing;
				} else {
					style.spacingOffset = spacing;
				}
			}
		} else if (parent.equals("buClr")) {
			ArgbColor color = readColor(name, attrs);
			if (color != null) {
				style.bulletColor = color;
			}
		} else if (path.elementAt(1).equals("defRPr")) {
			if (name.equals("latin")) {
				style.charProperties.latinFont = typeface(attrs, listener.getBoxHost());
			} else if (name.equals("ea")) {
				style.charProperties.eaFont = attrs.getValue("typeface");
			} else if (name.equals("cs")) {
				style.charProperties.csFont = attrs.getValue("typeface");
			} else if (name.equals("sym")) {
				style.charProperties.symbolFont = attrs.getValue("typeface");
			} else if (parent.equals("solidFill")) {
				ArgbColor color = readColor(name, attrs);
				if (color != null) {
					style.charProperties.color = color;
				}
			}
		}
	}

	/**
	 * The typeface of a latin font element; the theme fonts +mj-lt and +mn-lt stand for the
	 * typeface of the theme's major and minor font.
	 */
	public static String typeface(Attributes attrs, BoxHost theme) {
		String typeface = attrs.getValue("typeface");
		String themeFont = null;
		if (theme != null && "+mj-lt".equals(typeface)) {
			themeFont = theme.getMajorVersion();
		} else if (theme != null && "+mn-lt".equals(typeface)) {
			themeFont = theme.getMinorVersion();
		}
		return themeFont != null ? themeFont : typeface;
	}

	protected ArgbColor readColor(String name, Attributes attrs) {
		return ColorSchemeHandler.readColor(name, attrs.getValue("val"), attrs.getValue("lastClr"),
				listener.getBoxHost());
	}

	/** A level element: its style and paragraph attributes. */
	protected void startParagraph(String name, Attributes attrs) {
		if (name.equals("defPPr")) {
			level = 0;
		} else if (name.startsWith("lvl") && name.endsWith("pPr")) {
			level = Integer.parseInt(name.substring(3, name.length() - 3)) - 1;
		} else {
			style = null;
			return;
		}
		style = listener.createParagraphProperties(listName, level);
		style.level = level;
		// On masters, a buNone leaves the inherited indent and margin alone.
		indentSet = marginSet = listener.isMaster();

		String val = attrs.getValue("algn");
		if (val != null) {
			if (val.equals("l")) {
				style.alignment = 0;
			} else if (val.equals("ctr")) {
				style.alignment = 1;
			} else if (val.equals("r")) {
				style.alignment = 2;
			} else if (val.equals("just") || val.equals("justLow")) {
				style.alignment = 3;
			}
		}
		val = attrs.getValue("marL");
		if (val != null) {
			style.leftMargin = toMasterUnits(val);
			marginSet = true;
		}
		val = attrs.getValue("indent");
		if (val != null) {
			style.indent = toMasterUnits(val);
			indentSet = true;
		}
	}

	/** EMU (914400 to the inch) to master units (576 to the inch). */
	static int toMasterUnits(String emu) {
		return (int) (Long.parseLong(emu) * 576 / 914400);
	}

	/** A child of a level element: bullets and the default run properties. */
	protected void startProperty(String name, Attributes attrs) {
		String val;
		if (name.equals("buNone")) {
			style.bulletType = 0;
			if (!indentSet) {
				style.indent = 0;
			}
			if (!marginSet) {
				style.leftMargin = 0;
			}
		} else if (name.equals("buAutoNum")) {
			style.bulletType = 1;
			val = attrs.getValue("type");
			for (short scheme = 0; val != null && scheme < 41; scheme++) {
				if (val.equals(new String(AutoNumberCodes.getAutoNumberCode(scheme)))) {
					style.bulletCode = scheme;
				}
			}
		} else if (name.equals("buChar")) {
			style.bulletType = 2;
			val = attrs.getValue("char");
			if (val != null && val.length() > 0) {
				style.bulletChar = val.charAt(0);
			}
		} else if (name.equals("buBlip")) {
			style.bulletType = 3;
		} else if (name.equals("buFont")) {
			style.bulletFontName = attrs.getValue("typeface");
		} else if (name.equals("defRPr")) {
			if (style.charProperties == null) {
				style.charProperties = new TextStyle();
			}
			TextStyle run = style.charProperties;
			val = attrs.getValue("sz");
			if (val != null) {
				run.fontSize = Integer.parseInt(val);
			}
			val = attrs.getValue("b");
			if (val != null) {
				run.bold = isTrue(val) ? OptionalBool.TRUE : OptionalBool.FALSE;
			}
			val = attrs.getValue("i");
			if (val != null) {
				run.italic = isTrue(val) ? OptionalBool.TRUE : OptionalBool.FALSE;
			}
			val = attrs.getValue("u");
			if (val != null) {
				run.underline = val.equals("none") ? OptionalBool.FALSE : OptionalBool.TRUE;
			}
			val = attrs.getValue("strike");
			if (val != null) {
				run.strike = val.equals("noStrike") ? 0 : 1;
			}
			val = attrs.getValue("baseline");
			if (val != null) {
				run.baseline = Integer.parseInt(val);
			}
		}
	}

	static boolean isTrue(String val) {
		return val.equals("1") || val.equals("true") || val.equals("on");
	}

	protected void endLevel() {
		path.remove(path.size() - 1);
		if (path.isEmpty() && style != null) {
			listener.applyParagraphProperties(listName, level, style);
			style = null;
		}
	}

	/** An element below the list; its start and end go to the list handler. */
	class Level extends ParseState {
		@Override
		public void open(String qname, Attributes attrs, BaseOoxmlHandler parser) throws OOXMLException {
			startLevel(plainName(qname), attrs);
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

	/**
	 * Creates the style of each level and takes it back once read. On masters (isMaster) a
	 * buNone keeps the indent and margin.
	 */
	public interface Listener {
		boolean isMaster();

		LevelStyle createParagraphProperties(String name, int level);

		void applyParagraphProperties(String name, int level, LevelStyle style);

		BoxHost getBoxHost();
	}
}
