/*
 * Turns one parsed shape, whose position, text, fill and shadow values come from the inherited
 * ShapeState, into a shape object of the hslf library for the current slide. convertShape is the
 * entry point: it picks a picture, placeholder-based text body, auto shape or text shape builder,
 * then sets bounds, rotation and flips, fill, shadow, margins, paragraphs, hyperlink and picture
 * scale, in that order. buildParagraphs walks the TextContext paragraphs and runs, layering master
 * placeholder styles, level styles and run styles onto each produced text run. currentTextBody is
 * set by the placeholder lookups and read by buildParagraphs, while bulletRecord and
 * lastBulletFont carry bullet state from run to run. initialize resets the state before each
 * shape, and setHyperlink and setAdjustmentScale supply values that convertShape reads.
 */
package com.fenlerel.office.powerpoint.formats.shapes;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.shape.ShapeState;
import com.fenlerel.office.OOXML.shape.TextContext;
import com.fenlerel.office.OOXML.shape.api.text.LevelStyle;
import com.fenlerel.office.OOXML.shape.api.text.TextStyle;
import com.fenlerel.office.OOXML.theme.FillStyle;
import com.fenlerel.office.OOXML.theme.LineRef;
import com.fenlerel.office.OOXML.theme.LineStyle;
import com.fenlerel.office.OOXML.theme.ThemeBase;
import com.fenlerel.office.powerpoint.AnimationContext;
import com.fenlerel.office.powerpoint.formats.PresentationContext;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.util.optionalProperties.OptionalBool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hslf.b.ad;
import org.apache.poi.hslf.b.af;
import org.apache.poi.hslf.b.al;
import org.apache.poi.hslf.b.am;
import org.apache.poi.hslf.b.ar;
import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.b.u;
import org.apache.poi.hslf.b.v;
import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.b.y;
import org.apache.poi.hslf.record.RecordTypes;
import org.apache.poi.hslf.record.ah;
import org.apache.poi.hslf.record.av;

public class ShapeConverter extends ShapeState {

	/**
	 * One shared instance is passed as the first constructor argument to every shape this class
	 * creates.
	 */
	private static final y defaultPlaceholder
		= new y();
	/**
	 * Relationship id of the shape-level hyperlink, set by setHyperlink and cleared by initialize;
	 * applyHyperlink builds no link while it is null.
	 */
	private String hyperlinkAddress;
	/**
	 * Action string paired with hyperlinkAddress, such as a ppaction jump, read by
	 * createHyperlink.
	 */
	private String hyperlinkAction;
	/**
	 * Scale in hundred-thousandths, divided by 100000 in applyShapeScale, so 50000 gives 0.5;
	 * initialize resets it to 0.
	 */
	private int adjustmentScale;
	/**
	 * Bullet record shared by consecutive runs of bullet type 1, so equal bullets reuse one
	 * record; it is dropped at the start of buildParagraphs and by any other bullet type.
	 */
	private ah bulletRecord;

	/**
	 * Holds the bulletCode that the cached bulletRecord was built from, compared to decide whether
	 * the cache still fits.
	 */
	private short lastBulletFont;

	/**
	 * Returns null when the drawing has no load state or the id is null; otherwise the link starts
	 * as type 8 and is refined by the branch that matches the id and jump.
	 */
	private org.apache.poi.hslf.b.g createHyperlink(SlideShowContext context, String id,
		String jump) {

		RelsResolver state = drawing.getLoadState();
		if (state == null || id == null) {
			return null;
		}

		org.apache.poi.hslf.b.g hl = new org.apache.poi.hslf.b.g();
		hl.setType(8);

		// An empty id with a jump string is a navigation action: "?jump=nextslide" gives type 0,
		// previousslide 1, firstslide 2, lastslide 3, and any other action leaves type 8.
		if (id.equals("") && jump != null) {
			Pattern jpat = Pattern.compile("\\?jump=(\\w+)");
			Matcher m = jpat.matcher(jump);
			if (m.find()) {
				String action = m.group(1);
				if ("nextslide".equals(action)) {
					hl.setType(0);
				} else if ("previousslide".equals(action)) {
					hl.setType(1);
				} else if ("firstslide".equals(action)) {
					hl.setType(2);
				} else if ("lastslide".equals(action)) {
					hl.setType(3);
				}
			}
			// a jump has no address; the link record still stores one
			hl.setAddress("");
		} else if ("ppaction://hlinksldjump".equals(jump)
			|| "ppaction://hlinkshowjump".equals(jump)) {
			hl.setType(7);
			// The relationship id is resolved to its target, which is then looked up among the
			// slides; an index of -1 leaves the slide index unset.
			String sourceId = state.getTargetById(id);
			int slideIndex = context.indexOfSlideId(sourceId);
			if (slideIndex != -1) {
				hl.ci(slideIndex);
			}
		} else {
			// Any other link takes the raw relationship target as its address; an unknown id
			// leaves the address unset.
			String target = state.getRawTarget(id);
			if (target != null) {
				hl.setAddress(target);
				hl.lL("");
			}
		}
		return hl;
	}

	/**
	 * Placeholder found on the layout for this shape, or null; buildParagraphs copies per-level
	 * character and bullet styles from its text.
	 */
	public at currentTextBody = null;

	/**
	 * When applyStyleIfDefined handles a null style it returns true and this method stops;
	 * otherwise the font is picked by the run's script id: 0 latin, 1 east Asian, 2 complex
	 * script, 3 symbol falling back to defaultFont.
	 */
	public static void applyCharacterStyle(TextScriptSplitter.ScriptRun run,
		TextStyle style, ArgbColor color, String jump,
		PresentationContext context) {
		if (applyStyleIfDefined(run.textRun, style, color, jump, context)) {
			return;
		}

		String fontName = null;
		switch (run.scriptId) {
			case 0:
				fontName = style.latinFont;
				break;
			case 1:
				fontName = style.eaFont;
				break;
			case 2:
				fontName = style.csFont;
				break;
			case 3:
				fontName = style.symbolFont;
				if (fontName == null) {
					fontName = style.defaultFont;
				}
				break;
		}

		// The parameter named jump holds a fallback font name: a script font replaces it, and with
		// no script font the fallback is kept.
		if (fontName != null || jump == null) {
			jump = fontName;
		}
		if (jump != null) {
			int fontidx = context.getSlideShow().aMm()
				.lV(jump);
			run.textRun.zB(fontidx);
		}
		if (style.baseline != -1) {
			// Integer division by 10 truncates, so a baseline of 30000 is passed as 3000 and 15 as
			// 1; -1 means unset.
			run.textRun.AL(style.baseline / 10);
		}
	}

	/**
	 * @return character style that replaces the bullet style of each level; none by default.
	 */
	protected TextStyle getOverrideStyle() {
		// Locked shapes use this in place of the level's bullet style; subclasses may return a
		// style.
		return null;
	}
	
	/**
	 * A null LineRef changes nothing; option 508 takes visible == 1, and only a visible one passes
	 * rotation, flip flags and an optional color.
	 */
	public static void applyShadowProps(org.apache.poi.hslf.b.ah shape,
		LineRef shadow) {
		if (shadow != null) {
			shape.e((short) 508, 
				shadow.visible == 1);
			if (shadow.visible == 1) {
				shape.yW(shadow.rotation);
				shape.yX(shadow.flipFlags);
				if (shadow.color != null){
					shape.h(shadow.color);
				}
			}
		}
	}

	private void applyTextFrame(org.apache.poi.hslf.b.ah shapeOptions, af row) {
		// Try to find correct placeholder on master and copy
		// some properties from it.
		af layout = row.aIO();
		at placeholder = null;
		// av.zI maps the placeholder type originX; -1 from it, like originY == -1, means that part
		// of the lookup is unknown.
		int placeholderStyle = av.zI(originX);

		if (layout != null && (placeholderStyle != -1 || originY != -1)) {
			// First looks up by type and index; when both are known and nothing matches, a second
			// lookup by type alone is tried.
			placeholder = layout.U(0, placeholderStyle,
				originY);
			if (placeholder == null && originY != -1 && placeholderStyle != -1) {
				placeholder = layout.ez(0,
					placeholderStyle);
			}
		}
		if (placeholder == null) {
			return;
		}
		currentTextBody = placeholder;
		shapeOptions.yZ(placeholder.aLg());

		// A shape with no size of its own takes the placeholder's bounds, rotation and flip flags
		// in place of its own.
		if (extentX == 0 && extentY == 0) {
			int angle = w.cw(rotation >> 16);
			RectF bounds = new RectF(offsetX, offsetY, offsetX + extentX,
				offsetY + extentY);
			// Swap width and height of bounds for shapes turned by about a quarter.
			if ((angle >= 45 && angle < 135)
				|| (angle >= 225 && angle < 315)) {
				float cx = bounds.left + bounds.width() / 2;
				float cy = bounds.top + bounds.height() / 2;
				Matrix m = new Matrix();
				m.setRotate(90, cx, cy);
				m.mapRect(bounds);
			}
			shapeOptions.A(placeholder.aIg());
			shapeOptions.setRotation(placeholder.getRotation() << 16);
			shapeOptions.eU(placeholder.aKp());
			shapeOptions.eV(placeholder.aKq());
		}
	}
	
	/**
	 * bulletType -1 means unset and leaves the run untouched; 0 turns bullets off, 1 attaches a
	 * shared record through the text body, 2 sets an explicit bullet character, 3 only turns
	 * bullets on.
	 */
	private void applyBulletStyle(at textBody,
		org.apache.poi.hslf.c.c textRun, LevelStyle style) {
		if (style.bulletType == -1) {
			return;
		}
		if (style.bulletType != 1) {
			bulletRecord = null;
		}
		switch (style.bulletType) {
			case 0:
				textRun.fu(false);
				break;
			case 1:
				// Reuse the previous bullet record while the bullet stays the same.
				if (bulletRecord == null || style.bulletFontId != -1
					|| style.bulletCode != lastBulletFont) {
					bulletRecord = new ah();
					lastBulletFont = style.bulletCode;
					bulletRecord.ai(style.bulletCode);
					if (style.bulletFontId != -1) {
						bulletRecord.aj((short) style.bulletFontId);
					}
				}
				textRun.fu(true);
				textBody.a(textRun, bulletRecord);
				break;
			case 2:
				textRun.fu(true);
				if (style.bulletChar != '\0') {
					textRun.R(style.bulletChar);
				}
				break;
			case 3:
				textRun.fu(true);
				break;
		}
		if (style.bulletColor != null) {
			textRun.k(style.bulletColor);
			textRun.fx(true);
		}
		// Only a negative (hanging) indent is written, as its magnitude: -457200 becomes 457200,
		// while -1 counts as unset.
		if (style.indent != -1 && style.indent < 0) {
			textRun.AO(-style.indent);
			textRun.fv(true);
		}
		if (style.bulletFontName != null) {
			// The font name is resolved to an index through the drawing's slide show, like the
			// other font lookups.
			textRun.AP(drawing.getSlideShow().aMm().lV(style.bulletFontName));
			textRun.fw(true);
		}
	}

	/**
	 * Rebuilds the text of textBody from this.textContext, so the shape's previous text is
	 * discarded.
	 */
	private void buildParagraphs(at textBody,
		SlideShowContext context) {
		af row = context.getCurrentSlide();

		// The bullet cache is per text body; a record must not leak from the previous shape.
		bulletRecord = null;
		lastBulletFont = 0;
		
		TextContext textContext = this.textContext;
		Vector paragraphs = textContext.getParagraphs();

		// Style slots are indexed by paragraph level, so levels 0 to 9 fit.
		org.apache.poi.hslf.b.a.g[] charStyles = new org.apache.poi.hslf.b.a.g[10];
		org.apache.poi.hslf.b.a.g[] bulletStyles = new org.apache.poi.hslf.b.a.g[10];

		// First, try to find corresponding placeholder on master slide
		// and fill character and bullet styles from it.
		if (hasOrigin && currentTextBody != null) {
			ar shapeContext = currentTextBody.getTextRun();
			if (shapeContext != null) {
				org.apache.poi.hslf.c.c[] runs = shapeContext.aKR();
				if (runs != null && runs.length > 0) {
					for (int i = 0; i < runs.length; i++) {
						if (runs[i].aKQ().length() > 0) {
							int level = runs[i].aQD();
							// Only the first non-empty run of each level on the placeholder fills
							// the slot; later runs of the same level are ignored.
							if (bulletStyles[level] == null) {
								bulletStyles[level] = runs[i].aQU();
							}
							if (charStyles[level] == null) {
								charStyles[level] = runs[i].aQX();
							}
						}
					}
				}
			}
		}

		// Make sure the shape has a text body and clear its text.
		if (textBody.getTextRun() == null) {
			textBody.eY(false);
		}
		textBody.setText("");
		// With no paragraphs the shape keeps an empty text and none of the alignment or wrap
		// settings below are written.
		if (paragraphs == null
			|| paragraphs.size() == 0) {
			return;
		}

		ar shapeContext = textBody.eY(false);
		shapeContext.g(row);

		boolean justSeparator = false;
		// Level styles are read only for shapes with an origin whose originX is 0; elsewhere
		// levelStyles stays null.
		boolean noStyles = hasOrigin && originX == 0;
		// Text alignment by placeholder type.
		int alignment;
		// Placeholder type selects the base alignment: 1, 13, 17 give 0; 2, 4, 14, 16 give 1; 3,
		// 15 give 6; 6, 12, 18 give 2; any other gives 4.
		switch (originX) {
			case 1:
			case 13:
			case 17:
				alignment = 0;
				break;
			case 2:
			case 4:
			case 14:
			case 16:
				alignment = 1;
				break;
			case 3:
			case 15:
				alignment = 6;
				break;
			case 6:
			case 12:
			case 18:
				alignment = 2;
				break;
			default:
				alignment = 4;
				break;
		}
		// continuing becomes true after each run and separator and false again only when a
		// paragraph's style differs from the previous one, so bullet and spacing settings are
		// applied to the first run of a style change and kept for following paragraphs with
		// matching style.
		boolean continuing = false;
		TextContext.Paragraph previousParagraph = null;
		// Running character offset into the whole text, used for hyperlink ranges and the slide
		// number field.
		int charactersInserted = 0;

		LevelStyle[] levelStyles = noStyles ? textContext.getLevelStyles() : null;

		shapeContext.zd(alignment);

		// A wrapping text frame gets mode 0 and a non-wrapping one mode 2.
		textBody.zm(textContext.isWrapText() ? 0 : 2);

		for (Iterator i = paragraphs.iterator(); i.hasNext();) {
			TextContext.Paragraph paragraph = (TextContext.Paragraph)i.next();
			LevelStyle levelStyle = null;
			TextStyle bulletStyle = null;

			if (levelStyles != null) {
				levelStyle = levelStyles[paragraph.style.level];
				if (levelStyle != null) {
					bulletStyle = levelStyle.bulletStyle;
				}
			}

			// For locked shapes the override replaces the level bullet style even when it returns
			// null.
			if (locked) {
				bulletStyle = getOverrideStyle();
			}

			if (previousParagraph != null) {
				// Not the first paragraph.
				if (!previousParagraph.style.matchesStyle(paragraph.style)) {
					continuing = false; 
				}
			}
			TextStyle lastStyle = null;
			for (Iterator j = paragraph.runs.iterator(); j.hasNext();) {
				// Process all runs within paragraph
				TextContext.Run run = (TextContext.Run)j.next();
				ArrayList<TextScriptSplitter.ScriptRun> runs = TextScriptSplitter.splitByScript(run, shapeContext,
					continuing || charactersInserted == 0);

				org.apache.poi.hslf.b.g hl = null;
				if (run.textStyle != null) {
					hl = createHyperlink(context, run.textStyle.hyperlinkAddress,
						run.textStyle.hyperlinkAction);
				}
				// The link is registered with the slide show to get its id and bound to the run's
				// character range: after 5 characters, a 3-character run covers 5 to 8.
				if (hl != null) {
					hl.setId(drawing.getSlideShow().b(hl));
					textBody.a(hl, charactersInserted, run.text.length()
						+ charactersInserted);
				}
				charactersInserted += run.text.length();
				// After counting, charactersInserted - 1 is the offset of this run's last
				// character, where the slide number record is placed.
				if (run.text == "#") {
					shapeContext.g((short) RecordTypes.SlideNumberMCAtom.typeID, charactersInserted - 1);
				}
				for (int k = 0; k < runs.size(); k++) {
					org.apache.poi.hslf.c.c textRun = runs.get(k).textRun;

					// Layers apply in order, each able to override the last: placeholder character
					// style, placeholder bullet style, level bullet and spacing, level character
					// style, the run's own style, then the paragraph's own bullet, spacing and
					// line spacing.
					if (charStyles[paragraph.style.level] != null) {
						charStyles[paragraph.style.level].a(textRun.aQX());
					}
					if (bulletStyles[paragraph.style.level] != null && !continuing) {
						bulletStyles[paragraph.style.level].a(textRun.aQU());
					}
					
					if (levelStyle != null && !continuing) {
						applyBulletStyle(textBody, textRun, levelStyle);
						applyParagraphSpacing(textRun, levelStyle);
					}

					if (bulletStyle != null) {
						applyCharStyle(textRun, bulletStyle, textColor,
							defaultFontName, drawing);
					}

					applyCharacterStyle(runs.get(k), run.textStyle, textColor,
						defaultFontName, drawing);

					if (!continuing) {
						applyBulletStyle(textBody, textRun, paragraph.style);
						applyParagraphSpacing(textRun, paragraph.style);
						applyLineSpacing(textRun, paragraph.style, levelStyle);
					}
				}
				lastStyle = run.textStyle;
				continuing = true;
			}
			
			// Each paragraph is closed with a "\n" run formatted like the paragraph, with the last
			// run's style giving its character format; the newline also counts toward
			// charactersInserted.
			if (!justSeparator || paragraph != paragraphs.lastElement()) {
				// Append a separator
				org.apache.poi.hslf.c.c textRun = shapeContext.n("\n", continuing);
				charactersInserted++;

				if (charStyles[paragraph.style.level] != null) {
					charStyles[paragraph.style.level].a(textRun.aQX());
				}
				if (bulletStyles[paragraph.style.level] != null && !continuing) {
					bulletStyles[paragraph.style.level].a(textRun.aQU());
				}

				if (levelStyle != null && !continuing) {
					applyBulletStyle(textBody, textRun, levelStyle);
					applyParagraphSpacing(textRun, levelStyle);
				}

				if (bulletStyle != null) {
					applyCharStyle(textRun, bulletStyle, textColor, defaultFontName,
						drawing);
				}

				if (lastStyle != null) {
					applyCharStyle(textRun, lastStyle, textColor, defaultFontName,
						drawing);
				}

				if (!continuing) {
					applyBulletStyle(textBody, textRun, paragraph.style);
					applyParagraphSpacing(textRun, paragraph.style);
					applyLineSpacing(textRun, paragraph.style, levelStyle);
				}
				continuing = true;
			}
			previousParagraph = paragraph;
			justSeparator = false;
		}

		shapeContext.aKN();
		int rootLevel = textContext.getRootLevel();

		// Root level, list level and numbering index are written only when the text context gives
		// a value other than -1.
		if (rootLevel != -1) {
			textBody.yP(rootLevel);
		}
		if (textContext.getListLevel() != -1) {
			textBody.dH(textContext.getListLevel());
		}
		if (textContext.getNumberingIndex() != -1) {
			textBody.dI(textContext.getNumberingIndex());
		}
	}

	/**
	 * Expects gradientPositions to hold at least as many entries as gradientColors; each position
	 * is scaled from 0..100000 to 0..65536, so 50000 becomes 32768, and the stops are sorted by
	 * that value.
	 */
	public static void applyGradientStops(org.apache.poi.hslf.b.d fill, FillStyle style) {
		int size = style.gradientColors.size();
		ArrayList<org.apache.poi.hslf.b.d.a> stops = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			org.apache.poi.hslf.b.d.a stop = new org.apache.poi.hslf.b.d.a();
			stop._color = style.gradientColors.elementAt(i).getArgb();
			stop.ehl = (style.gradientPositions.elementAt(i).intValue() << 11) / 3125;
			stops.add(stop);
		}
		Collections.sort(stops, new Comparator<org.apache.poi.hslf.b.d.a>() {
			@Override
			public int compare(org.apache.poi.hslf.b.d.a first, org.apache.poi.hslf.b.d.a second) {
				// Subtraction cannot overflow here because scaled positions stay in a small range
				// for valid input.
				return first.ehl - second.ehl;
			}
		});
		fill.A(stops);
	}

	/**
	 * A null style leaves the shape as is, while fillType -1 turns fill off; other types turn fill
	 * on and set colors, gradient stops and picture only where the style has them.
	 */
	public static void applyFillStyle(w shape, FillStyle style, PresentationContext context) {
		if (style == null) {
			return;
		}
		if (style.fillType == -1) {
			shape.bZ(false);
			return;
		}
		shape.bZ(true);
		org.apache.poi.hslf.b.d fill = shape.aJx();
		fill.getGreen(style.fillType);
		if (style.foreColor != null) {
			fill.e(style.foreColor);
		}
		if (style.backColor != null) {
			fill.f(style.backColor);
		}
		if (style.gradientColors.size() > 0) {
			applyGradientStops(fill, style);
		}
		if (style.picture != null) {
			// The picture is added to the presentation through the context and the returned value
			// is stored on the fill.
			fill.yt(context.addPicture((org.apache.poi.hslf.c.a) style.picture));
		}
		if (style.fillType == 7) {
			// Fill type 7 writes the gradient angle to option 395 less 5898240, which is 90 ×
			// 65536.
			shape.d((short) 395, style.gradientAngle - 5898240);
		} else {
			// Fill rectangle edges are written only when they differ from the full-area defaults;
			// bottom and right are stored as the distance from the far edge, so a bottom of 80000
			// writes toFixedPoint(20000) = 13107.
			if (style.fillRectTop != 0) {
				shape.d((short) 398, toFixedPoint(style.fillRectTop));
			}
			if (style.fillRectLeft != 0) {
				shape.d((short) 397, toFixedPoint(style.fillRectLeft));
			}
			if (style.fillRectBottom != 100000) {
				shape.d((short) 400, toFixedPoint(100000 - style.fillRectBottom));
			}
			if (style.fillRectRight != 100000) {
				shape.d((short) 399, toFixedPoint(100000 - style.fillRectRight));
			}
		}
		// Options 396 and 442 are written for every non-empty fill style.
		shape.d((short) 396, 100);
		shape.e((short) 442, style.fillFlag);
	}

	/**
	 * Uses the address and action given to setHyperlink; nothing is attached when createHyperlink
	 * returns null.
	 */
	private void applyHyperlink(w shape, SlideShowContext context) {
		org.apache.poi.hslf.b.g hl = createHyperlink(context, hyperlinkAddress, hyperlinkAction);
		if (hl != null) {
			hl.setId(drawing.getSlideShow().b(hl));
			shape.a(hl);
		}
	}

	/**
	 * Like applyCharacterStyle but without script selection: the style's defaultFont wins over the
	 * className fallback, and with neither no font index is set.
	 */
	public static void applyCharStyle(org.apache.poi.hslf.c.c textRun,
		TextStyle style, ArgbColor color, String className,
		PresentationContext context) {
		if (applyStyleIfDefined(textRun, style, color, className, context)) {
			return;
		}

		if (style.defaultFont != null) {
			className = style.defaultFont;
		}

		if (className != null) {
			int fidx = context.getSlideShow().aMm()
				.lV(className);
			textRun.zB(fidx);
		}
		if (style.baseline != -1) {
			textRun.AL(style.baseline / 10);
		}
		
	}

	public static void applyParagraphSpacing(org.apache.poi.hslf.c.c textRun,
		LevelStyle style) {
		// alignment -1 and leftMargin 0 are treated as unset; the level is always written.
		if (style.alignment != -1) {
			textRun.oS(style.alignment);
		}
		if (style.leftMargin != 0) {
			textRun.AQ(style.leftMargin);
		}
		textRun.P(style.level, false);
	}

	/**
	 * Each value comes from style first and parentStyle second; spaceBefore takes the base line
	 * spacing and lineSpacing adds the offset, so base 100 with offset 20 gives spaceBefore 100
	 * and lineSpacing 120.
	 */
	public static void applyLineSpacing(org.apache.poi.hslf.c.c textRun,
		LevelStyle style, LevelStyle parentStyle) {
		int spaceBefore = 0, lineSpacing = 0;

		boolean setSpaceBefore = false;
		boolean setLineSpacing = false;

		if (style != null && style.lineSpacing != -1) {
			spaceBefore = lineSpacing = style.lineSpacing;
			setSpaceBefore = setLineSpacing = true;
		} else if (parentStyle != null && parentStyle.lineSpacing != -1) {
			spaceBefore = lineSpacing = parentStyle.lineSpacing;
			setSpaceBefore = setLineSpacing = true;
		}

		// When only an offset is set, lineSpacing is the offset added to 0 and spaceBefore is not
		// written.
		if (style != null && style.spacingOffset != -1) {
			lineSpacing += style.spacingOffset;
			setLineSpacing = true;
		} else if (parentStyle != null && parentStyle.spacingOffset != -1) {
			lineSpacing += parentStyle.spacingOffset;
			setLineSpacing = true;
		}

		if (setLineSpacing) {
			textRun.R(lineSpacing, false);
		}
		if (setSpaceBefore) {
			textRun.S(spaceBefore, false);
		}
	}

	/**
	 * Unlike applyBulletStyle, type 1 builds a new record for every call and attaches it straight
	 * to the run, with no cache, and the bullet font is resolved through the given context.
	 */
	public static void applyBulletFormat(org.apache.poi.hslf.c.c textRun,
		LevelStyle style, PresentationContext context) {
		if (style.bulletType != -1) {
			switch (style.bulletType) {
				case 0:
					{
						textRun.fu(false);
						break;
					}
				case 1:
					{
						ah br = new ah();
						br.ai(style.bulletCode);
						if (style.bulletFontId != -1) {
							br.aj((short)style.bulletFontId);
						}
						textRun.fu(true);
						textRun.a(br);
						break;
					}
				case 2:
					{
						textRun.fu(true);
						if (style.bulletChar != '\0') {
							textRun.R(style.bulletChar);
						}
						break;
					}
				case 3:
					{
						textRun.fu(true);
						break;
					}
			}

			if (style.bulletColor != null) {
				textRun.k(style.bulletColor);
				textRun.fx(true);
			}
			if (style.indent != -1 && style.indent < 0) {
				textRun.AO(-style.indent);
				textRun.fv(true);
			}
			if (style.bulletFontName != null) {
				int fontIndex = context.getSlideShow().aMm()
					.lV(style.bulletFontName);
				textRun.AP(fontIndex);
				textRun.fw(true);
			}
		}
	}

	/**
	 * Builds a new text body shape, starting from a copy of the layout placeholder's records when
	 * one is found, and sets currentTextBody to that placeholder or null.
	 */
	private org.apache.poi.hslf.b.ah createTextBody(af row) {
		currentTextBody = null;
		af layout = row.aIO();
		int placeholderStyle = av.zI(originX);
		at placeholder;
		if (layout != null && (placeholderStyle != -1 || originY != -1)) {
			placeholder = layout.U(0, placeholderStyle, originY);
			if (placeholder == null && originY != -1 && placeholderStyle != -1) {
				placeholder = layout.ez(0, placeholderStyle);
			}
		} else {
			placeholder = null;
		}

		v textBody;
		if (placeholder != null) {
			// Copy the placeholder's records into the new shape.
			currentTextBody = placeholder;
			// The placeholder's record bytes are parsed into a fresh record set, so the new shape
			// starts as a copy of the placeholder and later changes do not touch it.
			byte[] data = placeholder.aJv().aGA();
			// An unknown placeholder type is taken from the placeholder found.
			if (originX == -1) {
				originX = av.zJ(placeholder.aLs().aMW());
			}
			org.apache.poi.a.k records = new org.apache.poi.a.k();
			records.a(data, 0, new org.apache.poi.a.a());
			textBody = new v(records, null);
			textBody.yH(originX);
			if (originY != -1) {
				textBody.yI(originY);
			}
			textBody.yZ(placeholder.aLg());
		} else {
			// With no placeholder, a known index but unknown type becomes type 2 on a master slide
			// and 14 elsewhere; the index itself defaults to 0.
			if (originX == -1 && originY != -1) {
				if (drawing.isMasterSlide()) {
					originX = 2;
				} else {
					originX = 14;
				}
			}
			textBody = new v();
			textBody.yH(originX);
			if (originY != -1) {
				textBody.yI(originY);
			} else {
				textBody.yI(0);
			}
		}
		return textBody;
	}

	/**
	 * Returns true after applying only the fallback color and font when style is null, telling the
	 * caller to stop; otherwise it applies the common properties and returns false so the caller
	 * goes on to fonts and baseline.
	 */
	private static boolean applyStyleIfDefined(org.apache.poi.hslf.c.c textRun,
		TextStyle style, ArgbColor color, String fontName,
		PresentationContext context) {
		if (style == null) {
			if (color != null) {
				textRun.j(color);
			}
			if (fontName != null) {
				textRun.zB(context.getSlideShow().aMm().lV(fontName));
			}
			return true;
		}
		if (style.fontSize != -1) {
			// fontSize is divided by 100 with truncation, so 1800 becomes 18; -1 means unset.
			textRun.AM(style.fontSize / 100);
		}
		// Bold, italic and underline are written only when set, so UNSET leaves the run's
		// inherited value.
		if (style.bold != OptionalBool.UNSET) {
			textRun.fq(style.bold == OptionalBool.TRUE);
		}
		if (style.italic != OptionalBool.UNSET) {
			textRun.fr(style.italic == OptionalBool.TRUE);
		}
		if (style.underline != OptionalBool.UNSET) {
			textRun.fs(style.underline == OptionalBool.TRUE);
		}
		if (style.strike != -1) {
			textRun.ft(style.strike != 0);
		}
		// The style's own color wins over the fallback color.
		if (style.color != null) {
			textRun.j(style.color);
		} else if (color != null) {
			textRun.j(color);
		}
		return false;
	}

	private org.apache.poi.hslf.b.e createAutoShape(af row) {
		// The auto shape takes the custom geometry kept in the inherited state.
		org.apache.poi.hslf.b.e autoShape = new org.apache.poi.hslf.b.e(defaultPlaceholder, drawing.isFlagSet());
		autoShape.a(geometry);
		if (hasOrigin) {
			applyTextFrame(autoShape, row);
		}
		return autoShape;
	}

	/**
	 * The z index is handed to the picture shape and then cleared so it is used only once; each
	 * crop edge is converted only when present.
	 */
	private u createPictureShape(af row) {
		u pictureShape = new u(zIndex, defaultPlaceholder,
			drawing.isFlagSet());
		zIndex = 0;
		if (cropLeft != null) {
			pictureShape.yD(toFixedPoint(cropLeft));
		}
		if (cropTop != null) {
			pictureShape.yE(toFixedPoint(cropTop));
		}
		if (cropBottom != null) {
			pictureShape.yG(toFixedPoint(cropBottom));
		}
		if (cropRight != null) {
			pictureShape.yF(toFixedPoint(cropRight));
		}
		if (hasOrigin) {
			applyTextFrame(pictureShape, row);
		}
		return pictureShape;
	}

	private at createTextShape(af row) {
		at textShape;
		// Hidden shapes become am, locked shapes al, and all others an AutoShape of _shapeType.
		if (hidden) {
			textShape = new am(defaultPlaceholder, drawing.isFlagSet());
		} else if (locked) {
			textShape = new al(defaultPlaceholder, drawing.isFlagSet());
		} else {
			textShape = new org.apache.poi.hslf.b.AutoShape(_shapeType, defaultPlaceholder, false,
				drawing.isFlagSet());
		}
		if (hasOrigin) {
			applyTextFrame(textShape, row);
		}
		return textShape;
	}

	private void applyLine(w autoShape) {
		// Applies the inherited fill style through applyFillStyle with the drawing as context.
		applyFillStyle(autoShape, fill, drawing);
	}

	// Converts a value in thousandths of a percent to 16.16 fixed point.
	private static int toFixedPoint(int value) {
		// 100000 becomes 65536 and 50000 becomes 32768; the shift overflows int for values of
		// 1048576 or more.
		return (value << 11) / 3125;
	}

	private void applyOuterShadow(w autoShape) {
		// Without a shadow the shape keeps its default shadow settings.
		if (shadow != null) {
			ad sf = autoShape.aJz();
			sf.eS(true);
			// The mask keeps the low 24 bits of the color and drops its alpha byte.
			sf.setColor(shadow._color & 0xffffff);
			sf.setOpacity(shadow.alpha);

			// Skew angles come in 60000ths of a degree and are stored as their tangents.
			double angleX = Math.toRadians(shadow.skewX / 60000.0f);
			double angleY = Math.toRadians(shadow.skewY / 60000.0f);

			sf.bd((float)Math.tan(angleX));
			sf.be((float)Math.tan(angleY));
			// Direction splits the distance into x and y offsets: distance 38100 at 2700000 (45
			// degrees) gives about 26940 on each axis, truncated by the int cast.
			float rad = (float)Math.toRadians(shadow.direction / 60000.0f);
			sf.yM((int)(shadow.distance * Math.cos(rad)));
			sf.yN((int)(shadow.distance * Math.sin(rad)));
			// Scales are in hundred-thousandths, so 100000 is 1.0.
			sf.setScaleX(shadow.scaleX / 100000.0f);
			sf.setScaleY(shadow.scaleY / 100000.0f);
			sf.setType(2);
			sf.yO(shadow.blurRadius);
			// Each alignment code maps to a pair of values; "b", null and any unknown code give
			// the same pair, 3 and 0.
			if ("b".equals(shadow.align)) {
				sf.yP(3);
				sf.yQ(0);
			} else if ("t".equals(shadow.align)) {
				sf.yP(1);
				sf.yQ(0);
			} else if ("l".equals(shadow.align)) {
				sf.yP(0);
				sf.yQ(1);
			} else if ("r".equals(shadow.align)) {
				sf.yP(0);
				sf.yQ(3);
			} else if ("bl".equals(shadow.align)) {
				sf.yP(3);
				sf.yQ(1);
			} else if ("br".equals(shadow.align)) {
				sf.yP(3);
				sf.yQ(3);
			} else if ("ctr".equals(shadow.align)) {
				sf.yP(0);
				sf.yQ(0);
			} else if ("tl".equals(shadow.align)) {
				sf.yP(1);
				sf.yQ(1);
			} else if ("tr".equals(shadow.align)) {
				sf.yP(1);
				sf.yQ(3);
			} else {
				sf.yP(3);
				sf.yQ(0);
			}
		}
	}

	/**
	 * Returns the finished shape for the context's current slide; the branches check type 75
	 * before hasOrigin, so a picture never uses the placeholder copy path.
	 */
	public w convertShape(SlideShowContext context) {
		af row = context.getCurrentSlide();

		org.apache.poi.hslf.b.ah autoShape;
		if (_shapeType == 75) {
			autoShape = createPictureShape(row);
		} else if (hasOrigin) {
			autoShape = createTextBody(row);
		} else {
			if (_shapeType == 0) {
				autoShape = createAutoShape(row);
			} else {
				autoShape = createTextShape(row);
			}
		}
		autoShape.g(row);
		
		if (drawing.isFlagSet()) {
			autoShape.eT(true);
		}
		
		// Bounds, rotation, flips and adjustments are set only when the shape has a size.
		if (extentX != 0 || extentY != 0) {
			int angle = w.cw(rotation >> 16);
			RectF bounds = new RectF(offsetX, offsetY, offsetX + extentX,
				offsetY + extentY);
			// Swap width and height of bounds for shapes turned by about a quarter.
			if ((angle >= 45 && angle < 135)
				|| (angle >= 225 && angle < 315)) {
				float cx = bounds.left + bounds.width() / 2;
				float cy = bounds.top + bounds.height() / 2;
				Matrix m = new Matrix();
				m.setRotate(90, cx, cy);
				m.mapRect(bounds);
			}
			autoShape.A(bounds);
			if (rotation != 0) {
				// The raw rotation, in 65536ths of a degree, is written only when nonzero.
				autoShape.setRotation(rotation);
			}
			autoShape.eU(flipH);
			autoShape.eV(flipV);
			if (autoShape instanceof org.apache.poi.hslf.b.AutoShape) {
				applyAdjustments((org.apache.poi.hslf.b.AutoShape)autoShape);
			}
		}
		applyShadowProps(autoShape, lineRef);

		applyLine(autoShape);
		applyOuterShadow(autoShape);
		// Only text shapes get margins, each skipped when -1, and then their paragraphs built.
		if (autoShape instanceof at) {
			if (marginTop != -1) {
				((at)autoShape).zl(marginTop);
			}
			if (marginLeft != -1) {
				((at)autoShape).zj(marginLeft);
			}
			if (marginRight != -1) {
				((at)autoShape).zk(marginRight);
			}
			if (marginBottom != -1) {
				((at)autoShape).zi(marginBottom);
			}
			buildParagraphs((at)autoShape, context);
		}
		autoShape.aKs();
		autoShape.g(row);
		// Shape id is set after the text and row are attached, before hyperlink and scale.
		autoShape.ye(_shapeId);
		applyHyperlink(autoShape, context);
		applyShapeScale(autoShape);
		return autoShape;
	}

	/**
	 * tagNames and tagValues are parallel: a name "adj" or "adjN" with a value "val X" sets
	 * adjustment N-1 (or 0 for plain "adj") to X.
	 */
	protected void applyAdjustments(org.apache.poi.hslf.b.AutoShape shape) {
		if (tagNames == null) {
			return;
		}
		org.apache.poi.hslf.b.o geom = org.apache.poi.hslf.b.o.yw(shape.aJl());

		for (int i = 0; i < tagNames.size(); i++) {
			String gdName = tagNames.elementAt(i);
			if (gdName.startsWith("adj")) {
				String digits = gdName.substring(3);
				int index = 0;
				if (digits.length() > 0) {
					// A suffix that is not a number makes parseInt throw out of this method.
					index = Integer.parseInt(digits) - 1;
				}
				String fmla = tagValues.elementAt(i);
				if (fmla.startsWith("val ")) {
					int value = 0;
					try {
						// An unparsable number after "val " leaves the value at 0.
						value = Integer.parseInt(fmla.substring(4));
					} catch (NumberFormatException e) {
						// Keep zero for values that are not numbers.
					}
					if (geom != null
						&& (geom.yC(index) & 1) != 0) {
						value = UnitConverter.toAdjustedValue(value);
					} else {
						value = UnitConverter.toRawValue(value);
					}
					
					// Shape types 15 and 55 mirror the value within 21600, so 5400 becomes 16200.
					if (_shapeType == 15
						|| _shapeType == 55) {
						value = 21600 - value;
					}
							
					shape.eu(index, value);
				} else {
					System.out.println("Unsupported adj value " + fmla);
					assert (false);
				}
			}
		}
	}

	/**
	 * Sets bounds, child bounds and rotation on the given shape, then its id; with zero size only
	 * the row and id are set.
	 */
	public void applyShapeGeometry(af row, y shape) {
		shape.g(row);
		if (extentX != 0 || extentY != 0) {
			int angle = w.cw(rotation >> 16);
			RectF bounds = new RectF(offsetX, offsetY, offsetX + extentX,
				offsetY + extentY);
			// Swap width and height of bounds for shapes turned by about a quarter.
			if ((angle >= 45 && angle < 135)
				|| (angle >= 225 && angle < 315)) {
				float cx = bounds.left + bounds.width() / 2;
				float cy = bounds.top + bounds.height() / 2;
				Matrix m = new Matrix();
				m.setRotate(90, cx, cy);
				m.mapRect(bounds);
			}
			shape.A(bounds);
			// Child bounds are written only when the child extent is nonzero.
			if (chExtentX != 0 || chExtentY != 0) {
				RectF chbounds = new RectF(chOffsetX, chOffsetY, chOffsetX
					+ chExtentX, chOffsetY + chExtentY);
				shape.C(chbounds);
			}
			// Rotation is rebuilt from whole degrees, so any fraction of a degree in the original
			// value is dropped.
			shape.setRotation(angle << 16);
		}
		shape.g(row);
		shape.ye(_shapeId);
	}

	public void setHyperlink(String hyperlinkAddress, String hyperLinkAction) {
		this.hyperlinkAddress = hyperlinkAddress;
		this.hyperlinkAction = hyperLinkAction;
	}

	public void applyShapeScale(org.apache.poi.hslf.b.ah shape) {
		// Only u shapes take a scale; the stored value is divided by 100000.
		if (shape instanceof u) {
			((u)shape).bb(adjustmentScale
				/ 100000.0F);
		}
	}

	/**
	 * Gives a table cell's border line the visibility, width, dashing and color of a border
	 * style.
	 */
	public void applyBorderStyle(org.apache.poi.hslf.b.n lineShape, LineStyle border) {
		// A null border leaves the shape unchanged; otherwise its line reference goes through
		// applyShadowProps.
		if (border != null) {
			applyShadowProps(lineShape, border.line);
		}
	}

	public void setAdjustmentScale(int scale) {
		this.adjustmentScale = scale;
	}

	/**
	 * Starts the next shape: the shape state is reset against the theme and the drawing, and the
	 * converter's own values (type, custom geometry, hyperlink, picture brightness) are cleared.
	 * A shape that gives no geometry of its own is a rectangle.
	 */
	public void initialize(ThemeBase theme, PresentationContext drawing) {
		reset(theme, drawing);
		_shapeType = 1;
		geometry = null;
		hyperlinkAddress = null;
		hyperlinkAction = null;
		adjustmentScale = 0;
	}

	public AnimationContext getAnimationContext() {
		// Animation data comes from the drawing's file info.
		return drawing.getFileInfo();
	}
}
