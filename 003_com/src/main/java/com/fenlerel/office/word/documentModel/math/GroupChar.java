/*
 * Lays out and draws a math construct that puts a stretchy symbol (a single, two-headed or
 * double-line arrow, or a top curly bracket) or a plain rule above or below a base expression.
 * measureContent measures the base, derives the spacing unit and width, has layoutByCharCode and
 * the arrow builders put the symbol's outline in glyphPath, then sets ascent, descent and extents
 * from the position properties. drawContent must run after measureContent: it reads glyphPath,
 * drawPath, glyphOffsetX, the spacing unit and both placement flags that measureContent left. The
 * builders all write into glyphPath and reuse glyphBounds as scratch, and sharedTextRun is static,
 * so every instance shares it.
 */
package com.fenlerel.office.word.documentModel.math;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.fenlerel.office.pdfExport.PdfPath;
import com.fenlerel.office.word.fields.NumberingRenderer;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

import java.util.ArrayList;

/**
 * Keeps a single child: the constructor and setElements both leave _elements as a one-entry list
 * holding baseContainer, which measureContent and drawContent use directly.
 */
public class GroupChar extends MathElement
{
    private static final long serialVersionUID = 8718844048092541652L;

    /**
     * The expression the symbol groups; transient, so Java serialization does not write it, and
     * setElements re-points it at the first entry of _elements.
     */
    protected transient HorizontalMathContainer baseContainer;

    /**
     * Computed values
     */
    protected transient int _spaceBetween;
    /**
     * Set in measureContent from VERTICAL_JUSTIFICATION_TOP, defaulting to true, and read only
     * when a glyph path exists; _spaceBetween above holds the spacing unit from TextRun.getSpacing
     * that scales every glyph, gap and rule.
     */
    protected transient boolean scriptAbove;
    /**
     * Set from POSITION_TOP, defaulting to false; true puts the symbol or rule above the base,
     * false puts it below, in both measureContent and drawContent.
     */
    protected transient boolean lineAbove;

    /**
     * Static and shared by every GroupChar; measureContent sets its size to this element's _size
     * before measuring it and reads its width straight after, using twice that width as a minimum
     * element width.
     */
    public static TextRun sharedTextRun = new TextRun();

    /**
     * Horizontal shift that centres the glyph's bounds within _width; 0 when a bar makes the path
     * span the full width, and nonzero when the glyph is narrower or wider, such as a lone arrow
     * head.
     */
    protected transient float glyphOffsetX;

    /**
     * Glyph outline in local coordinates whose shapes start at y 0; null for a fresh element, and
     * a null value makes measure and draw fall back to a plain rule.
     */
    protected transient PdfPath glyphPath = null;
    /**
     * Destination for the glyph translated by glyphMatrix at draw time, so glyphPath keeps its
     * local coordinates between draws.
     */
    protected transient PdfPath drawPath;

    /**
     * Transient fields lose their initializer values after Java deserialization, which is why
     * measureContent re-creates this matrix and glyphBounds when they are null.
     */
    protected transient android.graphics.Matrix glyphMatrix = new android.graphics.Matrix();
    /**
     * Scratch rectangle shared by all path builders: it is set to add each bar rectangle, then
     * overwritten by computeBounds, so its contents hold only what the last call put there.
     */
    protected transient RectF glyphBounds = new RectF();

    /**
     * A null base is replaced with an empty container, so baseContainer is non-null after
     * construction.
     */
    public GroupChar(HorizontalMathContainer base)
    {
        if (base != null)
        {
            baseContainer = base;
        }
        else
        {
            baseContainer = new HorizontalMathContainer();
        }
        _elements = new ArrayList<MathElement>(1);
        _elements.add(baseContainer);
    }

    /**
     * Builds glyphPath for the character stored under GROUP_CHARACTER, sized from _spaceBetween
     * and stretched to _width, then sets glyphOffsetX to centre its bounds; a missing property
     * reads as 0, which matches no case and leaves glyphPath unchanged.
     */
    private void layoutByCharCode(DrawingCanvas canvas)
    {
        IntProperty chr = ((IntProperty) getProperty(MathProperties.GROUP_CHARACTER));
        int c = 0;
        if (chr != null)
            c = chr.getValue();
        switch (c)
        {

        case '\u2190':
        {
            // LEFT ARROW
            //
            //     XXX/
            //    XXX/
            //   XXXXXX________X
            // X!XXXXXX________! 
            //  \XXXXXX
            //   \XXXXX
            //    \XXXX
            float halfWidth = _spaceBetween * 10;
            // The helper's parameters are ordered (halfHeight, halfWidth), so it receives S = 10 *
            // _spaceBetween as its height and 72/115 * S as its width; both axes then scale design
            // units by S/115, e.g. _spaceBetween 2 gives a head 20 tall and about 12.52 wide.
            float halfHeight = 72.0f / 115.0f * halfWidth;

            buildLeftArrow(canvas, 72.0f, 115.0f, halfWidth, halfHeight);

            glyphPath.computeBounds(glyphBounds, false);
            // With a bar the path runs from 0 to _width, so the offset is 0; a lone 12.52-wide
            // head in a 10-wide element gives 5 - 6.26, about -1.26.
            glyphOffsetX = _width / 2 - glyphBounds.width() / 2;

            break;
        }
        case '\u2192':
        {
            // RIGHT ARROW

            float halfWidth = _spaceBetween * 10;
            float halfHeight = 72.0f / 115.0f * halfWidth;
            // Same argument order and S/115 scale as the left arrow, but the head is placed at the
            // right edge and the bar starts at x 0.
            buildRightArrow(canvas, 72.0f, 115.0f, halfWidth, halfHeight);

            glyphPath.computeBounds(glyphBounds, false);
            glyphOffsetX = _width / 2 - glyphBounds.width() / 2;

            break;
        }

        case '\u2194':
        {
            // LEFT-RIGHT ARROW
            //   XXX/                            \XXX
            //  XXX/                              \XXX
            // XXXXXX_________________________________XXXXXX
            // !XXXXXX_________________________________XXXXXX!
            //  \XXXXXX                            XXXXXX/
            //   \XXXXX                            XXXXX/
            //    \XXXX                            XXXX/
            float halfWidth = _spaceBetween * 10;
            float halfHeight = 72.0f / 115.0f * halfWidth;

            // Passing half of halfHeight as the helper's width makes the x scale S/230 while y
            // stays S/115, so each head is half as wide as those of the single-headed arrows.
            buildLeftRightArrow(canvas, 72.0f, 115.0f, halfWidth, halfHeight / 2);

            glyphPath.computeBounds(glyphBounds, false);
            glyphOffsetX = _width / 2 - glyphBounds.width() / 2;

            break;
        }

        case '\u21D4':
        {
            // DOUBLE-HEADED LEFT RIGHT ARROW
            float halfWidth = 130.0f / 243.0f * (_spaceBetween * 10) / 2;
            // halfWidth above is 130/243 * S / 2 with S = 10 * _spaceBetween, so design x units
            // (0..130) scale by S/486 while y units (0..243) scale by S/243; the heads are drawn
            // at half horizontal scale and halfHeight equals the full glyph height S.
            float halfHeight = _spaceBetween * 10;

            // Left head in the 130 by 243 design grid: a flat tip at x 0 between y units 114 and
            // 129, with openings on its right edge at y 58..88 and 155..185 where the two bars
            // meet it.
            PdfPath leftPath = canvas.createPath();
            leftPath.moveTo((115.0f / 130.0f) * halfWidth, 0);
            leftPath.lineTo(halfWidth, 13.0f / 243.0f * (_spaceBetween * 10));
            leftPath.lineTo((92.0f / 130.0f) * halfWidth, 58.0f / 243.0f * (_spaceBetween * 10));
            leftPath.lineTo(halfWidth, 58.0f / 243.0f * (_spaceBetween * 10));
            leftPath.lineTo(halfWidth, 88.0f / 243.0f * (_spaceBetween * 10));
            leftPath.lineTo((67.0f / 130.0f) * halfWidth, 88.0f / 243.0f * (_spaceBetween * 10));
            leftPath.lineTo((40.0f / 130.0f) * halfWidth, halfHeight / 2);
            leftPath.lineTo((67.0f / 130.0f) * halfWidth, 155.0f / 243.0f * (_spaceBetween * 10));
            leftPath.lineTo(halfWidth, 155.0f / 243.0f * (_spaceBetween * 10));
            leftPath.lineTo(halfWidth, 185.0f / 243.0f * (_spaceBetween * 10));
            leftPath.lineTo((92.0f / 130.0f) * halfWidth, 185.0f / 243.0f * (_spaceBetween * 10));
            leftPath.lineTo(halfWidth, 230.0f / 243.0f * (_spaceBetween * 10));
            leftPath.lineTo((115.0f / 130.0f) * halfWidth, halfHeight);
            leftPath.lineTo(0, 129.0f / 243.0f * (_spaceBetween * 10));
            leftPath.lineTo(0, 114.0f / 243.0f * (_spaceBetween * 10));
            leftPath.close();

            // Mirror image of the left head, each x taken as _width minus the left head's x.
            PdfPath rightPath = canvas.createPath();
            rightPath.moveTo(_width - (115.0f / 130.0f) * halfWidth, 0);
            rightPath.lineTo(_width - halfWidth, 13.0f / 243.0f * (_spaceBetween * 10));
            rightPath.lineTo(_width - (92.0f / 130.0f) * halfWidth, 58.0f / 243.0f * (_spaceBetween * 10));
            rightPath.lineTo(_width - halfWidth, 58.0f / 243.0f * (_spaceBetween * 10));
            rightPath.lineTo(_width - halfWidth, 88.0f / 243.0f * (_spaceBetween * 10));
            rightPath.lineTo(_width - (67.0f / 130.0f) * halfWidth, 88.0f / 243.0f * (_spaceBetween * 10));
            rightPath.lineTo(_width - (40.0f / 130.0f) * halfWidth, halfHeight / 2);
            rightPath.lineTo(_width - (67.0f / 130.0f) * halfWidth, 155.0f / 243.0f * (_spaceBetween * 10));
            rightPath.lineTo(_width - halfWidth, 155.0f / 243.0f * (_spaceBetween * 10));
            rightPath.lineTo(_width - halfWidth, 185.0f / 243.0f * (_spaceBetween * 10));
            rightPath.lineTo(_width - (92.0f / 130.0f) * halfWidth, 185.0f / 243.0f * (_spaceBetween * 10));
            rightPath.lineTo(_width - halfWidth, 230.0f / 243.0f * (_spaceBetween * 10));
            rightPath.lineTo(_width - (115.0f / 130.0f) * halfWidth, halfHeight);
            rightPath.lineTo(_width + 0, 129.0f / 243.0f * (_spaceBetween * 10));
            rightPath.lineTo(_width + 0, 114.0f / 243.0f * (_spaceBetween * 10));
            rightPath.close();

            glyphPath = canvas.createPath();
            // Bars are added only when the element is wider than one head; each is split at _width
            // / 2, left halves wound clockwise and right halves counter-clockwise, running from x
            // unit 66 on the left to _width minus 68 units on the right.
            if (_width > halfWidth)
            {
                glyphBounds.set((66.0f / 130.0f) * halfWidth, 58.0f / 243.0f * (_spaceBetween * 10), _width / 2,
                        88.0f / 243.0f * (_spaceBetween * 10));
                glyphPath.addRect(glyphBounds, Path.Direction.CW);

                glyphBounds.set((66.0f / 130.0f) * halfWidth, 155.0f / 243.0f * (_spaceBetween * 10), _width / 2,
                        185.0f / 243.0f * (_spaceBetween * 10));
                glyphPath.addRect(glyphBounds, Path.Direction.CW);

                glyphBounds.set(_width / 2, 58.0f / 243.0f * (_spaceBetween * 10), _width - (68.0f / 130.0f) * halfWidth,
                        88.0f / 243.0f * (_spaceBetween * 10));
                glyphPath.addRect(glyphBounds, Path.Direction.CCW);

                glyphBounds.set(_width / 2, 155.0f / 243.0f * (_spaceBetween * 10), _width - (68.0f / 130.0f) * halfWidth,
                        185.0f / 243.0f * (_spaceBetween * 10));
                glyphPath.addRect(glyphBounds, Path.Direction.CCW);
            }

            // Heads are appended after the bars into the same path, so one fill draws the whole
            // arrow.
            glyphPath.appendPath(leftPath);
            glyphPath.appendPath(rightPath);

            glyphPath.computeBounds(glyphBounds, false);
            glyphOffsetX = _width / 2 - glyphBounds.width() / 2;

            break;
        }

        case '\u21D0':
        {
            // LEFT ARROW DOUBLE L
            //
            //     XXX/                                               XXX/
            //    XXX/__________________________________________________/
            //   XXXXXX/______________________________________________/XXXXXX
            //  XXXXXX                                               XXXXXX
            // XXXXXX/______________________________________________/XXXXXX
            // !XXXXXX__________________________________________________!
            //  \XXXXXX_________________________________________________/
            //   \XXXXX                                               XXXXX/
            //    \XXXX/_____________________________________________/XXXX/
            //     \XXX/                                              \XXX/
            //      \X/                                                \X/

            float halfWidth = 130.0f / 243.0f * (_spaceBetween * 10);
            // halfWidth is 130/243 * S, so both axes scale design units by S/243 and the head
            // keeps its design proportions; _spaceBetween 2 gives a head about 10.7 wide and 20
            // tall.
            float halfHeight = _spaceBetween * 10;

            // Same outline as the left head of the double-headed arrow, here at full x scale.
            PdfPath path = canvas.createPath();
            path.moveTo((115.0f / 130.0f) * halfWidth, 0);
            path.lineTo(halfWidth, 13.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo((92.0f / 130.0f) * halfWidth, 58.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo(halfWidth, 58.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo(halfWidth, 88.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo((67.0f / 130.0f) * halfWidth, 88.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo((40.0f / 130.0f) * halfWidth, halfHeight / 2);
            path.lineTo((67.0f / 130.0f) * halfWidth, 155.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo(halfWidth, 155.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo(halfWidth, 185.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo((92.0f / 130.0f) * halfWidth, 185.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo(halfWidth, 230.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo((115.0f / 130.0f) * halfWidth, halfHeight);
            path.lineTo(0, 129.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo(0, 114.0f / 243.0f * (_spaceBetween * 10));
            path.close();

            glyphPath = canvas.createPath();

            // Bars run from x unit 66, next to the head's notch at 67, to the element's right
            // edge.
            if (_width > halfWidth)
            {
                glyphBounds.set((66.0f / 130.0f) * halfWidth, 58.0f / 243.0f * (_spaceBetween * 10), _width,
                        88.0f / 243.0f * (_spaceBetween * 10));
                glyphPath.addRect(glyphBounds, Path.Direction.CW);

                glyphBounds.set((66.0f / 130.0f) * halfWidth, 155.0f / 243.0f * (_spaceBetween * 10), _width,
                        185.0f / 243.0f * (_spaceBetween * 10));
                glyphPath.addRect(glyphBounds, Path.Direction.CW);
            }

            glyphPath.appendPath(path);

            glyphPath.computeBounds(glyphBounds, false);
            glyphOffsetX = _width / 2 - glyphBounds.width() / 2;

            break;
        }

        case '\u21D2':
        {
            // RIGHT ARROW Double L
            //
            //                      XXX/              XXX/
            //         _______________/__________________/                            
            //  \XXXXXX/_______________/__________________/XXXXXX
            //  XXXXXX                                   XXXXXX                         
            //  \XXXXXX/_______________/__________________/XXXXXX
            //   !_______________________________________________!
            //    \XXXXX_______________/__________________/XXXXX/
            //     \XXXX                                   XXXX/
            //      \XXX/______________/_________________/XXX/
            //       \XXX/             /                 \XXX/
            //        \X/             /                   \X/
            //         \             /

            float halfWidth = 130.0f / 243.0f * (_spaceBetween * 10);
            float halfHeight = _spaceBetween * 10;

            // Right-pointing head with each x measured back from _width, so its tip sits on the
            // right edge.
            PdfPath path = canvas.createPath();
            path.moveTo(_width - (115.0f / 130.0f) * halfWidth, 0);
            path.lineTo(_width - halfWidth, 13.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo(_width - (92.0f / 130.0f) * halfWidth, 58.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo(_width - halfWidth, 58.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo(_width - halfWidth, 88.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo(_width - (67.0f / 130.0f) * halfWidth, 88.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo(_width - (40.0f / 130.0f) * halfWidth, halfHeight / 2);
            path.lineTo(_width - (67.0f / 130.0f) * halfWidth, 155.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo(_width - halfWidth, 155.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo(_width - halfWidth, 185.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo(_width - (92.0f / 130.0f) * halfWidth, 185.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo(_width - halfWidth, 230.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo(_width - (115.0f / 130.0f) * halfWidth, halfHeight);
            path.lineTo(_width + 0, 129.0f / 243.0f * (_spaceBetween * 10));
            path.lineTo(_width + 0, 114.0f / 243.0f * (_spaceBetween * 10));
            path.close();

            glyphPath = canvas.createPath();
            // Bars start at x 0 and stop 68 design units short of the right edge, wound
            // counter-clockwise like the right half of the double-headed arrow.
            if (_width > halfWidth)
            {
                glyphBounds.set(0, 58.0f / 243.0f * (_spaceBetween * 10), _width - (68.0f / 130.0f) * halfWidth,
                        88.0f / 243.0f * (_spaceBetween * 10));
                glyphPath.addRect(glyphBounds, Path.Direction.CCW);

                glyphBounds.set(0, 155.0f / 243.0f * (_spaceBetween * 10), _width - (68.0f / 130.0f) * halfWidth,
                        185.0f / 243.0f * (_spaceBetween * 10));
                glyphPath.addRect(glyphBounds, Path.Direction.CCW);
            }

            glyphPath.appendPath(path);

            glyphPath.computeBounds(glyphBounds, false);
            glyphOffsetX = _width / 2 - glyphBounds.width() / 2;

            break;
        }

        case '\u23de':
        {
            // TOP CURLY BRACKET - built from a left, a middle and a right piece
            float height = _spaceBetween * 3;
            // Bracket height is 3 * _spaceBetween, and its natural width keeps the 710 by 152
            // design ratio, capped at _width; _spaceBetween 2 gives height 6 and natural width
            // about 28.03.
            float bracketWidth = Math.min(710.0f / 152.0f * height, _width);

            // Left end: a curved band from bar level (y units 46..82) at x unit 281, curving out
            // to the hook that reaches the bottom edge near x 0.
            PdfPath leftPath = canvas.createPath();
            leftPath.moveTo(281.0f / 710.0f * bracketWidth, 46.0f / 152.0f * height);
            leftPath.cubicTo(137.0f / 710.0f * bracketWidth, 50.0f / 152.0f * height, 57.0f / 710.0f * bracketWidth,
                    61.0f / 152.0f * height, 0, 145.0f / 152.0f * height);
            leftPath.lineTo(15.0f / 710.0f * bracketWidth, height);
            leftPath.cubicTo(63.0f / 710.0f * bracketWidth, 93.0f / 152.0f * height, 153.0f / 710.0f * bracketWidth,
                    82.0f / 152.0f * height, 281.0f / 710.0f * bracketWidth, 82.0f / 152.0f * height);
            leftPath.close();

            // Middle and right pieces are built with their left edge moved to x 0 by subtracting
            // their design start (281 and 428 units), so they can be appended at any offset later.
            float middleX = 281.0f / 710.0f * bracketWidth;
            // Middle piece holds the upward point, which reaches y 0 between x units 347 and 366.
            PdfPath middlePath = canvas.createPath();
            middlePath.moveTo(281.0f / 710.0f * bracketWidth - middleX, 46.0f / 152.0f * height);
            middlePath.cubicTo(316.0f / 710.0f * bracketWidth - middleX, 46.0f / 152.0f * height,
                    345.0f / 710.0f * bracketWidth - middleX, 49.0f / 152.0f * height,
                    347.0f / 710.0f * bracketWidth - middleX, 0);
            middlePath.lineTo(366.0f / 710.0f * bracketWidth - middleX, 0);
            middlePath.cubicTo(370.0f / 710.0f * bracketWidth - middleX, 43.0f / 152.0f * height,
                    381.0f / 710.0f * bracketWidth - middleX, 46.0f / 152.0f * height,
                    428.0f / 710.0f * bracketWidth - middleX, 46.0f / 152.0f * height);
            middlePath.lineTo(428.0f / 710.0f * bracketWidth - middleX, 82.0f / 152.0f * height);
            middlePath.cubicTo(381.0f / 710.0f * bracketWidth - middleX, 82.0f / 152.0f * height,
                    377.0f / 710.0f * bracketWidth - middleX, 71.0f / 152.0f * height,
                    359.0f / 710.0f * bracketWidth - middleX, 46.0f / 152.0f * height);
            middlePath.lineTo(355.0f / 710.0f * bracketWidth - middleX, 46.0f / 152.0f * height);
            middlePath.cubicTo(331.0f / 710.0f * bracketWidth - middleX, 80.0f / 152.0f * height,
                    321.0f / 710.0f * bracketWidth - middleX, 82.0f / 152.0f * height,
                    281.0f / 710.0f * bracketWidth - middleX, 82.0f / 152.0f * height);
            middlePath.close();

            float rightX = 428.0f / 710.0f * bracketWidth;
            // Right end mirrors the left, hooking down to the bottom edge at the bracket's right
            // side.
            PdfPath rightPath = canvas.createPath();
            rightPath.moveTo(428.0f / 710.0f * bracketWidth - rightX, 46.0f / 152.0f * height);
            rightPath.cubicTo(521.0f / 710.0f * bracketWidth - rightX, 48.0f / 152.0f * height,
                    654.0f / 710.0f * bracketWidth - rightX, 48.0f / 152.0f * height,
                    bracketWidth - rightX, 145.0f / 152.0f * height);
            rightPath.lineTo(695.0f / 710.0f * bracketWidth - rightX, height);
            rightPath.cubicTo(643.0f / 710.0f * bracketWidth - rightX, 81.0f / 152.0f * height,
                    504.0f / 710.0f * bracketWidth - rightX, 82.0f / 152.0f * height,
                    428.0f / 710.0f * bracketWidth - rightX, 82.0f / 152.0f * height);
            rightPath.close();

            // Piece widths are read back through the shared glyphBounds; by their design
            // coordinates the pieces span 281, 147 and 282 units, which add up to bracketWidth.
            leftPath.computeBounds(glyphBounds, false);
            float leftWidth = glyphBounds.width();
            middlePath.computeBounds(glyphBounds, false);
            float middleWidth = glyphBounds.width();
            rightPath.computeBounds(glyphBounds, false);
            float rightWidth = glyphBounds.width();

            // free space on each side of the middle piece
            float gap = (_width - leftWidth - middleWidth - rightWidth) / 2.0f;

            glyphPath = canvas.createPath();
            // gap is half of what remains after the three pieces: _width 40 with pieces of about
            // 11.09, 5.80 and 11.13 gives gap about 5.99, and when bracketWidth was capped to
            // _width the pieces fill it and gap is about 0.
            if (gap >= 0)
            {
                // Stretch the bracket with straight bars between the pieces
                glyphPath.appendPath(leftPath);
                // The middle piece goes to its design start plus one gap and the right piece two
                // gaps past its design start, opening a gap-wide slot on each side of the middle.
                glyphPath.appendPathOffset(middlePath, middleX + gap, 0);
                glyphPath.appendPathOffset(rightPath, 2.0f * gap + rightX, 0);

                // Straight bars at band height (y units 46..82) fill the two slots, so the
                // stretched bracket has no breaks.
                glyphBounds.set(middleX, 46.0f / 152.0f * height, middleX + gap, 82.0f / 152.0f * height);
                glyphPath.addRect(glyphBounds, Path.Direction.CW);

                glyphBounds.set(leftWidth + gap + middleWidth, 46.0f / 152.0f * height,
                        leftWidth + gap + middleWidth + gap, 82.0f / 152.0f * height);
                glyphPath.addRect(glyphBounds, Path.Direction.CW);
            }
            else
            {
                // Reached when the pieces' widths exceed _width; they are then placed at their
                // design positions with no bars.
                glyphPath.appendPath(leftPath);
                glyphPath.appendPathOffset(middlePath, middleX, 0);
                glyphPath.appendPathOffset(rightPath, rightX, 0);
            }

            glyphPath.computeBounds(glyphBounds, false);
            glyphOffsetX = _width / 2 - glyphBounds.width() / 2;

            break;
        }
        }
    }

    /**
     * Builds a right-pointing arrow into glyphPath: the head in a baseSizeW by baseSizeH design
     * grid, shifted by dx so its right edge meets _width, plus a bar from x 0 when the element is
     * wider than the head. The head spans halfWidth across and halfHeight down, whatever names the
     * caller's own values carry.
     */
    private void buildRightArrow(DrawingCanvas canvas, float baseSizeW, float baseSizeH, float halfHeight, float halfWidth)
    {
        float dx = _width - halfWidth;
        PdfPath path = canvas.createPath();
        path.moveTo((37.0f / baseSizeW) * halfWidth + dx, 47.0f / baseSizeH * halfHeight);
        path.lineTo(0 + dx, 14.0f / baseSizeH * halfHeight);
        path.lineTo((13.0f / baseSizeW) * halfWidth + dx, 0);
        path.lineTo(halfWidth + dx, 52.0f / baseSizeH * halfHeight);
        path.lineTo(halfWidth + dx, 64.0f / baseSizeH * halfHeight);
        path.lineTo((12.0f / baseSizeW) * halfWidth + dx, halfHeight);
        path.lineTo(0 + dx, 102.0f / baseSizeH * halfHeight);
        path.lineTo((37.0f / baseSizeW) * halfWidth + dx, 69.0f / baseSizeH * halfHeight);
        path.close();

        glyphPath = canvas.createPath();
        if (_width > halfWidth)
        {
            // The +1 moves the bar's right end one canvas unit past _width minus 37 design units,
            // toward the head.
            glyphBounds.set(0, 47.0f / baseSizeH * halfHeight, _width - (37.0f / baseSizeW) * halfWidth + 1,
                    69.0f / baseSizeH * halfHeight);
            glyphPath.addRect(glyphBounds, Path.Direction.CW);
        }
        glyphPath.appendPath(path);
    }

    /**
     * Hands the span properties stored under CONTROL_PROPERTIES to
     * NumberingRenderer.applySpanProperties with the canvas; when the property is absent or its
     * span properties are null or empty, this method leaves the canvas as it was.
     */
    private void applyContainerProperties(DocumentModel document, DrawingCanvas canvas)
    {
        ContainerProperty containerProperty = (ContainerProperty)getProperty(MathProperties.CONTROL_PROPERTIES);
        if(containerProperty != null)
        {
            SpanProperties spanProperties = (SpanProperties) containerProperty.getProperties();
            if((spanProperties != null) && !spanProperties.isEmpty())
            {
                NumberingRenderer.applySpanProperties(document, canvas, spanProperties);
            }
        }

        return;
    }

    /**
     * Builds a left-pointing arrow into glyphPath with its tip at x 0 and, when _width exceeds the
     * head's width, a bar from the head's notch at 35 design units to the right edge; scaling
     * follows the same rule as buildRightArrow.
     */
    private void buildLeftArrow(DrawingCanvas canvas, float baseSizeW, float baseSizeH, float halfHeight, float halfWidth)
    {
        PdfPath path;
        path = canvas.createPath();

        path.moveTo((35.0f / baseSizeW) * halfWidth, 47.0f / baseSizeH * halfHeight);
        path.lineTo(halfWidth, 14.0f / baseSizeH * halfHeight);
        path.lineTo((59.0f / baseSizeW) * halfWidth, 0);
        path.lineTo(0, 52.0f / baseSizeH * halfHeight);
        path.lineTo(0, 64.0f / baseSizeH * halfHeight);
        path.lineTo((60.0f / baseSizeW) * halfWidth, halfHeight);
        path.lineTo(halfWidth, 102.0f / baseSizeH * halfHeight);
        path.lineTo((35.0f / baseSizeW) * halfWidth, 69.0f / baseSizeH * halfHeight);
        path.close();

        // glyphPath is replaced here, so any glyph from an earlier layout is discarded.
        glyphPath = canvas.createPath();
        if (_width > halfWidth)
        {
            glyphBounds.set((35.0f / baseSizeW) * halfWidth, 47.0f / baseSizeH * halfHeight, _width, (69.0f / baseSizeH)
                    * halfHeight);
            glyphPath.addRect(glyphBounds, Path.Direction.CW);
        }
        glyphPath.appendPath(path);
    }

    /**
     * Measures the base, sets the spacing unit, _width and glyph, then derives ascent, descent and
     * the top and bottom extents for the chosen placement; drawContent relies on every value left
     * here.
     */
    @Override
    protected void measureContent(DocumentModel document, DrawingCanvas canvas)
    {

        bottomExtent = 0;
        topExtent = 0;
        ascent = 0;
        descent = 0;
        _width = 0;

        if (glyphMatrix == null)
        {
            glyphMatrix = new android.graphics.Matrix();
        }

        if (glyphBounds == null)
        {
            glyphBounds = new RectF();
        }

        // A new drawPath on each measure; drawContent writes the translated glyph into it.
        drawPath = canvas.createPath();

        // A non-empty base is measured before the control properties are applied to the canvas and
        // an empty one after, so only an empty base is measured with those properties in effect.
        if (!baseContainer.isEmpty())
        {
            baseContainer.measure(document, canvas);
        }

        applyContainerProperties(document, canvas);

        if (baseContainer.isEmpty())
        {
            baseContainer.measure(document, canvas);
        }

        // The current font size, read after any change the control properties made, is rescaled
        // for this element's _size before the spacing unit and the reference run are measured, so
        // both follow the element's size.
        float initialFontSize = canvas.getTextPaintStore().getTextSize();
        canvas.getTextPaintStore().setTextSize(TextRun.scaleFontSize(_size, initialFontSize));

        _spaceBetween = TextRun.getSpacing(canvas);
        sharedTextRun.setSize(_size);
        sharedTextRun.measure(document, canvas);

        // Element width is the larger of the base width and twice the reference run's width; a
        // base 15 wide and a run 9 wide give _width 18.
        _width = Math.max(baseContainer.getWidth(), sharedTextRun.getWidth() * 2);

        // Runs after _width is final because every glyph builder stretches to it.
        layoutByCharCode(canvas);

        /*
         * m:pos parsing
         */
        lineAbove = false;
        BooleanProperty lineAboveBp = (BooleanProperty) getProperty(MathProperties.POSITION_TOP);
        if (lineAboveBp != null)
        {
            lineAbove = lineAboveBp.getValue();
        }

        // No glyph: reserve room for a rule one spacing unit thick with one unit of clearance
        // above or below the base; with _spaceBetween 2 and a base bottom extent of 5, a rule
        // below gives bottomExtent 2 + 5 + 2 = 9 and descent 11.
        if (glyphPath == null)
        {
            int lineOffset = _spaceBetween;
            if (lineAbove)
            {
                topExtent = lineOffset + baseContainer.getTopExtent() + _spaceBetween;
                ascent = topExtent + _spaceBetween;
                descent = baseContainer.getDescent();
                bottomExtent = baseContainer.getBottomExtent();
            }
            else
            {
                ascent = baseContainer.getAscent();
                topExtent = baseContainer.getTopExtent();
                bottomExtent = lineOffset + baseContainer.getBottomExtent() + _spaceBetween;
                descent = bottomExtent + _spaceBetween;
            }
        }
        else
        {
            /*
             * m:vertJc
             */
            scriptAbove = true;
            BooleanProperty scriptAboveBp = (BooleanProperty) getProperty(MathProperties.VERTICAL_JUSTIFICATION_TOP);
            if (scriptAboveBp != null)
            {
                scriptAbove = scriptAboveBp.getValue();
            }

            glyphPath.computeBounds(glyphBounds, false);
            // Truncated to whole units for the extents, so a glyph 20.7 high reserves 20.
            int scriptHeight = (int) glyphBounds.height();

            if (scriptAbove)
            {
                // Symbol above the base: the glyph lies entirely above the baseline and the base
                // hangs below it, one spacing unit down, so bottomExtent covers the whole base
                // height plus that unit.
                if (lineAbove)
                {
                    topExtent = scriptHeight;
                    ascent = topExtent + _spaceBetween;
                    bottomExtent = _spaceBetween + baseContainer.getTopExtent() + baseContainer.getBottomExtent();
                    descent = bottomExtent + _spaceBetween;
                }
                else
                {
                    // Symbol below the base: the base keeps its own upper metrics, and the glyph
                    // plus one spacing unit are added beneath it.
                    ascent = baseContainer.getAscent();
                    topExtent = baseContainer.getTopExtent();
                    bottomExtent = scriptHeight + baseContainer.getBottomExtent() + _spaceBetween;
                    descent = bottomExtent + _spaceBetween;
                }
            }
            else
            {
                /*
                 * Ignores lineAbove 
                 * Vertical Alignment base to bottom
                 */
                topExtent = scriptHeight + baseContainer.getTopExtent() + baseContainer.getBottomExtent() + _spaceBetween;
                // Bottom alignment stacks the glyph, a spacing unit and the whole base above the
                // baseline, so bottomExtent is 0 and descent is one spacing unit.
                ascent = topExtent + _spaceBetween;
                bottomExtent = 0;
                descent = bottomExtent + _spaceBetween;
            }
        }
    }

    /**
     * Must follow measureContent, which leaves glyphPath, drawPath, glyphOffsetX, the spacing unit
     * and both flags; each branch centres the base horizontally within _width.
     */
    @Override
    protected void drawContent(DocumentModel document, DrawingCanvas canvas, float x, float y)
    {

        // No glyph: the base is drawn on the baseline and a stroked rule spans the full width,
        // centred in the one-unit band measureContent reserved.
        if (glyphPath == null)
        {

            canvas.paint.setStrokeWidth(_spaceBetween);
            canvas.paint.setColor(canvas.getTextPaintStore().getTextColor());
            canvas.paint.setStyle(Paint.Style.STROKE);

            /*
             * Draw base content
             */
            baseContainer.draw(document, canvas, x + (_width - baseContainer.getWidth()) / 2, y);

            if (lineAbove)
            {
                // _spaceBetween / 2 is integer division, so with a unit of 3 the rule's centre
                // lies 3 + 1 = 4 past the base's extent, not 4.5.
                canvas.drawSegment(x, y - baseContainer.getTopExtent() - _spaceBetween - _spaceBetween / 2, x + _width,
                        y - baseContainer.getTopExtent() - _spaceBetween - _spaceBetween / 2, canvas.paint);
            }
            else
            {
                canvas.drawSegment(x, y + baseContainer.getBottomExtent() + _spaceBetween + _spaceBetween / 2, x + _width,
                        y + baseContainer.getBottomExtent() + _spaceBetween + _spaceBetween / 2, canvas.paint);
            }

            return;
        }
        else
        {
            glyphPath.computeBounds(glyphBounds, false);
            glyphMatrix.reset();

            if (scriptAbove)
            {
                if (lineAbove)
                {
                    /*
                     * Draw the base aligned to top
                     */
                    baseContainer.draw(document, canvas, x + (_width - baseContainer.getWidth()) / 2, y + _spaceBetween
                            + baseContainer.getTopExtent());

                    // The glyph's bottom edge lands on the baseline, and the base below starts one
                    // spacing unit lower.
                    glyphMatrix.setTranslate(x + glyphOffsetX, y - glyphBounds.height());
                }
                else
                {
                    /*
                     * Aligned to top
                     */

                    /*
                     * Draw the base
                     */
                    baseContainer.draw(document, canvas, x + (_width - baseContainer.getWidth()) / 2, y);

                    // The glyph starts one spacing unit below the base's bottom extent.
                    glyphMatrix.setTranslate(x + glyphOffsetX, y + baseContainer.getBottomExtent() + _spaceBetween);
                }
            }
            else
            {
                /*
                 * Aligned to bottom
                 */
                if (lineAbove)
                {
                    /*
                     * Draw the base aligned to top
                     */
                    baseContainer.draw(document, canvas, x + (_width - baseContainer.getWidth()) / 2, y
                            - baseContainer.getBottomExtent());
                    // The base is lifted so its bottom extent rests on the baseline, and the glyph
                    // sits one spacing unit above the base's top extent.
                    glyphMatrix.setTranslate(x + glyphOffsetX, y - baseContainer.getBottomExtent()
                            - baseContainer.getTopExtent() - _spaceBetween - glyphBounds.height());

                }
                else
                {
                    // The glyph's bottom lies on the baseline, and the base is stacked above it
                    // with one spacing unit between them.
                    baseContainer.draw(document, canvas, x + (_width - baseContainer.getWidth()) / 2, y - glyphBounds.height()
                            - _spaceBetween - baseContainer.getBottomExtent());
                    glyphMatrix.setTranslate(x + glyphOffsetX, y - glyphBounds.height());
                }
            }

            // Paint settings go on the shared canvas paint; the glyph is a closed outline, so it
            // is filled, with anti-aliasing, rather than stroked.
            canvas.paint.setStrokeWidth(_spaceBetween);
            canvas.paint.setColor(canvas.getTextPaintStore().getTextColor());
            canvas.paint.setAntiAlias(true);

            canvas.paint.setStyle(Paint.Style.FILL);

            // glyphPath stays in local coordinates; only the translated copy in drawPath is drawn.
            glyphPath.transformInto(glyphMatrix, drawPath);

            canvas.drawPath(drawPath, canvas.paint);
        }
    }

    /**
     * Size changes are forwarded so the base follows this element's own size step.
     */
    @Override
    public void increaseSize()
    {
        super.increaseSize();
        baseContainer.increaseSize();
    }

    @Override
    public void decreaseSize()
    {
        super.decreaseSize();
        baseContainer.decreaseSize();
    }

    /**
     * Builds a two-headed arrow into glyphPath: a left head as in buildLeftArrow, a right head
     * shifted by dx so it ends at _width, and a bar between them when _width exceeds one head's
     * width.
     */
    public void buildLeftRightArrow(DrawingCanvas canvas, float baseSizeW, float baseSizeH, float halfHeight, float halfWidth)
    {
        float dx = _width - halfWidth;
        PdfPath path = canvas.createPath();
        path.moveTo((35.0f / baseSizeW) * halfWidth, 47.0f / baseSizeH * halfHeight);

        path.lineTo(halfWidth, 14.0f / baseSizeH * halfHeight);
        path.lineTo((59.0f / baseSizeW) * halfWidth, 0);
        path.lineTo(0, 52.0f / baseSizeH * halfHeight);
        path.lineTo(0, 64.0f / baseSizeH * halfHeight);
        path.lineTo((60.0f / baseSizeW) * halfWidth, halfHeight);
        path.lineTo(halfWidth, 102.0f / baseSizeH * halfHeight);
        path.lineTo((35.0f / baseSizeW) * halfWidth, 69.0f / baseSizeH * halfHeight);
        path.close();

        PdfPath path2 = canvas.createPath();
        path2.moveTo((37.0f / baseSizeW) * halfWidth + dx, 47.0f / baseSizeH * halfHeight);
        path2.lineTo(0 + dx, 14.0f / baseSizeH * halfHeight);
        path2.lineTo((13.0f / baseSizeW) * halfWidth + dx, 0);
        path2.lineTo(halfWidth + dx, 52.0f / baseSizeH * halfHeight);
        path2.lineTo(halfWidth + dx, 64.0f / baseSizeH * halfHeight);
        path2.lineTo((12.0f / baseSizeW) * halfWidth + dx, halfHeight);
        path2.lineTo(0 + dx, 102.0f / baseSizeH * halfHeight);
        path2.lineTo((37.0f / baseSizeW) * halfWidth + dx, 69.0f / baseSizeH * halfHeight);
        path2.close();

        glyphPath = canvas.createPath();
        if (_width > halfWidth)
        {
            glyphBounds.set((35.0f / baseSizeW) * halfWidth, 47.0f / baseSizeH * halfHeight, _width
                    - (37.0f / baseSizeW) * halfWidth + 1, 69.0f / baseSizeH * halfHeight);
            glyphPath.addRect(glyphBounds, Path.Direction.CW);
        }

        glyphPath.appendPath(path);
        glyphPath.appendPath(path2);
    }

    /**
     * Replaces the child list and re-points baseContainer at its single entry; the asserts run
     * only with assertions enabled, and otherwise a wrong type fails at the cast and an empty list
     * at get(0).
     */
    @Override
    public void setElements(ArrayList<MathElement> elements)
    {
        _elements = elements;

        assert _elements.size() == 1;
        assert _elements.get(0) instanceof HorizontalMathContainer;

        baseContainer = (HorizontalMathContainer) _elements.get(0);
    }

}
