/*
 * Turns the text runs of one shape into a ScaledSpannableBuilder for Android text layout.
 * buildWithFontNames walks the runs and splits them into paragraphs at '\r'. For each paragraph,
 * appendRun adds the bullet, appendText adds converted characters with run styling, and
 * applyParagraphStyle adds alignment, margins, tab stops and spacing. Spans are added through
 * addSpan, which holds spans sharing one end and writes them in flushSpans when the end changes,
 * so a final flush must come before the date or slide-number field is substituted. Numbering state
 * (lastBulletInfo, autoNumber) and pendingBullet carry across paragraphs of one build.
 */
package com.fenlerel.office.powerpoint;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TabStopSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;

import com.fenlerel.android.drawing.ScaledSpannableBuilder;
import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.font.FontNameResolver;
import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.CharMapper;
import com.fenlerel.office.fonts.FontManager;
import com.fenlerel.office.fonts.FontManager.LoadedFont;
import com.fenlerel.office.powerpoint.units.UnitConverter;
import com.fenlerel.office.util.NumberFormatter;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.poi.hslf.b.a.f;
import org.apache.poi.hslf.b.ac;
import org.apache.poi.hslf.b.ar;
import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.b.g;
import org.apache.poi.hslf.c.c;
import org.apache.poi.hslf.record.RecordTypes;
import org.apache.poi.hslf.record.ah;
import org.apache.poi.hslf.record.TextRulerAtom;
import org.apache.poi.util.l;

public class TextShapeStringBuilder {
	/**
	 * Rendering mode: OUTLINE keeps the paint's own size and colour for bullets and skips colour,
	 * font and alignment spans, while SLIDE draws no bullet on an empty line.
	 */
	ViewType viewType;
	at textShape;
	/**
	 * Compared by identity in appendRun; a different bullet record restarts autoNumber from its
	 * ata() value.
	 */
	protected ah lastBulletInfo;
	/**
	 * Next number for numbered bullets, increased after each NumberedBulletSpan is appended.
	 */
	protected int autoNumber;
	
	/**
	 * End position shared by every span in pendingSpans, or -1 when nothing is pending.
	 */
	private int pendingSpanEnd = -1;
	/**
	 * Spans waiting for flushSpans; pendingStarts and pendingFlags hold their starts and flags at
	 * the same index.
	 */
	private ArrayList<Object> pendingSpans = new ArrayList<Object>();
	private IntArrayList pendingStarts = new IntArrayList();
	private IntArrayList pendingFlags = new IntArrayList();
	/**
	 * Set from the first paragraph whose SM() is non-zero, then kept; read through getLevel.
	 */
	private int level;

	/**
	 * Percentage applied by scaleSize to indents, tab stops and spacing; -1 turns it off.
	 */
	private int autoScale;
	/**
	 * Bullet made by appendRun for the current paragraph, attached and cleared by the next
	 * applyParagraphStyle.
	 */
	private NumberedBulletSpan pendingBullet = null;
	/**
	 * Polled once per run by buildWithFontNames; when it reports cancellation the build returns
	 * null.
	 */
	CancelCheck cancellation;
	private int slideNumber;
	/**
	 * Percentage applied to font sizes; -1 leaves sizes as stored.
	 */
	private int textScale;
	
	/**
	 * Supplies the Context for font loading and the typeface used for symbol fonts that fail to
	 * load.
	 */
	AnimationContext fontProvider;
	
	/**
	 * Batches spans that share an end position; a span with a different end first flushes the
	 * batch. Setting them later stays correct because text is only appended until the final flush.
	 * Example: spans ending at 5, 5 and then 9 set the first two when the third arrives.
	 */
	private void addSpan(SpannableStringBuilder span, Object obj, int s, int e, int flags) {
		if (e != pendingSpanEnd && pendingSpanEnd != -1)
			flushSpans(span);
		
		pendingSpanEnd = e;
		pendingSpans.add(obj);
		pendingStarts.add(s);
		pendingFlags.add(flags);
	}
	
	/**
	 * Adds an underline and a colour span for each range from aKT(), used as absolute positions
	 * and skipped unless both ends lie within the current text. The colour comes from zs(6) on
	 * aIQ() when that is present, else the fixed ARGB 0xff0000ff.
	 */
	private void addUnderlinedSpans(SpannableStringBuilder span, c run) {
		g[] uranges = run.aKT();
		if (uranges == null)
			return;
		
		int color = (textShape.Vy().aIQ() != null) ? textShape.Vy().aIQ().zs(6) : 0xff0000ff;
		for (int ix = 0; ix < uranges.length; ix++) {
			if (uranges[ix].aIx() <= span.length() && uranges[ix].getEndIndex() <= span.length()) {
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
				addSpan(span, new UnderlineSpan(), uranges[ix].aIx(), uranges[ix].getEndIndex(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				addSpan(span, colorSpan, uranges[ix].aIx(), uranges[ix].getEndIndex(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
	}
	
	/**
	 * Builds the label for number n in numbering style type, as letters, Roman numerals or digits
	 * with '.', ')' or parentheses. For n = 3, type 2 gives "3)", type 12 gives "(3)", type 13
	 * gives "3" and an unlisted type gives "3.".
	 */
	protected static String formatBullet(int n, int type) {
		String result = null;
		switch(type) {
		case 0: result = NumberFormatter.toLowerAlpha(n) + "."; break;
		case 1: result = NumberFormatter.toUpperAlpha(n) + "."; break;
		case 2: result = n + ")"; break;
		case 3: result = n + "."; break;
		case 4: result = "(" + NumberFormatter.toLowerRoman(n) + ")"; break;
		case 5: result = NumberFormatter.toLowerRoman(n) + ")"; break;
		case 6: result = NumberFormatter.toLowerRoman(n) + "."; break;
		case 7: result = NumberFormatter.toUpperRoman(n) + "."; break;
		case 8: result = "(" + NumberFormatter.toLowerAlpha(n) + ")"; break;
		case 9: result = NumberFormatter.toLowerAlpha(n) + ")"; break;
		case 10: result = "(" + NumberFormatter.toUpperAlpha(n) + ")"; break;
		case 11: result = NumberFormatter.toUpperAlpha(n) + ")"; break;
		case 12: result = "(" + n + ")"; break;
		case 13: result = "" + n; break;
		case 14: result = "(" + NumberFormatter.toUpperRoman(n) + ")"; break;
		case 15: result = NumberFormatter.toUpperRoman(n) + ")"; break;
		default:
			result = n + ".";
		}
		return result;
	}

	/**
	 * Every value makes appendRun use a NumberedBulletSpan; the values differ in how bullets and
	 * run styling are drawn.
	 */
	public static enum ViewType { OUTLINE, SLIDE_EDIT, SLIDE }
	
	/**
	 * Adds space before and after paragraphs when lines are measured. A positive value is a
	 * percentage of the line's top-to-bottom height, and a negative one adds its magnitude in
	 * pixels. Space before goes only on a line that follows a '\n', so the first line of the text
	 * never gets it.
	 */
	public static class LineSpacingSpan implements LineHeightSpan {
		int topSpacing;
		int bottomSpacing;
		
		public LineSpacingSpan(int topSpacing, int bottomSpacing) {
			this.topSpacing = topSpacing;
			this.bottomSpacing = bottomSpacing;
		}
		
		@Override
		public void chooseHeight(CharSequence text, int start, int end,
                int spanstartv, int v,
                Paint.FontMetricsInt fm) {
			if (start > 0 && start <= text.length() && text.charAt(start - 1) == '\n') {
				if (topSpacing > 0) {
					// Example: top -40 and bottom 10 give a height of 50, so topSpacing 20 raises
					// top and ascent by 10.
					int oadd = fm.bottom - fm.top;
					int add = oadd * topSpacing / 100;
					fm.top -= add;
					fm.ascent -= add;
				} else if (topSpacing < 0) {
					// topSpacing is negative here, so adding it raises top and ascent by its
					// magnitude.
					fm.top += topSpacing;
					fm.ascent += topSpacing;
				}
			}
			
			// Bottom spacing uses the same rule, and only when the line ends with a newline.
			if (end > 0 && end <= text.length() && text.charAt(end - 1) == '\n') {
				if (bottomSpacing > 0) {
					int oadd = fm.bottom - fm.top;
					int add = oadd * bottomSpacing / 100;
					fm.bottom += add;
					fm.descent += add;
				} else if (bottomSpacing < 0) {
					// Subtracting a negative value lowers bottom and descent by its magnitude.
					fm.bottom -= bottomSpacing;
					fm.descent -= bottomSpacing;
				}
			}
		}
	}
	
	/**
	 * Bullet drawn in the leading margin of a paragraph's first line, with its own text, size,
	 * colour and typeface. getLeadingMargin gives the first line indent + textOffset and later
	 * lines noIndent. appendRun passes the bullet width, the run's noIndent and the run's indent
	 * in the indent, textOffset and noIndent slots, so these names do not match the run's fields.
	 */
	public static class NumberedBulletSpan extends BulletSpan {
		String bulletText;
		int indent;
		int noIndent;
		float bulletSize;
		int textOffset;
		ViewType viewType;
		int number;
		ah bulletRecord;
		ArgbColor bulletColor;
		ac bulletDrawer;
		int start, end;
		Typeface typeface;

		/**
		 * Copies every field except bulletDrawer, start and end.
		 */
		public NumberedBulletSpan(NumberedBulletSpan copy) {
			super(copy.indent);
			
			this.bulletText = copy.bulletText;
			this.indent = copy.indent;
			this.noIndent = copy.noIndent;
			this.textOffset = copy.textOffset;
			this.bulletSize = copy.bulletSize;
			this.bulletColor = copy.bulletColor;
			this.viewType = copy.viewType;
			this.number = copy.number;
			this.bulletRecord = copy.bulletRecord;
			this.typeface = copy.typeface;
		}
		
		public NumberedBulletSpan(String bulletText, int indent, int textOffset, int noIndent, float bulletSize, ArgbColor bulletColor, ViewType viewType, int number,
				ah bulletRecord, Typeface typeface) {
			super(indent);
			
			this.bulletText = bulletText;
			this.indent = indent;
			this.noIndent = noIndent;
			this.textOffset = textOffset;
			this.bulletSize = bulletSize;
			this.bulletColor = bulletColor;
			this.viewType = viewType;
			this.number = number;
			this.bulletRecord = bulletRecord;
			this.typeface = typeface;
		}
		
		/**
		 * Stores a drawer and a range that drawLeadingMargin hands back to it.
		 */
		public void setDrawer(ac drawer, int start, int end) {
			this.bulletDrawer = drawer;
			this.start = start;
			this.end = end;
		}
		
		@Override
		public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
				int top, int baseline, int bottom, CharSequence text, int start,
				int end, boolean first, Layout layout) {
			// Only the first line of a paragraph carries the bullet.
			if (!first)
				return;
			
			// The paint is shared with the text, so its colour, size and filter and the canvas
			// state are saved here and restored in finally, even on the early returns.
			int oldColor = p.getColor();
			float oldTextSize = p.getTextSize();
			ColorFilter oldFilter = p.getColorFilter();
			c.save();
			try {
				if (viewType != ViewType.OUTLINE) {
					p.setTextSize(bulletSize);
					p.setColor(bulletColor.getArgb());
				}
				// Read after the bullet size is set, so centring uses the bullet's metrics.
				float p_ascent = p.ascent();
				float p_descent = p.descent();
	
				// An empty line gets a grey bullet, and none at all in SLIDE view.
				if (start == end) {
					p.setColor(0xff888888);
					if (viewType == ViewType.SLIDE)
						return;
				}
				
				// When a drawer is set, false from the second call on it skips the text bullet.
				if (bulletDrawer != null) {
					RectF rect = bulletDrawer.a(text, this.start, this.end, x, top, bottom, p);
					if (!bulletDrawer.a(c, this.start, this.end, p, rect))
						return;
				}
				
				Typeface oldTypeface = p.getTypeface();
				p.setTypeface(typeface);
				// Centres the glyph's ascent-to-descent box between top and bottom: top 0, bottom
				// 40, ascent -20 and descent 5 give a baseline of 27.5, so the glyph spans 7.5 to
				// 32.5.
				c.drawText(bulletText, x + textOffset, (top + bottom - p_descent - p_ascent) / 2f, p);
				p.setTypeface(oldTypeface);
			} finally {
				p.setColor(oldColor);
				p.setTextSize(oldTextSize);
				p.setColorFilter(oldFilter);
				c.restore();
			}
		}
		
		@Override
		public int getLeadingMargin(boolean first) {
			return first ? indent + textOffset : noIndent;
		}

		/**
		 * Re-formats bulletText only when aMG() is true, the same test appendRun uses to pick a
		 * numbered label; character bullets keep their text.
		 */
		public void setNumber(int n) {
			this.number = n;
			if (this.bulletRecord != null && this.bulletRecord.aMG())
				bulletText = TextShapeStringBuilder.formatBullet(this.number, this.bulletRecord.aMH()); 
		}
	}

	/**
	 * Text appearance span that keeps the exact float size and a preloaded typeface. The
	 * superclass only gets the size truncated to int, so updateMeasureState reapplies the float
	 * size and the typeface after the superclass has set its own.
	 */
	public static class FontSpan extends TextAppearanceSpan {
		private float fontSize;
		private Typeface typeface;

		public FontSpan(String family, Typeface typeface, int style, float fontSize, ColorStateList color, ColorStateList linkColor) {
			super(family, style, (int)fontSize, color, linkColor);
			
			this.fontSize = fontSize;
			this.typeface = typeface;
		}
		
		public float getFontSize() { return fontSize; }
		@Override
		public Typeface getTypeface() { return typeface; }

		@Override
		public void updateMeasureState(TextPaint ds) {
			super.updateMeasureState(ds);
			
			if (typeface != null)
				ds.setTypeface(typeface);
			if (fontSize > 0)
				ds.setTextSize(fontSize);
		}
	}
	
	public int getLevel() {
		return level;
	}

	public ScaledSpannableBuilder build() {
		return buildWithFontNames(null);
	}
	
	/**
	 * Maps a bullet char for a symbol font. When the font loads from a file path, the char goes
	 * through CharMapper.toFontChar. Otherwise a char from ' ' to 255 is shifted by 0xf000 before
	 * CharMapper.mapForFont, so 'l' (0x6C) is looked up as 0xF06C. If that lookup returns its
	 * input unchanged, the char becomes 0x25A0 when it was 167 and 0x2022 otherwise. A space is
	 * left alone.
	 */
	protected char mapCharForFont(char c, String font, int style) {
		LoadedFont cf = FontManager.getTypeface2(fontProvider.getContext(), font.toUpperCase(), style);
		if (cf != null && cf.getPath() != null)
			c = CharMapper.toFontChar(c);
		else if (c != ' ') {
			char mapped = c;
			if (c >= ' ' && c <= 255)
				mapped = (char)(c + 0xf000);
			char nc = CharMapper.mapForFont(mapped, font); 
			if (nc == mapped) {
				if (c == 167)
					c = 0x25A0;
				else
					c = 0x2022;
			} else
				c = nc;
		}
		return c;
	}
	
	/**
	 * 0x2028, '\r' and 0x0b become '\n' so each breaks the line; other chars go through toFontChar
	 * when symbol is true and toFallbackChar otherwise.
	 */
	protected char convertChar(char c, boolean symbol) {
		if (c == 0x2028 || c == '\r' || c == 0x0b)
			c = '\n';
		else {
			if (!symbol)
				c = CharMapper.toFallbackChar(c);
			else
				c = CharMapper.toFontChar(c);
		}
		
		return c;
	}

	/**
	 * Adds the bullet for the paragraph that whichRun starts and returns how many characters it
	 * put into builder. With a ViewType the bullet becomes a NumberedBulletSpan held in
	 * pendingBullet for the next applyParagraphStyle, and 0 is returned. Otherwise the bullet text
	 * and a tab or space are appended with colour, font, optional picture and tab-stop spans.
	 */
	protected int appendRun(ScaledSpannableBuilder builder, c whichRun) {
		char bulletChar = whichRun.aQG();
		ah bulletInfo = whichRun.aQW();
		int indent = whichRun.ayF();
		int noIndent = whichRun.aQH();
		int level = whichRun.aQD();
		
		TextRulerAtom ruler = textShape.aLo();
		// Ruler values other than -1 replace the run's indents; 72/576 divides by 8, so 576
		// becomes 72 and 100 becomes 12 after integer division.
		if (ruler != null) {
			int rmargin = ruler.getLevelIndents()[level];
			if (rmargin != -1)
				indent = rmargin * 72 / 576;
			rmargin = ruler.getLevelMargins()[level];
			if (rmargin != -1)
				noIndent = rmargin * 72 / 576;
		}
		
		indent = scaleSize(indent);
		noIndent = scaleSize(noIndent);
		// Gap between the first-line and other-line margins; indents 18 and 54 give 36.
		int tabSize = Math.abs(noIndent - indent);
		
		String textFont;
		// aQN() chooses between the two font names; a missing name falls back to Arial and is
		// lowercased for the symbol-font test.
		if (whichRun.aQN().isTrue())
			textFont = whichRun.aQQ();
		else
			textFont = whichRun.oQ();
		
		if (textFont == null)
			textFont = "Arial";
		textFont = textFont.toLowerCase();
		
		boolean symbol = isSymbolFont(textFont);
		
		int style = 0;
		if (whichRun.aQv().isTrue())
			style |= Typeface.ITALIC;
		if (whichRun.aQu().isTrue())
			style |= Typeface.BOLD;
		
		Typeface tf = null;
		LoadedFont lf = FontManager.getTypeface2(fontProvider.getContext(), textFont.toUpperCase(), style);
		if (lf != null)
			tf = lf.getTypeface();
		
		if (symbol)
			bulletChar = mapCharForFont(bulletChar, textFont, style);
		
		String bulletText = null;
		
		// Numbering continues while the same record object repeats; a different record restarts
		// from its ata() value.
		if (bulletInfo != null && bulletInfo.aMG()) {
			if (lastBulletInfo != bulletInfo) {
				lastBulletInfo = bulletInfo;
				autoNumber = lastBulletInfo.ata();
			}
			bulletText = formatBullet(this.autoNumber, bulletInfo.aMH());
		} else {
			bulletText = "" + bulletChar;
		}
		
		// Size is 12 without aQz(); with aQM() true it is scaled by aQK() percent, then by
		// textScale. Size 20, aQK() 75 and textScale 50 give 15, then 7.5.
		int size = 12;
		
		f sizeValue = whichRun.aQz();
		if (sizeValue != null)
			size = sizeValue.getValue();
		
		float fsize = size;
		
		if (whichRun.aQM().isTrue())
			fsize = size * whichRun.aQK() / 100.0f;
		
		if (this.textScale != -1)
			fsize = this.textScale * fsize / 100.0f;
		
		// Once the bullet char is mapped, a symbol font is replaced by Arial as the family passed
		// on.
		if (symbol) {
			textFont = "Arial";
		}
		
		ArgbColor argb;
		if (whichRun.aQL().isTrue())
			argb = whichRun.aQO();
		else
			argb = whichRun.aQC();
		int pos = builder.length();
		registerFont(textFont, style, lf);
		
		// flags holds a text position: the end of the inline bullet text, or pos when nothing is
		// appended.
		int flags = pos;
		if (viewType == ViewType.OUTLINE || viewType == ViewType.SLIDE_EDIT || viewType == ViewType.SLIDE) {
			// The bullet area is at least half the font size: fsize 15 with tabSize 5 gives
			// (int)15 / 2 = 7, and tabSize 20 is used as is.
			int bulletSize = tabSize < fsize / 2 ? (int)fsize / 2 : tabSize;
			
			pendingBullet = new NumberedBulletSpan(bulletText, bulletSize, noIndent, indent, fsize, argb, viewType,
					autoNumber, bulletInfo, tf);
			builder.appendBullet(pendingBullet);
			autoNumber++;
		} else {
			
			// A tab is used only when a tab stop is added below at tabSize.
			if (tabSize > 0)
				bulletText += "\t";
			else
				bulletText += " ";
			
			builder.append(bulletText);
			flags = builder.length();
			if (symbol)
				tf = fontProvider.getTypeface();
			CenteredImageSpan layout = null;
			FontSpan span = new FontSpan(textFont, tf, Typeface.NORMAL, fsize, null, null);
			
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(argb.getArgb());
			addSpan(builder, colorSpan, pos, flags, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			addSpan(builder, span, pos, flags, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			if (whichRun.aQF()) {
				// The picture index comes from the bullet record; when no bytes are found for it,
				// the text bullet stays.
				int pictureId = bulletInfo.aMF();
				
				byte[] data = textShape.Vy().SE().aRt().zt(pictureId);
				if (data != null)
					try {
						Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
						int origHeight = bitmap.getHeight();
						int origWidth = bitmap.getWidth();
						
						Paint paint = new Paint();
						paint.setTypeface(Typeface.create(whichRun.oQ(), style));
						// The picture is sized from the run's font size scaled by textScale only,
						// without the aQK() factor.
						fsize = size;
						
						if (this.textScale != -1)
							fsize = this.textScale * fsize / 100f;
						
						paint.setTextSize(fsize);
						Rect aboveBounds = new Rect();
						Rect capBounds = new Rect();
						paint.getTextBounds("a", 0, 1, aboveBounds);
						paint.getTextBounds("A", 0, 1, capBounds);
						// picture bullets are scaled to the average of the lower and upper case letter heights
						int height = (aboveBounds.height() + capBounds.height()) / 2;
						// Width keeps the aspect ratio: a 64 by 32 picture at height 10 becomes 20
						// wide.
						int width = origWidth * height / origHeight;
						bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
						
						layout = new CenteredImageSpan(bitmap);
						
						// The image covers the bullet text but not the tab or space after it.
						addSpan(builder, layout, pos, flags - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} catch (Exception e) {
						// Any failure while decoding or scaling is caught here and the text bullet
						// stays.
						l.i(getClass()).f(5, "BitmapFactory failed to create image.");
					}
			}
			
			if (tabSize > 0) {
				TabStopSpan.Standard tabSpan = new TabStopSpan.Standard(tabSize);
				addSpan(builder, tabSpan, pos, flags, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		
		// Inline branch: bullet length plus the tab or space; NumberedBulletSpan branch: 0.
		return flags - pos;
	}
	
	/**
	 * Builds the styled text for textShape and records typefaces and font paths in fontNames when
	 * it is not null. Returns null when there is no text run, no runs or a cancellation. Each run
	 * is cut at '\r', and a segment keeps its '\r'. After each break, paragraph styling covers the
	 * output from the paragraph's start to the current position.
	 */
	public ScaledSpannableBuilder buildWithFontNames(HashMap<Typeface, String> fontNames) {
		this.fontNames = fontNames;
		
		ar sc = textShape.getTextRun();
		if (sc == null)
			return null;
		
		c[] runs = sc.aKR();
		
		if (runs == null || runs.length <= 0)
			return null;
		
		ScaledSpannableBuilder output = new ScaledSpannableBuilder("");
		
		int lineStart = 0;
		// textPos tracks the output length, bullet text included.
		int textPos = 0;
		// Set by the first bullet-enabled run of a paragraph and cleared at each break, so at most
		// one bullet is added per paragraph.
		boolean firstRun = false;
		boolean prevBreak = false;
		
		for (int ix = 0; ix < runs.length; ix++) {
			if (cancellation != null && cancellation.isCancelled())
				return null;
			
			String text = runs[ix].aKQ();
			int breakPos = 0;
			int pos = output.length();
			int textStart = pos;
			int lineBegin = lineStart;
			int spanFlags;

			do {
				String subtext;
				int advance;
				int newPos = text.indexOf('\r', breakPos);
				if (newPos == -1) {
					subtext = text.substring(breakPos);
					advance = subtext.length();
				} else if (ix == runs.length - 1 && newPos == text.length() - 1) {
					// the trailing break of the last run is not copied
					subtext = text.substring(breakPos, newPos);
					advance = newPos - breakPos + 1;
					// Clearing newPos treats this segment as unbroken: for a last run "Hi\r" the
					// segment is "Hi", advance is 3, and the last paragraph is styled after the
					// loop.
					newPos = -1;
				} else {
					subtext = text.substring(breakPos, newPos + 1);
					advance = newPos - breakPos + 1;
				}
				
				if (runs[ix].aQE().isTrue() && !firstRun) {
					firstRun = true;
					// OUTLINE and SLIDE_EDIT put a bullet on every paragraph, SLIDE only on a
					// non-empty segment not starting with '\r'. diff moves pos past inline bullet
					// text so the RunRef starts after it.
					if (viewType == ViewType.OUTLINE || viewType == ViewType.SLIDE_EDIT || !subtext.startsWith("\r") && subtext.length() > 0) {
						int diff = appendRun(output, runs[ix]);
						textPos += diff;
						pos += diff;
					}
				}
				
				// start bits: 0x10 mark, 0x20 point; end bits: 0x01 mark, 0x02 point
				spanFlags = (breakPos == lineBegin ? 0x10 : 0x20) | (newPos != -1 ? 0x01 : 0x02);
				
				int appendStart = output.length();
				appendText(output, subtext, runs[ix], spanFlags);
				breakPos += advance;
				
				// Counting the appended length, not subtext's, keeps textPos right when appendText
				// adds a zero-width char.
				textPos += output.length() - appendStart;
				if (newPos == -1) {
					prevBreak = false;
				} else {
					// A break closes the paragraph from lineBegin through its '\n', and the next
					// paragraph begins at textPos.
					applyParagraphStyle(output, lineBegin, textPos, runs[ix],
							Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					prevBreak = true;
					firstRun = false;
					lineBegin = textPos;
				}
			} while (breakPos < text.length());
			
			// RunRef spans start inclusive when the run begins a paragraph and end exclusive when
			// the run ended on a break, except for the last run.
			int flags = textStart == lineStart ? 0x10 : 0x20;
			
			if (!prevBreak || ix == runs.length - 1)
				flags |= 0x02;
			else
				flags |= 0x01;

			TextShapeStringBuilder.RunRef label = new TextShapeStringBuilder.RunRef(runs[ix], ix);
			addSpan(output, label, pos, output.length(), flags);
			
			// Carries the start of the still-open paragraph into the next run.
			lineStart = lineBegin;
		}

		// Closes the last paragraph when it did not end with a kept break.
		if (!prevBreak)
			applyParagraphStyle(output, lineStart, textPos, runs[runs.length - 1],
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		
		// Pending spans must be set before the substitution below edits the text, since their
		// positions assume the text was only appended to.
		if (pendingSpanEnd != -1)
			flushSpans(output);
		
		// aKW() gives the position of the date or slide-number placeholder, or -1 for none.
		int dateIndex = textShape.getTextRun().aKW();
		if (dateIndex != -1)
			applyDateOrSlideNumber(output, dateIndex);
		
		return output;
	}
	
	/**
	 * Case-insensitive: any name starting with wingdings, or exactly webdings, monotype sorts or
	 * symbol.
	 */
	private boolean isSymbolFont(String font) {
		font = font.toLowerCase();
		return font.startsWith("wingdings") || font.compareTo("webdings") == 0 ||
			font.compareTo("monotype sorts") == 0 || font.compareTo("symbol") == 0;
	}
	
	private String mapChars(String s, boolean intactFont) {
		StringBuilder output = new StringBuilder();
		for (int ix = 0, iy = s.length(); ix < iy; ix++)
			output.append(convertChar(s.charAt(ix), intactFont));
		
		return output.toString();
	}

	/**
	 * For SYMBOL every char goes through mapSymbolChar. For Wingdings, Webdings and Monotype
	 * Sorts, chars go through mapChars, which uses toFontChar only when the font loads from a file
	 * path. Other fonts keep the text up to the first char that passes isSymbolChar and map every
	 * char from there on, so "ab\rc" keeps "ab" and turns "\rc" into "\n" followed by
	 * fromSymbolFont('c').
	 */
	protected String convertSymbolText(String text, String font, int style) {
		
		if (text == null)
			return text;
		
		if (font != null) {
			font = font.toUpperCase();
			if (font.equals("SYMBOL")) {
				StringBuilder sb = new StringBuilder();
				for (int ix = 0, iy = text.length(); ix < iy; ix++)
					sb.append(mapSymbolChar(text.charAt(ix)));
				return sb.toString();
			}
			if (font.startsWith("WINGDINGS") || font.equals("WEBDINGS") ||
				font.equals("MONOTYPE SORTS")) {
				LoadedFont wf = FontManager.getTypeface2(fontProvider.getContext(), font, style);
				boolean exact = false;
				if (wf != null) {
					String wfont = wf.getPath();
					if (wfont != null)
						exact = true;
				}
				
				return mapChars(text, exact);
			}
		}
		
		int ix;
		boolean symbol = false;
		for (ix = 0; ix < text.length(); ix++) {
			if (isSymbolChar(text.charAt(ix))) {
				symbol = true;
				break;
			}
		}
		
		if (symbol) {
			StringBuilder sb = new StringBuilder();
			if (ix > 0)
				sb.append(text, 0, ix);
			for (int iy = text.length(); ix < iy; ix++)
				sb.append(mapSymbolChar(text.charAt(ix)));
			
			text = sb.toString();
		}
		
		return text;
	}
	
	/**
	 * True for 0xF020 through 0xF0FF and for the three line-break chars that mapSymbolChar turns
	 * into '\n'.
	 */
	protected static final boolean isSymbolChar(char c) {
		return (c >= 0xf020 && c <= 0xf0ff) || c == 0x2028 || c == '\r' || c == 0x0b;
	}

	protected char mapSymbolChar(char c) {
		if (c == 0x2028 || c == '\r' || c == 0x0b)
			c = '\n';
		else
			c = CharMapper.fromSymbolFont(c);
		
		return c;
	}

	/**
	 * Adds character spans for one run over spos..epos with the caller's flags. Size is 12 or the
	 * aQz() value, scaled by textScale. A non-zero aQy() draws at three quarters, so 20 becomes
	 * 15, and its sign chooses superscript or subscript. OUTLINE view gets no colour or font span.
	 */
	protected final void applyRunStyle(SpannableStringBuilder span, int spos, int epos, c run, int spanFlags) {
		
		int style = 0;
		if (run.aQv().isTrue())
			style |= Typeface.ITALIC;
		if (run.aQu().isTrue())
			style |= Typeface.BOLD;
		
		float size = 12;
		f sizeValue = run.aQz();
		if (sizeValue != null)
			size = sizeValue.getValue();
		
		if (this.textScale != -1)
			size = this.textScale * size / 100f;
		
		f superValue = run.aQy();
		float baseSize = size;
		if (superValue != null && superValue.getValue() != 0)
			baseSize = size * 3.0f / 4.0f;
		
		if (viewType != ViewType.OUTLINE) {
			String font = run.oQ();
			if (font == null)
				font = "Arial";
			LoadedFont cf = FontManager.getTypeface2(fontProvider.getContext(), font.toUpperCase(), style);
			Typeface face = null;
			if (cf != null)
				face = cf.getTypeface();
			
			// A symbol font that failed to load falls back to the provider's typeface; other fonts
			// keep a null face and rely on the family name.
			if (face == null) {
				if (isSymbolFont(font))
					face = fontProvider.getTypeface();
			}
			
			registerFont(font, style, cf);
			
			ArgbColor color = run.aQC();
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(color.getArgb());
			addSpan(span, colorSpan, spos, epos, spanFlags);
			
			FontSpan textSpan = new FontSpan(
					font, face, style, baseSize, null, null);
			addSpan(span, textSpan, spos, epos, spanFlags);
		}
		
		if (run.aQw().isTrue())
			addSpan(span, new UnderlineSpan(), spos, epos, spanFlags);
		if (run.aQx().isTrue())
			addSpan(span, new StrikethroughSpan(), spos, epos, spanFlags);
		
		if (superValue != null) {
			if (superValue.getValue() > 0)
				addSpan(span, new SuperscriptSpan(), spos, epos, spanFlags);
			else if (superValue.getValue() < 0)
				addSpan(span, new SubscriptSpan(), spos, epos, spanFlags);
		}
		
		// Range-based underlines from aKT() are added on top of the run-wide underline.
		addUnderlinedSpans(span, run);
	}

	/**
	 * Sets each pending span from its own start to the shared end with its own flags, then resets
	 * the end to -1 so the next addSpan starts a new batch.
	 */
	private void flushSpans(SpannableStringBuilder span) {
		for (int ix = 0; ix < pendingSpans.size(); ix++) {
			span.setSpan(pendingSpans.get(ix), pendingStarts.get(ix), pendingSpanEnd, pendingFlags.get(ix));
		}
		
		pendingSpans.clear();
		pendingStarts.clear();
		pendingFlags.clear();
		pendingSpanEnd = -1;
	}

	/**
	 * Appends one segment with run styling. A segment ending in 0x2028 gets 0x200B after it, so it
	 * does not end on the separator once that becomes '\n'. Symbol conversion happens before
	 * appending, and styling covers the converted length.
	 */
	protected void appendText(SpannableStringBuilder span, String text, c textRun, int spanFlags) {
		
		if (text.length() > 0 && text.charAt(text.length() - 1) == 0x2028) {
			StringBuilder target = new StringBuilder();
			target.append(text);
			target.appendCodePoint(0x200b);
			text = target.toString();
		}
		
		int style = 0;
		if (textRun.aQv().isTrue())
			style |= Typeface.ITALIC;
		if (textRun.aQu().isTrue())
			style |= Typeface.BOLD;
		text = convertSymbolText(text, textRun.oQ(), style);
		
		int pos = span.length();
		span.append(text);
		applyRunStyle(span, pos, span.length(), textRun, spanFlags);
	}

	/**
	 * Adds paragraph spans over pos..extra: alignment, the leading margin or pending bullet, tab
	 * stops and spacing. Must follow appendRun for the same paragraph, because it attaches and
	 * clears pendingBullet.
	 */
	protected void applyParagraphStyle(ScaledSpannableBuilder span, int pos,
			int extra, c textRun, int flags) {
		int alignment = textRun.ahF();
		
		if (viewType != ViewType.OUTLINE) {
			// 1 centres, 2 aligns to the opposite side, any other value aligns normally.
			switch (alignment) {
			case 1:
				addSpan(span, new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), pos, extra, flags);
				break;
			case 2:
				addSpan(span, new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), pos, extra, flags);
				break;
			default:
				addSpan(span, new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), pos, extra, flags);
				break;
			}
		}
		
		int indent = textRun.ayF();
		int noIndent = textRun.aQH();
		int level = textRun.aQD();
		
		TextRulerAtom ruler = textShape.aLo();
		// Same ruler override as appendRun, so the bullet and the margins agree.
		if (ruler != null) {
			int rmargin = ruler.getLevelIndents()[level];
			if (rmargin != -1)
				indent = rmargin * 72 / 576;
			rmargin = ruler.getLevelMargins()[level];
			if (rmargin != -1)
				noIndent = rmargin * 72 / 576;
		}
		
		indent = scaleSize(indent);
		noIndent = scaleSize(noIndent);
		
		// With bullets on, later lines may not sit further right than the first-line indent.
		if (textRun.aQE().isTrue() && noIndent > indent)
			noIndent = indent;

		if (alignment == 1 && noIndent < 0)
			noIndent = 0;
		
		// A NumberedBulletSpan supplies its own margins, so a margin span (first line noIndent,
		// others indent) is added only without one.
		if (pendingBullet == null) {
			LeadingMarginSpan.Standard leadingMargin = new LeadingMarginSpan.Standard(noIndent, indent);
			addSpan(span, leadingMargin, pos, extra, flags);
		}
		
		if (this.level == 0)
			this.level = textRun.SM();
		
		// A negative aQT() gives 72; otherwise the value is converted with
		// UnitConverter.scaleToPoints.
		int defaultTabStops = textRun.aQT();
		if (defaultTabStops < 0)
			defaultTabStops = 72;
		else
			defaultTabStops = UnitConverter.scaleToPoints(defaultTabStops);

		defaultTabStops = scaleSize(defaultTabStops);
		
		// Adds a stop at indent - noIndent, for example 36 with margins 18 and 54.
		if (noIndent < indent) {
			TabStopSpan.Standard tabSpan = new TabStopSpan.Standard(indent - noIndent);
			addSpan(span, tabSpan, pos, extra, flags);
		}
		
		// Ten default stops measured from indent: 72 with indent 36 gives 36, 108, ..., 684.
		for (int ix = 1; ix <= 10; ix++) {
			TabStopSpan.Standard tabSpan = new TabStopSpan.Standard(defaultTabStops * ix - indent);
			addSpan(span, tabSpan, pos, extra, flags);
		}
		
		if (pendingBullet != null) {
			// The bullet span uses SPAN_INCLUSIVE_EXCLUSIVE whatever flags the caller passed.
			addSpan(span, pendingBullet, pos, extra, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			pendingBullet = null;
		}
		
		int spaceBefore = textRun.aQR();
		int spaceAfter = textRun.aQS();
		
		// Negative spacing is converted and scaled but stays negative, so LineSpacingSpan treats
		// it as an absolute amount, while positive spacing stays a percentage.
		if (spaceBefore < 0)
			spaceBefore = scaleSize(-UnitConverter.scaleToPoints(-spaceBefore));
		if (spaceAfter < 0)
			spaceAfter = scaleSize(-UnitConverter.scaleToPoints(-spaceAfter));
			
		addSpan(span, new LineSpacingSpan(spaceBefore, spaceAfter), pos, extra, flags);
	}
	
	/**
	 * Applies autoScale as a percentage rounded half up: 36 at 85 gives 30.6 + 0.5, truncated to
	 * 31.
	 */
	private int scaleSize(int size) {
		if (autoScale != -1)
			size = (int)(size * autoScale / 100.0f + 0.5f);
		return size;
	}
	
	/**
	 * Delegating sets autoScale to -1 first, then the given value replaces it.
	 */
	public TextShapeStringBuilder(at shape, ViewType viewType,
			int slideNumber, int textScale, int autoScale, AnimationContext htmlParser) {
		this(shape, viewType, slideNumber, textScale, htmlParser);
		this.autoScale = autoScale;
	}

	public TextShapeStringBuilder(at textShape,
			ViewType viewType, int slideNumber, int textScale, AnimationContext fontProvider) {
		this.textShape = textShape;
		this.viewType = viewType;
		this.slideNumber = slideNumber;
		this.textScale = textScale;
		this.autoScale = -1;
		this.fontProvider = fontProvider;
	}

	/**
	 * textScale -1 leaves font sizes unscaled.
	 */
	public TextShapeStringBuilder(at textShape,
			ViewType viewType, int slideNumber, AnimationContext fontProvider) {
		this(textShape, viewType, slideNumber, -1, fontProvider);
	}

	/**
	 * Label span tying an output range to its run object and its index in the run array.
	 */
	public static class RunRef {
		public c run;
		public int index;
		
		public RunRef(c run, int index) {
			this.run = run;
			this.index = index;
		}
	}
	
	/**
	 * Polled between runs so a long build can stop early.
	 */
	public static interface CancelCheck {
		public boolean isCancelled();
	}
	
	public void setCancellation(CancelCheck cancellation) {
		this.cancellation = cancellation;
	}

	/**
	 * Typeface-to-path map for the current build; null when build() is used, which makes
	 * registerFont do nothing.
	 */
	private HashMap<Typeface, String> fontNames;

	/**
	 * Records a path for the typeface only once, so later calls keep the first path. The path
	 * comes from the loaded font, else from FontNameResolver by name and style.
	 */
	public void registerFont(String fontName, int style, LoadedFont loadedFont) {
		if (fontNames != null && loadedFont != null) {
			Typeface face = loadedFont.getTypeface();
			
			if (!fontNames.containsKey(face)) {
				String path = loadedFont.getPath();
				if (path == null)
					path = FontNameResolver.getInstance().getFontPath(fontName, style);
				fontNames.put(face, path);
			}
		}
	}
	
	/**
	 * Date record types give today's date as MM/dd/yy, and SlideNumberMCAtom gives slideNumber.
	 * The char at index is replaced by that text, or deleted when the type is neither; an index
	 * past the end appends the text instead.
	 */
	protected void applyDateOrSlideNumber(SpannableStringBuilder span, int index) {
		String text = null;
		int type = (int)textShape.getTextRun().aKX();
		
		if (type == RecordTypes.DateTimeMCAtom.typeID || type == RecordTypes.GenericDateMCAtom.typeID
				|| type == RecordTypes.RTFDateTimeMCAtom.typeID) {
			DateFormat format = new SimpleDateFormat("MM/dd/yy");
			text = format.format(new Date());
		} else if (type == RecordTypes.SlideNumberMCAtom.typeID) {
			text = String.valueOf(slideNumber);
		}
		
		if (span.length() < index + 1) {
			if (text != null)
				span.append(text);
		} else if (text != null)
			span.replace(index, index + 1, text);
		else
			span.delete(index, index + 1);
	}
}
