/*
 * Draws styled text onto a DrawingCanvas using the style held in the canvas's text paint store.
 * drawTextRange may swap in the style's symbol mapper and shifts the baseline for the script
 * position. It then takes either the caps path or the plain path. Both paths end in drawRuns,
 * which splits text that has per-character advances into placed glyph runs and zero-advance
 * clusters, sometimes several times over for outline, shadow or emboss. Glyphs use the style's
 * paint, and decoration lines use a paint owned by this painter. The char and position buffers are
 * shared across calls, so calls must not overlap.
 */
package com.fenlerel.office.word.view.canvas;

import android.graphics.Paint;

import com.fenlerel.office.util.MutableBoolean;
import com.fenlerel.office.util.TextUtils2;

import java.lang.ref.WeakReference;

public class TextPainter {

    float[] positionBuffer = new float[256];
    char[] charBuffer = new char[256];

    private StyledTextMeasurer textStyle;
    private HostedTextPaint paint;
    /**
     * The canvas is held weakly, so the painter does not keep it alive; its owner must hold it for
     * as long as this painter draws.
     */
    private WeakReference<DrawingCanvas> canvasRef;

    public TextPainter(DrawingCanvas canvas) {
        canvasRef = new WeakReference<DrawingCanvas>(canvas);
        textStyle = canvas.getTextPaintStore();
        assert(null != textStyle);
        paint = new HostedTextPaint(canvas);
    }

    /**
     * Writes one (x, baseline) pair per glyph of glyphs[offset, offset+length) and returns x after
     * the last advance. A surrogate pair shares one pair, and only its high half's advance is
     * added. Advances are read at positionOffset+offset+i because positions is indexed by the full
     * text while glyphs starts at the run. Example: originX 10, baseline 20 and advances 5 and 6
     * give 10,20,15,20 and return 21.
     */
    private float fillPositions(char[] glyphs, float originX, float baseline, int offset, int length, float[] positions, int positionOffset, float[] output) {
        float position = originX;
        int outputLength = 0;
        for (int i = 0; i < length; i++) {
            output[outputLength++] = position;
            output[outputLength++] = baseline;
            position += positions[positionOffset + offset + i];
            if (Character.isHighSurrogate(glyphs[offset + i]))
                i++;
        }
        return position;
    }

    /**
     * A null advances array draws the range in one call. Otherwise, characters with an advance of
     * at least 0.000001 are drawn as glyphs at explicit points. A character followed by near-zero
     * advances is drawn together with those characters as one chunk. Example: advances 5, 0, 6
     * draw chars 0..2 as a chunk at x, move x by 5, then draw char 2 as a glyph at x+5. glyphs
     * starts at index 0 and glyphPositions at start, hence start+i.
     */
    private void drawRuns(CharSequence text, int start, int end, float originX, float baseline, float[] glyphPositions, HostedTextPaint paint) {
        if (null == glyphPositions)
            getCanvas().drawTextRange(text, start, end, originX, baseline, paint);
        else {
            int textLength = end - start;
            char[] glyphs = ensureCharBuffer(textLength);
            TextUtils2.getChars(text, glyphs, 0, start, textLength);

            float x = originX;
            int runStart = 0;
            for (int i = 0; i < textLength; ) {
                while ((i < textLength) && (glyphPositions[start + i] >= 0.000001f)) {
                    if (Character.isHighSurrogate(glyphs[i]))
                        i++;
                    i++;
                }
                // Steps back one character, or two for a surrogate pair, so the base that the
                // zero-advance characters follow goes into the chunk and not into the glyph run.
                if (i < textLength) {
                    if (i > 0)
                        i--;
                    if ((i > 0) && Character.isLowSurrogate(glyphs[i]))
                        i--;
                }

                if (i > runStart) {
                    int glyphLength = i - runStart;
                    float[] points = ensurePositionBuffer(glyphLength << 1);
                    x = fillPositions(glyphs, x, baseline, runStart, glyphLength, glyphPositions, start, points);
                    getCanvas().drawGlyphs(glyphs, runStart, i, points, paint);
                    runStart = i;
                }

                if (i < textLength) {
                    if (Character.isHighSurrogate(glyphs[i]))
                        i++;
                    i++;
                }
                while ((i < textLength) && (glyphPositions[start + i] < 0.000001f))
                    i++;
                if (i > runStart) {
                    getCanvas().drawChars(glyphs, runStart, i, x, baseline, paint);
                    // The chunk moves the pen only by its first character's advance, because the
                    // rest are below the threshold.
                    x += glyphPositions[start + runStart];
                    runStart = i;
                }
            }
        }
    }

    /**
     * Effects are checked in the order outline, shadow, emboss, using copies offset by one unit.
     * Outline draws an opaque black (0xFF000000) copy up-left, and shadow draws one down-right;
     * each then draws on top in the text color. Emboss draws the up-left and down-right copies in
     * the paint's current color, then draws the top copy in opaque white (-1). Only after that
     * does it reset the paint to the text color.
     */
    private void drawRunsWithOutline(CharSequence text, HostedTextPaint paint, int start, int end, float originX, float baseline, float[] glyphPositions) {
        if (textStyle.isOutline()) {
            paint.setColor(-16777216);
            drawRuns(text, start, end, originX - 1f, baseline - 1f, glyphPositions, paint);
            paint.setColor(textStyle.getTextColor());
            drawRuns(text, start, end, originX, baseline, glyphPositions, paint);
        } else {
            if (textStyle.isShadow()) {
                paint.setColor(-16777216);
                drawRuns(text, start, end, originX + 1f, baseline + 1f, glyphPositions, paint);
                paint.setColor(textStyle.getTextColor());
                drawRuns(text, start, end, originX, baseline, glyphPositions, paint);
            } else {
                if (textStyle.isEmboss()) {
                    drawRuns(text, start, end, originX - 1f, baseline - 1f, glyphPositions, paint);
                    drawRuns(text, start, end, originX + 1f, baseline + 1f, glyphPositions, paint);
                    paint.setColor(-1);
                    drawRuns(text, start, end, originX, baseline, glyphPositions, paint);
                    paint.setColor(textStyle.getTextColor());
                } else
                    drawRuns(text, start, end, originX, baseline, glyphPositions, paint);
            }
        }
    }

    private DrawingCanvas getCanvas() {
        return canvasRef.get();
    }

    /**
     * Line thickness is one sixth of the scaled descent and never below 1. A scaled descent of 12
     * gives 2, and 3 gives 0.5, which is raised to 1. The thickness is set on the decoration paint
     * and returned for spacing.
     */
    private float applyStrokeWidth() {
        float f = textStyle.getScaledDescent() / 2.0F / 3.0F;
        if (f < 1.0F)
            f = 1.0F;
        paint.setStrokeWidth(f);
        return f;
    }

    /**
     * Mode 2 draws the upper-cased range at full size. Otherwise findRunEnd splits the range,
     * using the original characters. Runs it flags as upper case are drawn at full size and the
     * rest at 72% of the text size. Each run moves x by the sum of its measured widths, and the
     * text size is restored after each small run. Decoration lines then span x - originX.
     */
    private void drawSmallCaps(CharSequence text, int start, int end, float originX, float baseline, float[] glyphPositions) {
        int scriptType;
        HostedTextPaint paint;
        float x;
        MutableBoolean endsWithUpperCase = new MutableBoolean();
        scriptType = textStyle.getScriptPosition();
        // Script position 1 moves the baseline by the difference between the normal and scaled
        // ascent, and position 2 by the difference between the descents.
        if (scriptType == 1)
            baseline += -textStyle.getAscent() + textStyle.getScaledAscent();
        else if (scriptType == 2)
            baseline += textStyle.getDescent() - textStyle.getScaledDescent();
        paint = textStyle.getPaint();
        String str = text.toString().toUpperCase();
        // String.toUpperCase can change the length, because one character may become two. That
        // would misalign start, end and glyphPositions, so the per-character fallback keeps
        // exactly one char out for each char in.
        if (str.length() != text.length())
            str = upperCaseKeepingLength(text);
        x = originX;
        if (textStyle.getCapsMode() == 2) {
            if (!textStyle.hasTextEffect())
                drawRuns(str, start, end, originX, baseline, glyphPositions, paint);
            else
                drawRunsWithOutline(str, paint, start, end, originX, baseline, glyphPositions);
            if (textStyle.getHighlight() != 0)
                applyUnderline(textStyle.measureVisibleWidth(str, start, end), originX, baseline);
            if (textStyle.getUnderlineType() != 0)
                applyStrikethrough(textStyle.measureVisibleWidth(str, start, end), originX, baseline);
        } else {
        	float[] temp = textStyle.obtainWidthsC(end - start);
        	char[] state = textStyle.obtainCharsB(end - start);
        	TextUtils2.getCharRange(text, state, start, end);
        	int strStart = start;
        	while (start < end) {
                start = textStyle.findRunEnd(str, state, start, end, endsWithUpperCase);
                if (endsWithUpperCase._value) {
                	paint.getTextWidths(str, strStart, strStart + (start - strStart), temp);
                	float width = 0;
                	for (int i = 0; i < (start - strStart); i++) {
                		width += temp[i];
					}
                    if (!textStyle.hasTextEffect())
                        drawRuns(str, strStart, start, x, baseline, glyphPositions, paint);
                    else
                        drawRunsWithOutline(str, paint, strStart, start, x, baseline, glyphPositions);
                    x += width;
                } else {
                    float textSize = paint.getTextSize();
                    paint.setTextSize(0.72F * textSize);
                	paint.getTextWidths(str, strStart, strStart + (start - strStart), temp);
                	float width = 0;
                	for (int i = 0; i < (start - strStart); i++) {
                		width += temp[i];
					}
                    if (!textStyle.hasTextEffect())
                        drawRuns(str, strStart, start, x, baseline, glyphPositions, paint);
                    else
                        drawRunsWithOutline(str, paint, strStart, start, x, baseline, glyphPositions);
                    x += width;
                    paint.setTextSize(textSize);
                }
                strStart = start;
            }
            float width = x - originX;
            if (textStyle.getHighlight() != 0)
                applyUnderline(width, originX, baseline);
            if (textStyle.getUnderlineType() != 0)
                applyStrikethrough(width, originX, baseline);
        }
    }

    private void drawUnderline(float textWidth, float originX, float baseline) {
        float position = baseline + textStyle.getScaledDescent() / 2.0F;
        applyStrokeWidth();
        paint.setStyle(Paint.Style.STROKE);
        getCanvas().drawLine(originX, position, originX + textWidth + 1.0F, position, paint);
    }

    private void drawStrikethrough(float textWidth, float originX, float baseline) {
        float position = baseline - textStyle.getBaselineOffset() / 2.0F;
        applyStrokeWidth();
        paint.setStyle(Paint.Style.STROKE);
        getCanvas().drawLine(originX, position, originX + textWidth, position, paint);
    }

    /**
     * Draws two lines, one stroke width either side of the strikethrough height. With a baseline
     * offset of 10 and a stroke of 2, they fall at baseline-7 and baseline-3.
     */
    private void drawDoubleUnderline(float textWidth, float originX, float baseline) {
        DrawingCanvas canvas = getCanvas();
        float halfOffset = textStyle.getBaselineOffset() / 2.0F;
        float strokeWidth = applyStrokeWidth();
        paint.setStyle(Paint.Style.STROKE);
        float position = baseline - (halfOffset + strokeWidth);
        canvas.drawLine(originX, position, originX + textWidth, position, paint);
        position += 2.0F * strokeWidth;
        canvas.drawLine(originX, position, originX + textWidth, position, paint);
    }

    private void applyUnderline(float textWidth, float originX, float baseline) {
        paint.setColor(textStyle.getBackgroundColor());
        switch (textStyle.getHighlight()) {
            case 1:
                drawUnderline(textWidth, originX, baseline);
                return;
            default:
                drawUnderline(textWidth, originX, baseline);
        }
    }

    /**
     * Type 1 draws one line and type 2 draws two; any other value sets the color but draws
     * nothing.
     */
    private void applyStrikethrough(float textWidth, float originX, float baseline) {
        paint.setColor(textStyle.getTextColor());
        switch (textStyle.getUnderlineType()) {
            case 1:
                drawStrikethrough(textWidth, originX, baseline);
                return;
            case 2:
                drawDoubleUnderline(textWidth, originX, baseline);
        }
    }

    /**
     * When too small, the buffer is replaced by a new array of exactly the requested length, and
     * old contents are not kept. Callers ask for twice the glyph count, one x and one y per glyph.
     */
    private float[] ensurePositionBuffer(int length) {
        if (length > positionBuffer.length)
            positionBuffer = new float[length];
        return positionBuffer;
    }

    private static String upperCaseKeepingLength(CharSequence text) {
        char[] chars = new char[text.length()];
        for (int i = 0; i < chars.length; i++)
            chars[i] = Character.toUpperCase(text.charAt(i));
        return new String(chars);
    }

    private char[] ensureCharBuffer(int length) {
        if (length > charBuffer.length)
            charBuffer = new char[length];
        return charBuffer;
    }

    public void drawText(CharSequence text, float originX, float baseline) {
        drawTextWithPositions(text, originX, baseline, null);
    }

    public void drawTextWithPositions(CharSequence text, float originX, float baseline, float[] positions) {
        if (null != text)
            drawTextRange(text, 0, text.length(), originX, baseline, positions);
    }

    public void drawTextRange(CharSequence text, int start, int end, float originX, float baseline, float[] glyphPositions) {
        if (null == text) {
            return;
        }

        CharSequence str;
        // For a symbol font with a mapper, the mapper is drawn in place of text. It is detached at
        // the end, so it holds no text between calls.
        if (!textStyle.isSymbolFont() || (null == textStyle.activeMapper))
            str = text;
        else {
            textStyle.activeMapper.setSource(text);
            str = textStyle.activeMapper;
        }

        if (textStyle.isCapsEnabled()) {
            drawSmallCaps(str, start, end, originX, baseline, glyphPositions);
        } else {
            // Script calculations...
            int script = textStyle.getScriptPosition();
            if (script == 1)
                baseline += -textStyle.getAscent() + textStyle.getScaledAscent();
            else if (script == 2)
                baseline += textStyle.getDescent() - textStyle.getScaledDescent();

            HostedTextPaint paint = textStyle.getPaint();
            if (!textStyle.hasTextEffect())
                drawRuns(str, start, end, originX, baseline, glyphPositions, paint);
            else
                drawRunsWithOutline(str, paint, start, end, originX, baseline, glyphPositions);
            if (textStyle.getHighlight() != 0)
               applyUnderline(textStyle.measureVisibleWidth(str, start, end), originX, baseline);
            if (textStyle.getUnderlineType() != 0)
                applyStrikethrough(textStyle.measureVisibleWidth(str, start, end), originX, baseline);
        }

        if (str == textStyle.activeMapper)
            textStyle.activeMapper.setSource(null);
    }

    /**
     * Draws only the strikethrough-type decoration, for a width the caller supplies, after the
     * same baseline shift as the text. No glyphs are drawn.
     */
    public void drawStrikethroughAt(float textWidth, float originX, float baseline) {
        int script = textStyle.getScriptPosition();
        if (script == 1)
            baseline += -textStyle.getAscent() + textStyle.getScaledAscent();
        else if (script == 2)
            baseline += textStyle.getDescent() - textStyle.getScaledDescent();
        if (textStyle.getUnderlineType() != 0)
            applyStrikethrough(textWidth, originX, baseline);
    }
}
