/*
 * Draws runs of text on a page canvas together with their style effects and decoration lines.
 * Every drawText overload ends in the range version. That version may swap in a symbol-font
 * sequence, shifts the baseline for script levels, draws glyphs through drawTextRun, and then
 * draws an underline and strike lines sized to the drawn range. Small-caps styles go through
 * drawSmallCaps instead. The style is fetched once from the canvas in the constructor; decoration
 * lines use a paint owned by this painter, while glyphs use the style's paint. Two scratch buffers
 * are grown and reused across calls.
 */
package com.fenlerel.office.word.view.render;

import android.graphics.Paint;

import com.fenlerel.office.util.ArrayUtils;
import com.fenlerel.office.util.BooleanHolder;

import java.lang.ref.WeakReference;

public class TextDecorationPainter
{
    /**
     * Held weakly, so getCanvas returns null once the canvas has been cleared.
     */
    private WeakReference<PageCanvas> canvasRef;
    private TextStyle style;
    private OwnedTextPaint paint;
    /**
     * These scratch buffers are grown on demand and reused, so their contents only hold within a
     * single drawTextRun call.
     */
    float[] widthBuffer = new float[256];
    char[] charBuffer = new char[256];

    public TextDecorationPainter(PageCanvas canvas)
    {
        canvasRef = new WeakReference(canvas);

        // The style is read once here, and every later draw uses this same object.
        style = canvas.getLayer();
        assert style != null;
        // A separate paint for lines means that the stroke width and style changes made here never
        // touch the glyph paint.
        paint = new OwnedTextPaint(canvas);
    }

    private PageCanvas getCanvas()
    {
        return canvasRef.get();
    }

    private float applyStrokeWidth()
    {
        // The width is one sixth of the descent, with a floor of 1. For example, descent 12 gives
        // 2, and descent 4 gives 0.67, which is raised to 1. The value is returned so that
        // drawDoubleLine can space its lines by it.
        float strokeWidth = style.getDescent() / 2.0f / 3.0f;
        if (strokeWidth < 1)
            strokeWidth = 1;
        paint.setStrokeWidth(strokeWidth);
        return strokeWidth;
    }

    private void drawUnderline(float w, float x, float y)
    {
        // The line sits half the descent below the baseline and extends one unit past w.
        y += style.getDescent() / 2.0f;
        applyStrokeWidth();
        paint.setStyle(Paint.Style.STROKE);
        getCanvas().drawLine(x, y, x + w + 1, y, paint);
    }

    private void drawOverline(float w, float x, float y)
    {
        // Half the cap height above the baseline puts this line through the middle of capital
        // letters.
        y -= style.getCapHeight() / 2.0f;
        applyStrokeWidth();
        paint.setStyle(Paint.Style.STROKE);
        getCanvas().drawLine(x, y, x + w, y, paint);
    }

    private void drawDoubleLine(float w, float x, float y)
    {
        PageCanvas canvas = getCanvas();

        float halfCap = style.getCapHeight() / 2.0f;

        float off1 = applyStrokeWidth();

        paint.setStyle(Paint.Style.STROKE);

        // The two lines sit one stroke width above and below the half-cap line. For example, cap
        // height 10 and stroke 2 give lines at y - 7 and y - 3, centred on y - 5.
        float yPos1 = y - (halfCap + off1);
        canvas.drawLine(x, yPos1, x + w, yPos1, paint);

        float yPos2 = yPos1 + 2 * off1;
        canvas.drawLine(x, yPos2, x + w, yPos2, paint);
    }

    private void drawUnderlineDecoration(float w, float x, float y)
    {
        paint.setColor(style.getDefaultColor());
        // Every nonzero decoration value draws the same single underline; case 1 and the default
        // branch are identical.
        switch (style.getDecoration()) {
            case 1: {
                drawUnderline(w, x, y);
            }
            break;

            default:
                drawUnderline(w, x, y);
        }
    }

    private void drawStrikeDecoration(float w, float x, float y)
    {
        paint.setColor(style.getColor());
        // Value 1 draws one line through the caps, 2 draws the double line, and any other value
        // draws nothing, although the color has already been set.
        switch (style.getKerning()) {
            case 1:
                drawOverline(w, x, y);
                break;

            case 2:
                drawDoubleLine(w, x, y);
                break;
        }
    }

    /**
     * Adds a one-unit offset copy around the run. Superscript draws a black copy up-left, and
     * subscript draws one down-right, beneath the colored text.
     */
    private void drawTextEffect(CharSequence text, OwnedTextPaint py,
            int start, int end, float x, float y, float[] pos)
    {
        if (style.isSuperscript()) {
            py.setColor(0xFF000000);
            drawTextRun(text, start, end, x - 1, y - 1, pos, py);
            py.setColor(style.getColor());
            drawTextRun(text, start, end, x, y, pos, py);
        }
        else if (style.isSubscript()) {
            py.setColor(0xFF000000);
            drawTextRun(text, start, end, x + 1, y + 1, pos, py);
            py.setColor(style.getColor());
            drawTextRun(text, start, end, x, y, pos, py);
        }
        else if (style.isDoubleStrike()) {
            // Two copies in the current color at opposite diagonal offsets, then an opaque white
            // copy on top, leave only the colored edges visible; the color is then restored.
            drawTextRun(text, start, end, x - 1, y - 1, pos, py);
            drawTextRun(text, start, end, x + 1, y + 1, pos, py);
            py.setColor(0xFFFFFFFF);
            drawTextRun(text, start, end, x, y, pos, py);
            py.setColor(style.getColor());
        }
        else {
            drawTextRun(text, start, end, x, y, pos, py);
        }
    }

    public void drawText(CharSequence text, int start, int end, float x, float y, float[] pos)
    {
        if (text == null)
            return;

        CharSequence t = text;
        // activeSequence is borrowed: it receives this text here and is cleared at the end, but
        // only if it was actually used.
        if (style.isSymbolFont() && style.activeSequence != null) {
            style.activeSequence.setText(text);
            t = style.activeSequence;
        }

        // drawSmallCaps applies the script-level baseline shift itself, so the shift below is not
        // applied twice.
        if (style.hasCapsMode()) {
            drawSmallCaps(t, start, end, x, y, pos);
        }
        else {
            // Level 2 moves y by fullDescent - descent, and level 1 by ascent - fullAscent. The
            // decorations below use the shifted y as well.
            int scriptLevel = style.getScriptLevel();
            if (scriptLevel == 2) {
                y += style.getFullDescent() - style.getDescent();
            }
            else if (scriptLevel == 1) {
                y += -style.getFullAscent() + style.getAscent();
            }

            OwnedTextPaint py = style.getPaint();

            if (!style.hasScriptPosition()) {
                drawTextRun(t, start, end, x, y, pos, py);
            }
            else {
                drawTextEffect(t, py, start, end, x, y, pos);
            }

            // Each decoration measures the range again with the style, because drawing the glyphs
            // returns no width.
            if (style.getDecoration() != 0) {
                float w = style.measureSubRange(t, start, end);
                drawUnderlineDecoration(w, x, y);
            }
            if (style.getKerning() != 0) {
                float w = style.measureSubRange(t, start, end);
                drawStrikeDecoration(w, x, y);
            }
        }

        if (t == style.activeSequence)
            style.activeSequence.setText(null);
    }

    /**
     * Applies the same baseline shift as drawText but draws only the strike lines for a
     * caller-given width, with no glyphs and no underline.
     */
    public void drawStrikeThrough(float x, float y, float w)
    {
        int scriptLevel = style.getScriptLevel();
        if (scriptLevel == 2) {
            y += style.getFullDescent() - style.getDescent();
        }
        else if (scriptLevel == 1) {
            y += -style.getFullAscent() + style.getAscent();
        }

        if (style.getKerning() != 0) {
            drawStrikeDecoration(w, x, y);
        }
    }

    /**
     * Upper-cases char by char so the result keeps the length and indices of text.
     */
    private static String toUpperSameLength(CharSequence text)
    {
        char[] chars = text.toString().toCharArray();
        for (int i = 0; i < chars.length; i++)
            chars[i] = Character.toUpperCase(chars[i]);
        return new String(chars);
    }

    private void drawSmallCaps(CharSequence text, int start, int end,
      float x, float y, float[] pos)
    {
        int scriptLevel = style.getScriptLevel();
        if (scriptLevel == 2) {
            y += style.getFullDescent() - style.getDescent();
        }
        else if (scriptLevel == 1) {
            y += -style.getFullAscent() + style.getAscent();
        }
        OwnedTextPaint py = style.getPaint();
        String str = toUpperSameLength(text);
        // Caps mode 2 draws the whole upper-cased range at full size, measured like ordinary text.
        if (style.getCapsMode() == 2) {
            if (!style.hasScriptPosition()) {
                drawTextRun(str, start, end, x, y, pos, py);
            }
            else {
                drawTextEffect(str, py, start, end, x, y, pos);
            }

            if (style.getDecoration() != 0) {
                float w = style.measureSubRange(str, start, end);
                drawUnderlineDecoration(w, x, y);
            }
            if (style.getKerning() != 0) {
                float w = style.measureSubRange(str, start, end);
                drawStrikeDecoration(w, x, y);
            }
        }
        else {
            float w;
            float[] uppercases = style.obtainWidthsB(end - start);
            char[] cbuf = style.obtainCharsA(end - start);
            // cbuf keeps the original characters, so matchRun sees both the original and the
            // upper-cased text; each run's flag comes back through isUpper.
            ArrayUtils.copyRange(text, cbuf, start, end);
            BooleanHolder isUpper = new BooleanHolder();
            float x0 = x;
            float totalW;
            int o = start;

            // runs that were not upper case are drawn at a reduced text size
            while (o < end) {
                int s0 = o;
                // The next run starts at the end index returned by matchRun.
                o = style.matchRun(str, cbuf, s0, end, isUpper);
                if (isUpper._value) {
                    int swl = o - s0;
                    // Widths come from the same paint and size used to draw, so x0 advances
                    // exactly past this run.
                    py.getTextWidths(str, s0, s0 + swl, uppercases);
                    w = 0;
                    for (int s = 0; s < swl; s++) {
                        w += uppercases[s];
                    }
                    if (!style.hasScriptPosition()) {
                        drawTextRun(str, s0, o, x0, y, pos, py);
                    }
                    else {
                        drawTextEffect(str, py, s0, o, x0, y, pos);
                    }

                    x0 += w;
                }
                else {
                    float obs = py.getTextSize();
                    // Example: text size 20 draws this run at 14.4 and is restored to 20
                    // afterwards, so the next run and later calls start from the full size.
                    py.setTextSize(0.72f * obs);
                    int swl = o - s0;
                    py.getTextWidths(str, s0, s0 + swl, uppercases);
                    w = 0;
                    for (int i = 0; i < swl; i++) {
                        w += uppercases[i];
                    }
                    if (!style.hasScriptPosition()) {
                        drawTextRun(str, s0, o, x0, y, pos, py);
                    }
                    else {
                        drawTextEffect(str, py, s0, o, x0, y, pos);
                    }

                    x0 += w;
                    py.setTextSize(obs);
                }
            }

            // Here the decorations span all runs using the summed advance, not measureSubRange,
            // because the runs were drawn at mixed sizes.
            totalW = x0 - x;
            if (style.getDecoration() != 0) {
                drawUnderlineDecoration(totalW, x, y);
            }
            if (style.getKerning() != 0) {
                drawStrikeDecoration(totalW, x, y);
            }
        }
    }

    public void drawText(CharSequence text, float x, float y)
    {
        drawText(text, x, y, null);
    }

    public void drawText(CharSequence text, float x, float y, float[] pos)
    {
        if (text == null)
            return;

        drawText(text, 0, text.length(), x, y, pos);
    }

    /**
     * The buffer only grows. A larger request replaces the array without copying, so earlier
     * contents are lost.
     */
    private float[] ensureWidthBuffer(int sz)
    {
        if (sz > widthBuffer.length)
            widthBuffer = new float[sz];

        return widthBuffer;
    }

    /**
     * Grows the same way as ensureWidthBuffer, keeping nothing when it is replaced.
     */
    private char[] ensureCharBuffer(int sz)
    {       
        if (sz > charBuffer.length)
            charBuffer = new char[sz];

        return charBuffer;
    }

    /**
     * Writes one (x, y) pair into pos per code point of buf[o, o + len), advancing x by
     * widths[start + o + i]. A surrogate pair gets one pair and only its high surrogate's width.
     * Returns x after the last character.
     */
    private float fillPositions(char[] buf, float x, float y,
        int o, int len, float[] widths, int start, float[] pos)
    {
        for (int i = 0, b = 0; i < len; ++i) {
            pos[b++] = x;
            pos[b++] = y;
            x += widths[start + o + i];

            if (Character.isHighSurrogate(buf[o + i]))
                ++i;
        }

        return x;
    }

    /**
     * Without pos, the range is drawn in one call at (x, y). With pos, each entry is treated as
     * the advance of the character at the same text index, and a value under 1e-6 marks a
     * zero-width character.
     */
    private void drawTextRun(CharSequence text, int start, int end,
        float x, float y, float[] pos, OwnedTextPaint py)
    {
        if (pos == null) {
            getCanvas().drawText(text, start, end, x, y, py);
        }
        else {
            final float close = 0.000001f;

            int length = end - start;
            char[] charBuf = ensureCharBuffer(length);
            ArrayUtils.copyChars(text, charBuf, 0, start, length);
            int o = 0;
            int swl = 0;
            int len = 0;

            // characters with a width are drawn at explicit positions; a character
            // followed by zero-width characters is drawn together with them
            while (o < length)
            {
                // This loop collects characters that have width, stepping over surrogate pairs as
                // one unit.
                while (o < length) {
                    if (pos[start + o] < close)
                        break;

                    if (Character.isHighSurrogate(charBuf[o]))
                        ++o;

                    ++o;
                }

                // Stopping at a zero-width character backs up past the preceding base character
                // (both halves of a pair), so that it is drawn together with its zero-width
                // followers.
                if (o < length) {
                    if (o > 0)
                        --o;
                    if (o > 0 && Character.isLowSurrogate(charBuf[o]))
                        --o;
                }

                if (o > swl) {
                    len = o - swl;
                    float[] convPos = ensureWidthBuffer(len << 1);
                    x = fillPositions(charBuf, x, y, swl, len, pos, start, convPos);
                    getCanvas().drawCharsPositioned(charBuf, swl, o, convPos, py);
                    swl = o;
                }

                // Steps over the base character that starts the cluster.
                if (o < length) {
                    if (Character.isHighSurrogate(charBuf[o]))
                        ++o;

                    ++o;
                }

                // Gathers the zero-width characters that follow into the same cluster.
                while (o < length) {
                    if (pos[start + o] >= close)
                        break;

                    ++o;
                }

                if (o > swl)
                {
                    // Example: for widths 5, 5, 0, 5, the first pass stops at index 2 and backs up
                    // to 1, then draws index 0 positioned. Indices 1 and 2 are then drawn together
                    // at x + 5, and x advances by 5. The next pass draws index 3 positioned.
                    getCanvas().drawChars(charBuf, swl, o, x, y, py);
                    x += pos[start + swl];
                    swl = o;
                }
            }
        }
    }
}
