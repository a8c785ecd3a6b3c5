package com.fenlerel.office.OOXML.shape.handlers.text;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.drawingml.handlers.text.TextStyleListHandler;
import com.fenlerel.office.OOXML.shape.TextContext;
import com.fenlerel.office.OOXML.shape.api.text.LevelStyle;
import com.fenlerel.office.OOXML.shape.api.text.TextStyle;
import com.fenlerel.office.OOXML.shape.handlers.ColorElementHandler;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.util.optionalProperties.OptionalBool;

import org.xml.sax.Attributes;

/**
 * Reads a shape's text (p:txBody, a:txBody) into the text context: bodyPr's wrap, the level
 * styles of lstStyle, and each paragraph (a:p) with its properties (a:pPr, on a copy of its
 * level's style) and its runs (a:r), line breaks (a:br, a vertical tab) and fields (a:fld; a
 * slide number field becomes the slide number marker). A run's properties (a:rPr) give its
 * character style: size, bold, italic, underline, strike, baseline, fonts, color and click
 * hyperlink.
 */
public class TextBodyHandler extends ParseState implements TextStyleListHandler.Listener {
	protected TextContext text;

	public TextBodyHandler(TextContext text) {
		this.text = text;
	}

	static String plainName(String qname) {
		return qname.substring(qname.lastIndexOf(':') + 1);
	}

	static boolean isTrue(String val) {
		return val.equals("1") || val.equals("true") || val.equals("on");
	}

	@Override
	public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
		String name = plainName(qname);
		if (name.equals("bodyPr")) {
			if ("none".equals(attrs.getValue("wrap"))) {
				text.setWrapText(false);
			}
			parser.redirectToSkip();
		} else if (name.equals("lstStyle")) {
			startChild(new TextStyleListHandler(this), parser, qname, attrs);
		} else if (name.equals("p")) {
			text.newParagraph();
			startChild(new ParagraphState(), parser, qname, attrs);
		} else {
			parser.redirectToSkip();
		}
	}

	// ---- the level styles of lstStyle

	@Override
	public boolean isMaster() {
		return false;
	}

	@Override
	public LevelStyle createParagraphProperties(String name, int level) {
		return text.getLevelStyle(name, level);
	}

	@Override
	public void applyParagraphProperties(String name, int level, LevelStyle style) {
		text.setLevelStyle(name, level, style);
	}

	@Override
	public BoxHost getBoxHost() {
		return text.getShape();
	}

	/** a:p: its properties, runs, breaks and fields. */
	class ParagraphState extends ParseState {
		@Override
		public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
			String name = plainName(qname);
			if (name.equals("pPr")) {
				startChild(new ParagraphPropertiesState(), parser, qname, attrs);
			} else if (name.equals("r") || name.equals("br")) {
				startChild(new RunState(name, false), parser, qname, attrs);
			} else if (name.equals("fld")) {
				startChild(new RunState(name, "slidenum".equals(attrs.getValue("type"))), parser, qname, attrs);
			} else {
				parser.redirectToSkip();
			}
		}
	}

	/**
	 * a:pPr, read as one level of a list style: the style of its level (lvl) is copied, changed
	 * by its attributes and children, and becomes the paragraph's.
	 */
	class ParagraphPropertiesState extends TextStyleListHandler {
		ParagraphPropertiesState() {
			super(new TextStyleListHandler.Listener() {
				@Override
				public boolean isMaster() {
					return false;
				}

				@Override
				public LevelStyle createParagraphProperties(String name, int level) {
					return text.getLevelStyle("", level);
				}

				@Override
				public void applyParagraphProperties(String name, int level, LevelStyle style) {
					text.setCurrentStyle(style);
				}

				@Override
				public BoxHost getBoxHost() {
					return text.getShape();
				}
			});
		}

		@Override
		public void open(String qname, Attributes attrs, BaseOoxmlHandler parser) throws OOXMLException {
			super.open(qname, attrs, parser);
			startLevel(plainName(qname), attrs);
		}

		@Override
		protected void startParagraph(String name, Attributes attrs) {
			String lvl = attrs.getValue("lvl");
			int level = lvl != null ? Integer.parseInt(lvl) : 0;
			super.startParagraph("lvl" + (level + 1) + "pPr", attrs);
		}

		@Override
		protected void close(BaseOoxmlHandler parser) throws OOXMLException {
			endLevel();
		}
	}

	/**
	 * a:r, a:br or a:fld: the run's properties and text, added to the paragraph when it ends. A
	 * break is a vertical tab.
	 */
	class RunState extends ParseState {
		String name;
		boolean slideNumber;
		TextStyle style;
		StringBuilder chars = new StringBuilder();

		RunState(String name, boolean slideNumber) {
			this.name = name;
			this.slideNumber = slideNumber;
		}

		@Override
		public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
			String child = plainName(qname);
			if (child.equals("rPr")) {
				style = readRunProperties(attrs);
				startChild(new RunPropertiesState(style), parser, qname, attrs);
			} else if (child.equals("t")) {
				startChild(new TextState(chars), parser, qname, attrs);
			} else {
				parser.redirectToSkip();
			}
		}

		@Override
		protected void close(BaseOoxmlHandler parser) throws OOXMLException {
			if (name.equals("br")) {
				text.addRun("\u000b", style);
				return;
			}
			if (slideNumber) {
				text.markBullet();
			}
			if (chars.length() > 0 || slideNumber) {
				text.addRun(chars.toString(), style);
			}
		}
	}

	/** The attributes of a:rPr. */
	static TextStyle readRunProperties(Attributes attrs) {
		TextStyle run = new TextStyle();
		String val = attrs.getValue("sz");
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
		return run;
	}

	/** a:rPr's children: fonts, the color and the click hyperlink. */
	class RunPropertiesState extends ParseState {
		TextStyle run;

		RunPropertiesState(TextStyle run) {
			this.run = run;
		}

		@Override
		public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
			String name = plainName(qname);
			if (name.equals("latin")) {
				run.latinFont = TextStyleListHandler.typeface(attrs, getBoxHost());
			} else if (name.equals("ea")) {
				run.eaFont = attrs.getValue("typeface");
			} else if (name.equals("cs")) {
				run.csFont = attrs.getValue("typeface");
			} else if (name.equals("sym")) {
				run.symbolFont = attrs.getValue("typeface");
			} else if (name.equals("hlinkClick")) {
				for (int i = 0; i < attrs.getLength(); i++) {
					if (plainName(attrs.getQName(i)).equals("id")) {
						run.hyperlinkAddress = attrs.getValue(i);
					}
				}
				run.hyperlinkAction = attrs.getValue("action");
			} else if (name.equals("solidFill")) {
				startChild(new ColorElementHandler(new ColorElementHandler.ColorListener() {
					@Override
					public void setColor(String id, ArgbColor color) {
						run.color = color;
					}

					@Override
					public ArgbColor resolveColor(String id) {
						BoxHost theme = text.getShape();
						return theme != null ? theme.findColor(id) : null;
					}

					@Override
					public BoxHost getShape() {
						return text.getShape();
					}
				}), parser, qname, attrs);
				return;
			}
			parser.redirectToSkip();
		}
	}

	/** a:t: its characters. */
	static class TextState extends ParseState {
		StringBuilder chars;

		TextState(StringBuilder chars) {
			this.chars = chars;
		}

		@Override
		public void characters(BaseOoxmlHandler parser, char[] ch, int start, int length) throws OOXMLException {
			chars.append(ch, start, length);
		}
	}
}
