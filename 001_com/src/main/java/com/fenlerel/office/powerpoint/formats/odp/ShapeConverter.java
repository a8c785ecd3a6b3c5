/*
 * Turns a parsed shape description, held in the fields inherited from ShapeInfo (type, geometry,
 * margins, fill, line and list text), into a presentation shape object. convertShape chooses one
 * of four builders from the shape type and the placeholder flag, then applies the transform,
 * shadow, fill, margins and text body. Text is rebuilt paragraph by paragraph, with each entry
 * split into runs. Paragraph formatting is layered from the list defaults and then the paragraph's
 * own style, and run formatting from defaults and then the entry's run style. The picture and
 * linked-shape builders set textShape, which applyTextBody then reads for per-level slide styles,
 * so the builder must run first.
 */
package com.fenlerel.office.powerpoint.formats.odp;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.fenlerel.drawing.ColorValue;
import com.fenlerel.office.OOXML.geometry.ListState;
import com.fenlerel.office.OOXML.geometry.ShapeInfo;
import com.fenlerel.office.OOXML.geometry.drawing.FillInfo;
import com.fenlerel.office.OOXML.geometry.drawing.LineInfo;
import com.fenlerel.office.OOXML.geometry.styles.text.ParagraphStyle;
import com.fenlerel.office.OOXML.geometry.styles.text.RunStyle;
import com.fenlerel.office.powerpoint.formats.SlideShowState;
import com.fenlerel.office.powerpoint.formats.loader.TextRunSplitter;
import com.fenlerel.office.util.optionalProperties.OptionalBool;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.poi.a.k;
import org.apache.poi.hslf.cache.i;
import org.apache.poi.hslf.model.a_2;
import org.apache.poi.hslf.model.ag;
import org.apache.poi.hslf.model.ai;
import org.apache.poi.hslf.model.am;
import org.apache.poi.hslf.model.an;
import org.apache.poi.hslf.model.ar;
import org.apache.poi.hslf.model.at;
import org.apache.poi.hslf.model.d;
import org.apache.poi.hslf.model.e;
import org.apache.poi.hslf.model.u;
import org.apache.poi.hslf.model.v;
import org.apache.poi.hslf.model.w;
import org.apache.poi.hslf.model.z;
import org.apache.poi.hslf.model.props.g;
import org.apache.poi.hslf.record.RecordTypes;
import org.apache.poi.hslf.record.aj;
import org.apache.poi.hslf.record.ax;

public class ShapeConverter extends ShapeInfo
{
    /**
     * A single static instance, passed to the constructors of the placeholder, freeform and text
     * shapes built here.
     */
    private static final z shapeFactory = new z();

    /**
     * Holds the numbering scheme of the current bulletRecord. applyBullet compares against it to
     * decide whether a numbered paragraph continues the same record; it is reset for each text
     * body.
     */
    private short lastBulletStart;
    /**
     * Numbering record shared by consecutive numbered paragraphs. It is cleared by any other
     * bullet type and at the start of each text body.
     */
    private aj bulletRecord;
    /**
     * Base shape found in the linked layout shape by createPictureShape or applyLinkedShapeData,
     * or null. applyTextBody copies per-level styles from its runs.
     */
    public at textShape = null;
    
	/**
	 * Builds the shape, then layers settings in a fixed order: geometry only when width or height
	 * is non-zero, then shadow and fill, then margins and text for text shapes, and finally bpb
	 * and the shape id. Type 75 is tested before the placeholder flag, so a type-75 placeholder
	 * goes to createPlaceholder, not createPictureShape.
	 */
	public w convertShape(ag layoutShape)
    {
		ai shape;

		// Create the shape
		if (_shapeType == 75)
			shape = createPlaceholder(layoutShape);
		else if (isPlaceholder)
			shape = createPictureShape(layoutShape);
		else if (_shapeType == 0)
			shape = createFreeformShape(layoutShape);
		else
			shape = createTextShape(layoutShape);

		shape.j(layoutShape);
		if (slide.isLayout())
			shape.fW(true);

		// Has a transformation ?
		if ((width != 0) || (height != 0))
		{
			// Passes the upper bits of rotation to w.fw; for example 5898240 >> 16 = 90.
			int angle = w.fw(rotation >> 16);

			// Convert into a rect
			RectF screenRect = new RectF(
				originX,
				originY,
				originX + width,
				originY + height
			);
			
			// Fix ROTATED text rotation and coordinates
			if (((angle >= 45) && (angle < 135)) || ((angle >= 225) && (angle < 315)))
			{
				// For angles in [45,135) or [225,315), the box is turned 90 degrees about its
				// center, which swaps width and height. For example, a 200x100 box at 0,0 (center
				// 100,50) becomes 50,-50 to 150,150.
				float midx = screenRect.left + (screenRect.width() / 2);
				float midy = screenRect.top + (screenRect.height() / 2);

				final Matrix transformMatrix = new Matrix();
				transformMatrix.setRotate(90, midx, midy);
				transformMatrix.mapRect(screenRect);
			}    		

			shape.y(screenRect);
			
			// Stores the raw rotation value, not the angle from w.fw. A zero rotation skips the
			// call.
			if (rotation != 0)
			{
				shape.setRotation(rotation);
			}
    		shape.fX(flipH);
    		shape.fY(flipV);

			if (shape instanceof a_2)
			{
			}
		}

		// Apply overrides
		applyShadowProps(shape, lineInfo);
		applyFill(shape, fillInfo, slide);

		if (shape instanceof at)
		{
			// A value of -1 marks an unset margin, so only the sides that are set are passed on.
			if (marginTop != -1)
				((at)shape).Es(marginTop);
			if (marginLeft != -1)
				((at)shape).Eq(marginLeft);
			if (marginRight != -1)
				((at)shape).Er(marginRight);
			if (marginBottom != -1)
				((at)shape).Ep(marginBottom);

			applyTextBody((at)shape, layoutShape);
		}

		shape.bpb();
		shape.j(layoutShape);
		shape.Di(_shapeId);
		
		return shape;
    }

    /**
     * wrapText is checked before autoFit, so a shape with both gets the an variant. With neither,
     * a_2 receives the raw shape type.
     */
    private at createTextShape(ag layoutShape)
    {
    	at textShape;
		if (wrapText)
			textShape = new an(shapeFactory, slide.isLayout());
		else if (autoFit)
			textShape = new am(shapeFactory, slide.isLayout());
		else
			textShape = new a_2(_shapeType, shapeFactory, false, slide.isLayout());

		if (isPlaceholder)
		{
		}
		
		return textShape;
	}

	/**
	 * A null FillInfo leaves the shape's fill untouched, and fillType -1 turns fill off. Otherwise
	 * the type, any colors, gradient stops and picture are copied, and the angle property is
	 * written only for fill type 7. Two further properties are then set to 100 and to fillFlags.
	 */
	public static void applyFill(w shape, FillInfo fillInfo, SlideShowState slide)
    {
    	if (fillInfo != null)
    	{
			if (fillInfo.fillType == -1)
			{
				shape.setHasFill(false);
			}
			else
			{
				shape.setHasFill(true);
				d fill = shape.boi();

				fill.ff(fillInfo.fillType);

				if (fillInfo.foregroundColor != null)
				{
					fill.e(fillInfo.foregroundColor);
				}
				if (fillInfo.backgroundColor != null)
				{
					fill.f(fillInfo.backgroundColor);
				}
					
				// Stops are built only when colors exist. Their positions are read at the same
				// indexes as the colors.
				if (fillInfo.gradientColors.size() > 0)
					applyGradientStops(fill, fillInfo);
					
				if (fillInfo.picture != null)
					fill.Dx((slide.addPicture((org.apache.poi.hslf.b.g)fillInfo.picture)));

				if (fillInfo.fillType == 7)
					shape.e((short)395, fillInfo.angle);

				shape.e((short)396, 100);
	
				shape.e((short)442, fillInfo.fillFlags);
			}
    	}
    }
    
	/**
	 * Maps the given code to 0, 1, 2, 4 or 6 in fixed groups. Any code not listed, including 0 and
	 * -1, yields 4. For example, 14 gives 1 and 15 gives 6.
	 */
	public static int mapAlignment(int aFontAlignment)
	{
		switch (aFontAlignment)
		{
			case 2:
			case 4:
			case 14:
			case 16:
				return 1;
			case 3:
			case 15:
				return 6;
			case 6:
			case 12:
			case 18:
				return 2;
			case 1:
			case 13:
			case 17:
				return 0;
			default :
				return 4;
		}
	}
	
	/**
	 * Rebuilds destTextShape's text from listState. The text is cleared first, so a null or empty
	 * paragraph list leaves empty text and also skips the text-anchor and auto-grow settings at
	 * the end.
	 */
	private void applyTextBody(at destTextShape, ag layoutShape)
    {
        // Keeps numbering from carrying over from the previous shape converted by this instance.
        bulletRecord = null;
        lastBulletStart = 0;
		
		ListState list = listState;

		Vector paragraphs = list.getParagraphs();
		
		// Both arrays have ten slots, indexed by paragraph level. The first non-empty run at each
		// level fills both slots, and later runs at that level are ignored.
		g [] slideStyle_fill = new g[10];
		g [] slideStyle_text = new g[10];
		
		// Load slide text style
		if ((isPlaceholder) && (textShape != null))
		{
			// Slide styles come only from a placeholder whose base shape was found. Otherwise both
			// arrays stay null and the per-level copies below do nothing.
			ar textBody = textShape.bpV();
			
			if (textBody != null)
			{
				i [] textRuns = textBody.bpz();

				if ((textRuns != null) && (textRuns.length > 0))
				{
					// Read slide style
					for (int textRunNum = 0; textRunNum < textRuns.length; textRunNum++)
					{
						if (textRuns[textRunNum].getText().length() > 0)
						{
							int level = textRuns[textRunNum].bvE();
	
							if (slideStyle_text[level] == null)
								slideStyle_text[level] = textRuns[textRunNum].bvU();
							if (slideStyle_fill[level] == null)
								slideStyle_fill[level] = textRuns[textRunNum].bvX();
						}
					}
				}
				}
			}
		
		if (destTextShape.bpV() == null)
			destTextShape.gb(false);
		
		destTextShape.setText("");

        if (paragraphs == null || paragraphs.size() == 0)
            return;

		ar textBody = destTextShape.gb(false);
		textBody.j(layoutShape);
		
		// Running count of characters added to the body, including one for each paragraph break.
		// It feeds the split decision and the slide-number marker position.
		int length = 0;
        // cropX selects the anchor through mapAlignment; for example, cropX 0 maps to 4.
        int anchor = mapAlignment(cropX);

		ParagraphStyle [] listDefaultParagraphStyle = null;

		// Default list paragraph styles are only used for this placeholder type
		if (cropX == 0)
			listDefaultParagraphStyle = context.getDefaultParagraphStyles();

        textBody.Ek(anchor);
        destTextShape.Et(list.isWordWrap() ? 0 : 2);

		// Becomes true once the current group of same-styled paragraphs has received its first
		// run, and while it is true the bullet, level, indent and per-level text style are not
		// applied again. It is reset only when a paragraph's style differs from the previous
		// paragraph's, so paragraphs that share a style get that formatting only on the first of
		// them.
		boolean isNonEmpty = false;
		
		ListState.ListParagraph lastParagraph = null;

		ParagraphStyle paragraphStyle = null;
		RunStyle runDefaultStyle;
		RunStyle lastEntryRunDefaultStyle = null;

		Enumeration en = paragraphs.elements();

		while (en.hasMoreElements())
		{
			ListState.ListParagraph paragraph = (ListState.ListParagraph) en.nextElement();

			paragraphStyle = null;
			runDefaultStyle = null;
			lastEntryRunDefaultStyle = null;

			if (listDefaultParagraphStyle != null)
			{
				// Default style for this paragraph's level. A level with no default leaves both
				// defaults null.
				paragraphStyle = listDefaultParagraphStyle[paragraph.paragraphStyle.level];

				if (paragraphStyle != null)
					runDefaultStyle = paragraphStyle.defaultRunStyle;
			}

            // With autoFit, the run default comes from createDefaultStyle, which returns null in
            // this class and so replaces any list default run style.
            if (autoFit)
                runDefaultStyle = createDefaultStyle();

			if (lastParagraph != null)
				if (!lastParagraph.paragraphStyle.sameAs(paragraph.paragraphStyle))
					isNonEmpty = false;

			ArrayList<TextRunSplitter.TextRun2> textRuns = null;
			for (ListState.ListEntry entry : paragraph.entries)
			{
				// Each entry's length is added only after it is split, so length counts earlier
				// text only. The third argument is true for the body's first entry or once
				// isNonEmpty holds.
				textRuns = TextRunSplitter.splitRuns(entry, textBody, isNonEmpty || length == 0);

				length += entry.text.length();
				
				if (entry.text == "#")
					textBody.h(
						(short) RecordTypes.SlideNumberMCAtom.fcF,
						length - 1);
				
				// Every run of the entry gets the same styling, because isNonEmpty changes only
				// after all of them are done.
				for (int num = 0; num < textRuns.size(); num++)
				{
					applyParagraphRun(destTextShape, slideStyle_fill, slideStyle_text, isNonEmpty, paragraph, paragraphStyle, runDefaultStyle, textRuns.get(num), entry);
				}

				// Remembered so that the paragraph break appended below inherits the last entry's
				// run formatting.
				lastEntryRunDefaultStyle = entry.runStyle;
				isNonEmpty = true;
			}

			// A break run follows every paragraph except the last, and also a last paragraph that
			// produced no runs. For example, paragraphs A, B, C give A\nB\nC, while a trailing
			// empty paragraph still adds a break.
			if (textRuns == null || textRuns.size() == 0 || (paragraph != paragraphs.lastElement()))
			{
				i crun = textBody.v("\n", isNonEmpty);

				// Counts the break so that positions computed from length stay aligned.
				length++;

				if (slideStyle_fill[paragraph.paragraphStyle.level] != null)
					slideStyle_fill[paragraph.paragraphStyle.level].a(crun.bvX());
				if ((slideStyle_text[paragraph.paragraphStyle.level] != null) && !isNonEmpty)
					slideStyle_text[paragraph.paragraphStyle.level].a(crun.bvU());

				if ((paragraphStyle != null) && !isNonEmpty)
				{
					applyBullet(destTextShape, crun, paragraphStyle);
					applyParagraphLevel(crun, paragraphStyle);
				}

				// Run defaults are applied first and the last entry's style after them, so the
				// entry's settings win where both set a value.
				if (runDefaultStyle != null)
					applyRunDefaults(crun, runDefaultStyle, fontInfo, styleName, slide);
				
				if (lastEntryRunDefaultStyle != null)
					applyRunDefaults(crun, lastEntryRunDefaultStyle, fontInfo, styleName, slide);

				// Reached with isNonEmpty false only for a paragraph without entries that opens
				// the body or follows a style change.
				if (!isNonEmpty)
				{
					applyBullet(destTextShape, crun, paragraph.paragraphStyle);
					applyParagraphLevel(crun, paragraph.paragraphStyle);
					applyIndent(crun, paragraph.paragraphStyle, paragraphStyle);
				}

				isNonEmpty = true;
			}
			
			lastParagraph = paragraph;
		}
		
		textBody.bpv();
	    
	    // A value of -1 marks each of these list settings as unset, and unset ones are not passed
	    // to the shape.
	    int textAnchor = list.getTextAnchor();
        if (textAnchor != -1)
            destTextShape.DW(textAnchor);
	    
	    if (list.getAutoGrowHeight() != -1)
            destTextShape.ha(list.getAutoGrowHeight());
        if (list.getAutoGrowWidth() != -1)
            destTextShape.hb(list.getAutoGrowWidth());
    }
	
	/**
	 * Supplies the run default used when autoFit is set. Returning null here means auto-fit shapes
	 * get no run default unless a subclass overrides this.
	 */
	protected RunStyle createDefaultStyle()
    {
        return null;
    }

    /**
     * With a null style, applyRunOverride applies the shape's color and styleName and nothing more
     * happens. Otherwise the font is chosen by script code: 0 latin, 1 han, 2 far-east, 3 complex
     * with fontName as a fallback, and other codes choose none. A found font replaces styleName,
     * which is otherwise kept. The baseline is divided by 10, so 300 becomes 30.
     */
    public static void applyRunStyle(TextRunSplitter.TextRun2 textRun, RunStyle style, ColorValue fontInfo, String styleName, SlideShowState slide)
    {
        String targetFont = null;

		if (!applyRunOverride(textRun.text, style, fontInfo, styleName, slide))
		{
				switch (textRun.scriptCode)
				{
					case 0:
						targetFont = style.latinFont;
						break;
	
					case 1:
						targetFont = style.hanFont;
						break;
						
					case 2:
						targetFont = style.farEastFont;
						break;
	
					case 3:
						targetFont = style.complexFont;
						if (targetFont == null)
							targetFont = style.fontName;
						break;
				}

				if ((targetFont != null) || (styleName == null))
					styleName = targetFont;
	
				if (styleName != null)
				{
					int fontIndex = slide.getSlideShow().bqU().qM(styleName);
					textRun.text.EJ(fontIndex);
				}
				
				if (style.baseline != -1)
					textRun.text.FX(style.baseline / 10);
		}
    }

	/**
	 * Returns true only for a null style, after applying fontInfo and the styleName font. For a
	 * non-null style it passes the set fields (fontSize, bold, italic, underline, strikethrough,
	 * color) to the run and returns false, so callers go on to choose the font and baseline.
	 * fontSize is divided by 100 with truncation, so 2450 gives 24, and a style color takes
	 * priority over fontInfo.
	 */
	private static boolean applyRunOverride(i textRun, RunStyle style, ColorValue fontInfo, String styleName, SlideShowState slide)
	{
		if (style == null)
		{
			if (fontInfo != null)
				textRun.j(fontInfo);
			if (styleName != null)
			{
				int fontIndex = slide.getSlideShow().bqU().qM(styleName);
				textRun.EJ(fontIndex);
			}
		}
		else
		{
			if (style.fontSize != -1)
			{
				textRun.FY(style.fontSize / 100);
			}

			// UNDEFINED leaves the run's current value unchanged. TRUE and FALSE both write it.
			if (style.bold != OptionalBool.UNDEFINED)
				textRun.gt(style.bold == OptionalBool.TRUE);
			if (style.italic != OptionalBool.UNDEFINED)
				textRun.gu(style.italic == OptionalBool.TRUE);
			if (style.underline != OptionalBool.UNDEFINED)
				textRun.gv(style.underline == OptionalBool.TRUE);

			if (style.strikethrough != -1)
				textRun.gw(style.strikethrough != 0);

			if (style.color != null)
				textRun.j(style.color);
			else if (fontInfo != null)
				textRun.j(fontInfo);

			return false;
		}

		return true;
    }

    /**
     * Takes the same null-style path as applyRunStyle. For a non-null style, the style's own
     * fontName overrides the one passed in, which is otherwise kept. The name is then resolved
     * through bqU().qM, and the baseline is divided by 10.
     */
    public static void applyRunDefaults(i textRun, RunStyle entryStyle, ColorValue fontColor, String fontName, SlideShowState slide)
    {
		if (!applyRunOverride(textRun, entryStyle, fontColor, fontName, slide))
		{
			if (entryStyle.fontName != null)
				fontName = entryStyle.fontName;
			else if (fontName == null)
				fontName = null;
			
			if (fontName != null)
			{
				int fontIndex = slide.getSlideShow().bqU().qM(fontName);
				textRun.EJ(fontIndex);
			}

			if (entryStyle.baseline != -1)
				textRun.FX(entryStyle.baseline / 10);
		}
    }
    
    /**
     * A bulletType of -1 leaves the run untouched. Numbered paragraphs (type 1) share one aj
     * record while the scheme matches lastBulletStart and no explicit start is given. For example,
     * two scheme-3 paragraphs in a row share a record, and a third with numberingStart 5 gets a
     * new record starting at 5. Any other type drops the record.
     */
    private void applyBullet(at destTextShape, i crun, ParagraphStyle pStyle)
    {
        if (pStyle.bulletType != -1)
        {
            if (pStyle.bulletType != 1)
                bulletRecord = null;

            switch (pStyle.bulletType)
            {
                case 0:
                    crun.gx(false);
                    break;
                case 1:
                    if (bulletRecord == null ||
                        pStyle.numberingStart != -1 ||
                        pStyle.numberingScheme != lastBulletStart)
                    {
                        bulletRecord = new aj();
                        lastBulletStart = pStyle.numberingScheme;
                        bulletRecord.ah(pStyle.numberingScheme);

                        if (pStyle.numberingStart != -1)
                        {
                            bulletRecord.ai((short)pStyle.numberingStart);
                        }
                    }
                    crun.gx(true);
                    destTextShape.a(crun, bulletRecord);

                    break;
                case 2:
                    crun.gx(true);
					if (pStyle.bulletChar != '\0')
						crun.Z(pStyle.bulletChar);
                    break;
                case 3:
                    crun.gx(true);
                    break;
            }
            if (pStyle.bulletColor != null)
            {
                crun.k(pStyle.bulletColor);
                crun.gA(true);
            }

            // Only negative sizes are used, and they are negated, so -75 is passed as 75.
            if ((pStyle.bulletSize != -1)
                && (pStyle.bulletSize < 0))
            {
                crun.Ga(-pStyle.bulletSize);
                crun.gy(true);
            }

            if (pStyle.bulletFont != null)
            {
                int fontIndex = slide.getSlideShow().bqU().qM(pStyle.bulletFont);
                crun.Gb(fontIndex);
            }
        }
    }

    /**
     * Alignment -1 and lineSpacing 0 count as unset and are skipped. The level is always written.
     */
    public static void applyParagraphLevel(i lastRun, ParagraphStyle pStyle)
    {
		if (pStyle.alignment != -1)
  	        lastRun.tC(pStyle.alignment);
        if (pStyle.lineSpacing != 0)
			lastRun.Gc(pStyle.lineSpacing);
        lastRun.U(pStyle.level, false);
    }

    /**
     * The left margin comes from pStyle, or from the default style when pStyle has none, and
     * textIndent is chosen the same way and added to that margin. For example, marginLeft 500 with
     * textIndent -250 passes 250 to W and 500 to X. With a textIndent but no margin, W gets
     * textIndent alone and X is not called.
     */
    public static void applyIndent(i crun, ParagraphStyle pStyle, ParagraphStyle defaultParagraphStyle)
    {
        boolean applyLeft = false, applyLevel = false;
        int lLeft = 0, lIndent = 0, lLevel = 0;

        if ((pStyle != null) && (pStyle.marginLeft != -1))
        {
            applyLeft = applyLevel = true;
            lIndent = lLevel = lLeft = pStyle.marginLeft;
        }
        else if ((defaultParagraphStyle != null) && (defaultParagraphStyle.marginLeft != -1))
        {
            applyLeft = applyLevel = true;
            lIndent = lLevel = lLeft = defaultParagraphStyle.marginLeft;
        }

        if ((pStyle != null) && (pStyle.textIndent != -1))
        {
            lIndent = pStyle.textIndent + lLevel;
            applyLevel = true;
        }
        else if ((defaultParagraphStyle != null) && (defaultParagraphStyle.textIndent != -1))
        {
            lIndent = defaultParagraphStyle.textIndent + lLevel;
            applyLevel = true;
        }

        if (applyLevel)
			crun.W(lIndent, false);
        if (applyLeft)
            crun.X(lLeft, false);
    }

    /**
     * gradientPositions is read at the same indexes as gradientColors, so it needs at least as
     * many elements. Each position is scaled by 2048/3125, as in toMasterUnits, so 50000 becomes
     * 32768.
     */
    public static void applyGradientStops(d fill, FillInfo fillInfo)
    {
        int count = fillInfo.gradientColors.size();
        ArrayList<d.a> stops = new ArrayList<d.a>();

        for (int num = 0; num < count; num++)
        {
            d.a stop = new d.a();
            stop._color = ((ColorValue)fillInfo.gradientColors.elementAt(num)).getRgb();
			stop.eXl = (((Integer)fillInfo.gradientPositions.elementAt(num)).intValue() << 11) / 3125;
			stops.add(stop);
        }
        fill.F(stops);
    }

	/**
	 * Layers formatting on one run in this order: per-level slide styles, the default style's
	 * bullet and level, the run default, the entry's run style, then the paragraph's own bullet,
	 * level and indent. Later steps override earlier ones. The slide text style and the
	 * paragraph-level steps run only while isNonEmpty is false.
	 */
	private void applyParagraphRun(at destTextShape, g [] slideStyle_fill, g [] slideStyle_text, boolean isNonEmpty, ListState.ListParagraph paragraph, ParagraphStyle paragraphStyle, RunStyle runDefaultStyle, TextRunSplitter.TextRun2 textRun2, ListState.ListEntry entry)
	{
		if (slideStyle_fill[paragraph.paragraphStyle.level] != null)
			slideStyle_fill[paragraph.paragraphStyle.level].a(textRun2.text.bvX());
		if ((slideStyle_text[paragraph.paragraphStyle.level] != null) && !isNonEmpty)
			slideStyle_text[paragraph.paragraphStyle.level].a(textRun2.text.bvU());

		if ((paragraphStyle != null) && !isNonEmpty)
		{
			applyBullet(destTextShape, textRun2.text, paragraphStyle);
			applyParagraphLevel(textRun2.text, paragraphStyle);
		}

		if (runDefaultStyle != null)
			applyRunDefaults(textRun2.text, runDefaultStyle, fontInfo, styleName, slide);
		
		applyRunStyle(textRun2, entry.runStyle, fontInfo, styleName, slide);

		if (!isNonEmpty)
		{
			applyBullet(destTextShape, textRun2.text, paragraph.paragraphStyle);
			applyParagraphLevel(textRun2.text, paragraph.paragraphStyle);
			applyIndent(textRun2.text, paragraph.paragraphStyle, paragraphStyle);
		}
	}

    /**
     * mode is consumed by the constructor and then reset to 0, so a later conversion does not
     * reuse it. Each pad that is set is scaled with toMasterUnits, and text is built here only for
     * placeholders.
     */
    private u createPlaceholder(ag slideShape)
    {
		u placeholder = new u(mode, shapeFactory, slide.isLayout());
        mode = 0;

        if (padLeft != null)
            placeholder.DK(toMasterUnits(padLeft));
        if (padTop != null)
            placeholder.DL(toMasterUnits(padTop));
        if (padBottom != null)
            placeholder.DN(toMasterUnits(padBottom));
        if (padRight != null)
            placeholder.DM(toMasterUnits(padRight));

        if (isPlaceholder)
		{

			applyTextBody(placeholder, slideShape);
		}

		return placeholder;
    }

    /**
     * Looks up a base text shape in the slide shape's bnd result, using the layout type from
     * ax.ES(cropX) and cropY. When both are known, it falls back to fg without cropY. A found
     * shape becomes textShape and supplies the bpO value. When this shape has zero width and
     * height, the base shape's bmw, rotation, boX and boY values are copied.
     */
    private void applyLinkedShapeData(ai shape, ag slideShape)
    {
		ag layoutShape = slideShape.bnd();
		at baseTextShape = null;
		
		int layoutType = ax.ES(cropX);
		
		if ((layoutShape != null) && ((layoutType != -1) || (cropY != -1)))
		{
			baseTextShape = layoutShape.af(0, layoutType, cropY);
	
			if ((baseTextShape == null) && (cropY != -1) && (layoutType != -1))
				baseTextShape = layoutShape.fg(0, layoutType);
		}
		
		if (baseTextShape != null)
		{
			textShape = baseTextShape;
			
			shape.Eg(baseTextShape.bpO());
			
			if ((width == 0) && (height == 0))
			{
        		int angle = w.fw(rotation >> 16);
	
				// Convert into a rect
				RectF screenRect = new RectF(
					originX,
					originY,
					originX + width,
					originY + height
				);
				
				// Fix ROTATED text rotation and coordinates
				if (((angle >= 45) && (angle < 135)) || ((angle >= 225) && (angle < 315)))
				{
					float midx = screenRect.left + (screenRect.width() / 2);
					float midy = screenRect.top + (screenRect.height() / 2);
	
					final Matrix transformMatrix = new Matrix();
					transformMatrix.setRotate(90, midx, midy);
					transformMatrix.mapRect(screenRect);
				}
				
				shape.y(baseTextShape.bmw());
				shape.setRotation(baseTextShape.getRotation());
				shape.fX(baseTextShape.boX());
				shape.fY(baseTextShape.boY());
			}
		}
    }

    /**
     * Scales by 2048/3125 with integer truncation, so 3125 gives 2048 and 1000 gives 655. The
     * shift keeps the product exact only for magnitudes below 1,048,576 (2^20).
     */
    private static int toMasterUnits(int inch)
    {
		return (inch << 11) / 3125;
	}
	
	/**
	 * Uses the same rotated-box handling as convertShape, and sets the child rectangle only when a
	 * child extent is non-zero. Unlike convertShape, it stores the w.fw angle shifted back up by
	 * 16 bits, so 90 is stored as 5898240.
	 */
	public void applyTransform(ag slideShape, z shape)
    {
		shape.j(slideShape);

		// Has a transformation ?
		if ((width != 0) || (height != 0))
		{
			int angle = w.fw(rotation >> 16);

			// Convert into a rect
			RectF screenRect = new RectF(
				originX,
				originY,
				originX + width,
				originY + height
			);
			
			// Fix ROTATED text rotation and coordinates
			if (((angle >= 45) && (angle < 135)) || ((angle >= 225) && (angle < 315)))
			{
				float midx = screenRect.left + (screenRect.width() / 2);
				float midy = screenRect.top + (screenRect.height() / 2);

				final Matrix transformMatrix = new Matrix();
				transformMatrix.setRotate(90, midx, midy);
				transformMatrix.mapRect(screenRect);
			}

			shape.y(screenRect);

			if ((childExtentX != 0) || (childExtentY != 0))
			{
				screenRect = new RectF(
							childOffsetX,
							childOffsetY,
							childOffsetX + childExtentX,
							childOffsetY + childExtentY);
				shape.A(screenRect);
			}

    		shape.setRotation(angle << 16);
		}

		shape.j(slideShape);
		shape.Di(_shapeId);
	}

    /**
     * textShape is cleared first so that a base shape from an earlier conversion is not reused.
     * With a base shape, its bkR data is decoded into the new v, cropX is derived from it when
     * unset, and bpO is copied. Without one, an unset cropX with a known cropY becomes 0x02 on
     * masters and 0x0e elsewhere, and an unset cropY becomes 0.
     */
    private ai createPictureShape(ag slideShape)
    {
    	v pictureShape;
		textShape = null;

		ag layoutShape = slideShape.bnd();
		at baseTextShape = null;
		
		int layoutType = ax.ES(cropX);
		
		if ((layoutShape != null) && ((layoutType != -1) || (cropY != -1)))
		{
			baseTextShape = layoutShape.af(0, layoutType, cropY);
	
			if ((baseTextShape == null) && (cropY != -1) && (layoutType != -1))
				baseTextShape = layoutShape.fg(0, layoutType);
		}
		
		if (baseTextShape != null)
		{
			textShape = baseTextShape;
			
			byte []data = textShape.bog().bkR();
			
			// cropX is assigned on the instance, so applyTextBody later reads the derived value.
			if (cropX == -1)
				cropX = ax.ET(textShape.bqa().brM());
			
			k decoder = new k();
			decoder.a(data, 0, new org.apache.poi.a.a());
			pictureShape = new v(decoder, null);
			pictureShape.DO(cropX);
			
			if (cropY != -1)
				pictureShape.DP(cropY);
				
			pictureShape.Eg(textShape.bpO());
		}
		else
		{
			// No linked shape: pick a default type when only the index is known
			if ((cropX == -1) && (cropY != -1))
			{
				if (slide.isMaster())
					cropX = 0x02;
				else
					cropX = 0x0e;
			}
			
			pictureShape = new v();

			pictureShape.DO(cropX);
			if (cropY != -1)
				pictureShape.DP(cropY);
			else
				pictureShape.DP(0);
		}

		return pictureShape;
    }

	/**
	 * Copies _path into the new shape. Linked layout data is applied only for placeholders.
	 */
	private e createFreeformShape(ag slideShape)
    {
		e freeformShape = new e(shapeFactory, slide.isLayout());
      	freeformShape.a(_path);

    	if (isPlaceholder)
			applyLinkedShapeData(freeformShape, slideShape);

        return freeformShape;
    }
    
	/**
	 * Property 508 is written for every non-null LineInfo and is true only for shadowType 1. The
	 * offsets and color are set only in that case, and a null color leaves the shape's shadow
	 * color as it is.
	 */
	public static void applyShadowProps(ai shape, LineInfo lineInfo)
	{
		if (lineInfo != null)
		{
			shape.e((short)508, lineInfo.shadowType == 1);
			if (lineInfo.shadowType == 1)
			{
				shape.Ed(lineInfo.shadowOffsetX);
				shape.Ee(lineInfo.shadowOffsetY);
				if (lineInfo.shadowColor != null)
					shape.h(lineInfo.shadowColor);
			}
		}
	}

	/**
	 * applyTextBody reads listState without a null check, so a list must be set before a shape
	 * with text is converted. Passing null throws here.
	 */
	public void setTextContext(ListState listState)
	{
		this.listState = listState;
		this.listState.setContext(context);
	}
}
