/*
 * Holds the character formatting of a text run and turns it into measurements through one shared
 * FontFormatting paint. Setters only record values and set bits in dirtyFlags. Each call that
 * measures text or hands out the paint first runs updatePaint, through applyScriptSize or
 * applyFullSize, and that pushes the pending changes to the paint, resolving the typeface from a
 * user font asset or by name. Per-char measurement runs measureInto, then measureSmallCaps or
 * measureRuns: it remaps symbol-font text through activeSequence, sizes small-caps runs, and adds
 * letter spacing. Text with a script level is measured at a reduced size, while the full metrics
 * restore the normal size. Scratch arrays are reused across calls.
 */
package com.fenlerel.office.word.view.render;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.fenlerel.font.UserFontsManager;
import com.fenlerel.office.fonts.FontUtils;
import com.fenlerel.office.util.ArrayUtils;
import com.fenlerel.office.util.BooleanHolder;

public class TextStyle
{
    /**
     * Reused by every metrics getter so reading ascent, descent or leading allocates nothing; its
     * values only hold right after the getFontMetrics call that filled it.
     */
    private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    private boolean symbolFont = false;

    /**
     * Scratch buffers of 256 entries. Separate ones exist because the measuring calls nest:
     * widthBufferA holds the final per-char widths, charBufferA and widthBufferB the original
     * chars and per-run widths of small caps, and widthBufferC and charBufferB the work of
     * measureRuns, so an inner call never overwrites an outer one's data.
     */
    private final float [] widthBufferA = new float [256];
    private final float [] widthBufferB = new float [256];
    private final float [] widthBufferC = new float [256];
    private final char [] charBufferA = new char[256];
    private final char [] charBufferB = new char[256];
    
    /**
     * The remapping views for symbol fonts; updatePaint picks one of them into activeSequence, and
     * null means symbol text is measured as given.
     */
    SymbolCharSequence privateUseText = new SymbolCharSequence();
    TransformCharSequence wingdingsText  = new TransformCharSequence();
    DecodedCharSequence symbolText = new DecodedCharSequence();;
    SettableCharSequence activeSequence = null;

    /**
     * Returns the shared buffer when size fits in its 256 entries, otherwise a new array of
     * exactly size, e.g. 300 chars get a fresh float[300]. The shared buffer is not cleared, so
     * only the first size entries mean anything.
     */
    final float [] obtainWidthsA(int size)
    { return size <= widthBufferA.length ? widthBufferA : new float[size]; }

    final float [] obtainWidthsB(int size)
    { return size <= widthBufferB.length ? widthBufferB : new float[size]; }

    final float [] obtainWidthsC(int size)
    { return size <= widthBufferC.length ? widthBufferC : new float[size]; }

    final char [] obtainCharsA(int size)
    { return size <= charBufferA.length ? charBufferA : new char[size]; }

    final char [] obtainCharsB(int size)
    { return size <= charBufferB.length ? charBufferB : new char[size]; }

    /**
     * dirtyFlags bits are 1 typeface, 2 style, 4 size, 8 color and 16 scale. The starting value 15
     * sets the first four, so the first updatePaint applies typeface, style, size and color.
     */
    private boolean isTypefaceDirty()
    { return (dirtyFlags & 1) != 0; }

    private boolean isSizeDirty()
    { return (dirtyFlags & 4) != 0; }

    private boolean isStyleDirty()
    { return (dirtyFlags & 2) != 0; }

    private boolean isColorDirty()
    { return (dirtyFlags & 8) != 0; }

    /**
     * fontName is the name as given. appliedName is its ArrayUtils.normalizeFontName form, which
     * the symbol-font checks and the font asset lookup use; Typeface.create uses fontName.
     */
    private String fontName = "Times New Roman";
    private String appliedName = ArrayUtils.normalizeFontName(fontName);
    private int color = 0xff000000;
    private float fontSize = 11;

    /**
     * extraSpacing is read at measuring time, but a new scale reaches the paint only through
     * setScale, which sets dirty bit 16.
     */
    public float scale = 1;
    public float extraSpacing = 0;

    private int letterSpacing = 0;
    private boolean spacingEnabled = true;
    private boolean underline = false;
    private boolean italic = false;
    private int decoration = 0;

    private boolean superscript = false;
    private boolean subscript = false;
    private boolean doubleStrike = false;

    private int capsMode = 0;

    private int defaultColor = color;
    private FontFormatting paint;
    private int kerning = 0;

    private byte dirtyFlags = 15;
    /**
     * A value below zero means the cap height is not measured yet. It starts at 0, but the
     * initially dirty typeface bit makes the first updatePaint set it to -1.
     */
    private float cachedAscent;
    /**
     * Text size currently on the paint, so switching between script and full size calls
     * setTextSize only when the size really changes.
     */
    private float appliedSize;
    /**
     * Any non-zero value makes applyScriptSize shrink the paint to 0.67 of fontSize.
     */
    private int scriptLevel;
    private String fontPath;

    public TextStyle(IntPair owner)
    {
        paint = new FontFormatting(owner);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setFlags(paint.getFlags() & ~0x100);
    }

    public String getFontName()
    { return fontName == null ? "Times New Roman" : fontName; }

    /**
     * Compares against fontName, the name as given, and stores it after setTypefaceName, because
     * setTypefaceName overwrites fontName with the normalized name. A null name means Times New
     * Roman.
     */
    public void setFontName(String name)
    {
        if (name == null) name = "Times New Roman";
        if (fontName.compareTo(name) != 0)
        {
            setTypefaceName(ArrayUtils.normalizeFontName(name));
            fontName = name;
        }
    }

    public void setTypefaceName(String typefaceName)
    {
        if (typefaceName == null) typefaceName = "Times New Roman";
        if (appliedName.compareTo(typefaceName) != 0)
        {
            dirtyFlags |= 1;
            fontName = typefaceName;
            appliedName = typefaceName;
            // True only for the exact names WEBDINGS, WINGDINGS, WINGDINGS 2, WINGDINGS 3 and
            // SYMBOL. The length and first-letter tests just skip the equals calls for other
            // names; "WINGDINGS 2" has 11 chars and starts with W, so it reaches them.
            symbolFont = (appliedName.length() > 7 && appliedName.charAt(0) == 'W' &&
                    (appliedName.equals("WEBDINGS") || appliedName.equals("WINGDINGS") ||
                            appliedName.equals("WINGDINGS 2") || appliedName.equals("WINGDINGS 3")))
                    || appliedName.equals("SYMBOL");
        }
    }

    public boolean isSymbolFont()
    { return symbolFont; }

    public void setFontSize(float size)
    {
        if (fontSize != size)
        {
            dirtyFlags |= 4;
            fontSize = size;
        }
    }

    public float getFontSize()
    { return fontSize; }

    public void setLetterSpacing(int letterSpacing)
    { this.letterSpacing = letterSpacing; }

    public float getLetterSpacing()
    { return letterSpacing; }

    public void setSpacingEnabled(boolean enabled)
    { spacingEnabled = enabled; }

    public boolean isSpacingEnabled()
    { return spacingEnabled; }

    public boolean hasCapsMode()
    { return capsMode != 0; }

    /**
     * 0 is off. 2 measures all text upper-cased at full size. Any other non-zero value measures
     * lower-case runs upper-cased at 0.72 of the size.
     */
    public void setCapsMode(int capsMode)
    {
        if (this.capsMode != capsMode)
        {
            dirtyFlags |= 2;
            this.capsMode = capsMode;
        }
    }

    public int getCapsMode()
    { return capsMode; }

    public boolean hasScriptPosition()
    { return superscript || subscript || doubleStrike; }

    /**
     * Marks the style bit only if one flag was set, so clearing an already clear position costs no
     * typeface rebuild.
     */
    public void clearScriptPosition()
    {
        if (hasScriptPosition())
        {
            dirtyFlags |= 2;
        }

        superscript = false;
        subscript = false;
        doubleStrike = false;
    }

    public boolean isSuperscript()
    { return superscript; }

    /**
     * Superscript, subscript and double strike exclude each other: setting one resets the other
     * two. These flags mark only the style bit; the measuring size follows scriptLevel alone.
     */
    public void setSuperscript(boolean superscript)
    {
        if (this.superscript != superscript)
        {
            dirtyFlags |= 2;
            this.superscript = superscript;
            subscript = false;
            doubleStrike = false;
        }
    }

    public boolean isSubscript()
    { return subscript; }

    public void setSubscript(boolean subscript)
    {
        if (this.subscript != subscript)
        {
            dirtyFlags |= 2;
            this.subscript = subscript;
            superscript = false;
            doubleStrike = false;
        }
    }

    public boolean isDoubleStrike()
    { return doubleStrike; }

    public void setDoubleStrike(boolean doubleStrike)
    {
        if (this.doubleStrike != doubleStrike)
        {
            dirtyFlags |= 2;
            this.doubleStrike = doubleStrike;
            superscript = false;
            subscript = false;
        }
    }

    public boolean isUnderline()
    { return underline; }

    public void setUnderline(boolean underline)
    {
        if (this.underline != underline)
        {
            dirtyFlags |= 2;
            this.underline = underline;
        }
    }

    public boolean isItalic()
    { return italic; }

    public void setItalic(boolean italic)
    {
        if (this.italic != italic)
        {
            dirtyFlags |= 2;
            this.italic = italic;
        }
    }

    public void setScriptLevel(int scriptLevel)
    {
        // Marks the size bit, so the next updatePaint resets the paint to the full fontSize.
        // applyScriptSize then shrinks it again for a non-zero level, and a level of 0 keeps the
        // full size.
        if (scriptLevel != this.scriptLevel)
        {
            dirtyFlags |= 4;
            this.scriptLevel = scriptLevel;
        }
    }

    public int getScriptLevel()
    {
        return scriptLevel;
    }

    public int getKerning()
    {
        return kerning;
    }

    public void setKerning(int kerning)
    {
        this.kerning = kerning;
    }

    public int getDecoration()
    { return decoration; }

    public void setDecoration(int decoration)
    { this.decoration = decoration; }

    public int getDefaultColor()
    { return defaultColor; }

    public void setDefaultColor(int defaultColor)
    { this.defaultColor = defaultColor; }

    public int getColor()
    { return color; }

    public void setColor(int paint)
    {
        // Only a changed color marks bit 8; when updatePaint applies it, FontFormatting.setColor
        // merges in the owner's alpha.
        if (color != paint)
        {
            dirtyFlags |= 8;
            color = paint;
        }
    }

    public float getFontSpacing()
    {
        // Uses the full size even for script text, so line spacing follows the normal size.
        applyFullSize();
        return paint.getFontSpacing();
    }

    public float getAscent()
    {
        // Follows the reduced size for script text, unlike getFullAscent. The paint reports ascent
        // as a negative offset above the baseline, hence the sign flip.
        applyScriptSize();
        paint.getFontMetrics(fontMetrics);
        return -fontMetrics.ascent;
    }

    public void getTextBounds(String text, int start, int end, Rect rect)
    {
        applyScriptSize();
        paint.getTextBounds(text, start, end, rect);
    }

    private static final char[] probeChars = new char[] { 'a' };

    public float getCapHeight()
    {
        applyScriptSize();
        float ascent = cachedAscent;
        // The fallback applies when the glyph 'a' has no ink above the baseline: with a font
        // ascent of -20 the result is 20 * 0.57 = 11.4. updatePaint resets the cache on typeface,
        // style or size changes, as does applyScriptSize when it shrinks the paint.
        if (ascent < 0)
        {
            Rect r = new Rect();
            paint.getTextBounds(probeChars, 0, 1, r);
            ascent = -r.top;
            if (ascent <= 0)
            {
                paint.getFontMetrics(fontMetrics);
                ascent = fontMetrics.ascent * -0.57f;
            }

            cachedAscent = ascent;
        }

        return ascent;
    }

    public float getDescent()
    {
        applyScriptSize();
        paint.getFontMetrics(fontMetrics);
        return fontMetrics.descent;
    }

    public float getFullAscent()
    {
        applyFullSize();
        paint.getFontMetrics(fontMetrics);
        return -fontMetrics.ascent;
    }

    public float getFullDescent()
    {
        applyFullSize();
        paint.getFontMetrics(fontMetrics);
        return fontMetrics.descent;
    }
    
    public float getLeading()
    {
        applyFullSize();
        paint.getFontMetrics(fontMetrics);
        return fontMetrics.leading;
    }

    public float measureText(CharSequence text)
    {
        // Sums advance widths with letter spacing added, so the result can differ from
        // measureString, which returns ink bounds without spacing. Null text gives 0.
        float result = 0;
        if (text != null)
        {
            applyScriptSize();

            int size = text.length();
            float [] charWidths = obtainWidthsA(size);
            measureInto(text, charWidths, 0, size);

            for (int i = 0; i < size; i++)
            {
                result += charWidths[i];
            }
        }

        return result;
    }

    public float [] measureCharWidths(CharSequence text)
    {
        // Returns null for null text. For up to 256 chars the array is the shared widthBufferA,
        // overwritten by the next measurement and longer than the text, so only the first
        // text.length() entries belong to this call.
        float [] charWidths = null;
        if (text != null)
        {
            applyScriptSize();

            int size = text.length();
            charWidths = obtainWidthsA(size);
            measureInto(text, charWidths, 0, size);
        }

        return charWidths;
    }

    private void measureInto(CharSequence text, float [] widthsOut, int start, int size)
    {
        // Fills widthsOut[0, size) with the widths of text[start, start + size), indexed from 0
        // and not from start. The text != activeSequence test keeps the view from being set to
        // read from itself.
        if (symbolFont && activeSequence != null && text != activeSequence)
        {
            activeSequence.setText(text);
            text = activeSequence;
        }

        if (capsMode != 0)
        { measureSmallCaps(text, widthsOut, start, size); }
        else
        { measureRuns(text, start, start+size, widthsOut); }

        if (symbolFont && activeSequence != null)
        {
            // Detaches the text so the view keeps no reference to it after measuring.
            activeSequence.setText(null);
        }

        // Spacing goes only on chars with a width, so zero-width chars stay zero. Width 6.2 with
        // letterSpacing 2 and extraSpacing 0.5 gives 8.7; width 0.5 with letterSpacing -3 gives
        // -2.5, which is raised to the floor of 1.
        int extraSpacing = spacingEnabled ? letterSpacing : 0;
        if (extraSpacing != 0 || this.extraSpacing != 0)
        {
            for (int i = 0; i < size; i++)
            {
                if (widthsOut[i] > 1.0e-6f)
                {
                    widthsOut[i] += extraSpacing + this.extraSpacing;
                    widthsOut[i] = Math.max(widthsOut[i], 1);
                }
            }
        }
    }

    // Measures surrogate-pair runs and plain-char runs separately.
    private void measureRuns(CharSequence text, int start, int end, float [] widthsOut)
    {
        int length = end - start;
        char [] chars = obtainCharsB(length);

        // Copies from text at start into chars at 0, so run positions and widthsOut indices are
        // relative to start.
        ArrayUtils.copyChars(text, chars, 0, start, length);

        final float [] runs = obtainWidthsC(length);
        int next = 0;
        int i = 0;
        // For "a", a surrogate pair, then "b": position 0 is no high surrogate, so the first loop
        // adds nothing and the second ends the plain run [0,1) at the pair. The next pass takes
        // the pair as run [1,3), then "b" as [3,4).
        while (next < length)
        {
            for (; next < length && Character.isHighSurrogate(chars[next]); next += 2)
            {
            }

            if (next > i)
            {
                paint.getTextWidths(chars, i, next - i, runs);
                System.arraycopy(runs, 0, widthsOut, i, next - i);
                i = next;
            }

            for (; next < length && !Character.isHighSurrogate(chars[next]); next++)
            {
            }

            if (next > i)
            {
                paint.getTextWidths(chars, i, next - i, runs);
                System.arraycopy(runs, 0, widthsOut, i, next - i);
                i = next;
            }
        }
    }

    // Upper-cases char by char, so the result keeps the length and indices of text.
    private static String toUpperSameLength(CharSequence text)
    {
        // String.toUpperCase could change the length, e.g. 'ß' becomes "SS", which would break the
        // position-by-position match with the original text that matchRun needs.
        char[] chars = text.toString().toCharArray();
        for (int i = 0; i < chars.length; i++)
            chars[i] = Character.toUpperCase(chars[i]);
        return new String(chars);
    }

    // Lower-case runs are measured upper-cased at a reduced size.
    private void measureSmallCaps(CharSequence text, float [] widthsOut, int start, int size)
    {
        String charsCache = toUpperSameLength(text);

        if (capsMode == 2)
        { measureRuns(charsCache, start, start + size, widthsOut); }
        else
        {
            float fontSize, newSize;
            float [] charWidths1 = obtainWidthsB(size);
            int runStart = start;
            int end = start + size;
            int pos = start;
            BooleanHolder useBigFont = new BooleanHolder();

            // chars is filled at the same indices as text, from start on, so matchRun can compare
            // it with charsCache position by position.
            char [] chars = obtainCharsA(start + size);
            ArrayUtils.copyRange(text, chars, start, size);

            while (pos < end)
            {
                // For "Word" from 0, matchRun returns the run "W" with true, which is measured at
                // the current size; then it returns "ord" with false, which is measured at 0.72 of
                // it.
                pos = matchRun(charsCache, chars, pos, end, useBigFont);
                if (useBigFont._value)
                {
                    measureRuns(charsCache, runStart, pos, charWidths1);
                    for (int i = 0; i < pos - runStart; i++)
                        widthsOut[i + runStart - start] = charWidths1[i];

                    runStart = pos;
                }
                else
                {
                    fontSize = paint.getTextSize();
                    // The old size is restored right after the run, so later runs and measurements
                    // see the normal size; 12 becomes 8.64 here.
                    newSize = fontSize * 0.72f;

                    paint.setTextSize(newSize);
                    measureRuns(charsCache, runStart, pos, charWidths1);
                    for (int i = 0; i < pos - runStart; i++)
                        widthsOut[i + runStart - start] = charWidths1[i];

                    paint.setTextSize(fontSize);
                    runStart = pos;
                }
            }
        }
    }

    // Returns the end of the run starting at pos whose chars all match (or all differ from) the upper-cased text.
    public int matchRun(String s, char[] chars, int pos, int length, BooleanHolder match)
    {
        // A unit in the surrogate range with another unit after it is compared together with that
        // next unit and skipped as a pair. match._value takes the result of the first unit, and s
        // and chars must hold the same text at the same indices.
        boolean isToLower = chars[pos] >= 0xD800 && chars[pos] <= 0xDFFF && pos + 1 < length
                ? (s.charAt(pos) == chars[pos] && s.charAt(pos + 1) == chars[pos+1]) : s.charAt(pos) == chars[pos];
        int i = pos + (chars[pos] >= 0xD800 && chars[pos] <= 0xDFFF && pos + 1 < length ? 2 : 1);
        if (match != null)
        { match._value = isToLower; }
        // When the first unit already reaches the end, the run ends at length.
        if (i >= length) return length;

        if (isToLower)
        {
            while (i < length)
            {
                if ((chars[i] >= 0xD800 && chars[i] <= 0xDFFF && i + 1 < length)
                        ? (s.charAt(i) != chars[i] || s.charAt(i + 1) != chars[i+1])
                        : (s.charAt(i) != chars[i])) break;

                i += (chars[i] >= 0xD800 && chars[i] <= 0xDFFF && i + 1 < length ? 2 : 1);
            }
        }
        else
        {
            // Stops at the first unit equal to its upper-case form, so mixed text alternates
            // between runs of both kinds.
            while (i < length)
            {
                if ((chars[i] >= 0xD800 && chars[i] <= 0xDFFF && i + 1 < length)
                        ? (s.charAt(i) == chars[i] && s.charAt(i + 1) == chars[i+1]) : (s.charAt(i) == chars[i])) break;

                i += (chars[i] >= 0xD800 && chars[i] <= 0xDFFF && i + 1 < length ? 2 : 1);
            }
        }

        return i;
    }

    public float measureRange(CharSequence text, int start, int end)
    {
        // Like measureText over text[start, end) with end exclusive; start equal to end gives 0.
        float result = 0;
        if (text != null)
        {
            applyScriptSize();

            int size = end - start;
            float [] charWidths = obtainWidthsA(size);
            measureInto(text, charWidths, start, size);

            for (int i = 0; i < size; i++)
            {
                result += charWidths[i];
            }
        }

        return result;
    }

    public float measureString(String text)
    {
        // Returns the width of the ink bounds from getTextBounds, so side bearings are not counted
        // and letter spacing is not added. Null text gives 0.
        float result;

        if (text == null)
        { result = 0; }
        else if (capsMode != 0)
        { result = measureStringCaps(text); }
        else
        {
            applyScriptSize();
            Rect bounds = new Rect();
            int length = text.length();
            if (symbolFont && activeSequence != null)
            {
                activeSequence.setText(text);
                // Symbol text is turned into a new String so getTextBounds measures the remapped
                // chars. length is taken beforehand, and the view keeps the same length.
                text = activeSequence.toString();
                paint.getTextBounds(text, 0, length, bounds);
                activeSequence.setText(null);
            }
            else
            {
                paint.getTextBounds(text, 0, length, bounds);
            }

            result = bounds.width();
        }

        return result;
    }

    private float measureStringCaps(String text)
    {
        float result, fontSize, newSize;
        applyScriptSize();
        Rect bounds = new Rect();
        int length = text.length();

        // Symbol remapping applies to the upper-cased copy only. chars keeps the original text for
        // the run comparison in matchRun.
        String charsCache = toUpperSameLength(text);
        if (symbolFont && activeSequence != null)
        {
            activeSequence.setText(charsCache);
            charsCache = activeSequence.toString();
            activeSequence.setText(null);
        }

        // Mode 2 gives the ink width of the upper-cased text, while other modes sum advance widths
        // run by run, so the two are not measured the same way.
        if (capsMode == 2)
        {
            paint.getTextBounds(charsCache, 0, length, bounds);
            result = bounds.width();
        }
        else
        {
            result = 0;
            BooleanHolder useBigFont = new BooleanHolder();
            float [] charWidths = obtainWidthsB(length);
            char [] chars = obtainCharsA(length);

            ArrayUtils.copyRange(text, chars, 0, length);
            for (int i = 0; i < length;)
            {
                int start = i;
                i = matchRun(charsCache, chars, i, length, useBigFont);

                if (useBigFont._value)
                {
                    paint.getTextBounds(charsCache, start, i, bounds);
                    int n = i - start;
                    float sizeSum = 0;
                    measureRuns(charsCache, start, start + n, charWidths);
                    for (int j = 0; j < n; j++)
                    {
                        sizeSum += charWidths[j];
                    }

                    result += sizeSum;
                }
                else
                {
                    fontSize = paint.getTextSize();
                    newSize = fontSize * 0.72f;

                    paint.setTextSize(newSize);
                    int n = i - start;
                    float sizeSum = 0;
                    measureRuns(charsCache, start, start + n, charWidths);
                    for (int j = 0; j < n; j++)
                    {
                        sizeSum += charWidths[j];
                    }

                    result += sizeSum;
                    paint.setTextSize(fontSize);
                }
            }
        }

        return result;
    }

    public float measureSubRange(CharSequence text, int start, int end)
    {
        // Ink width of text[start, end) under the same rules as measureString; start and end must
        // lie within text.
        float result = 0;
        if (text != null)
        {
            if (capsMode != 0)
            { result = measureSubRangeCaps(text, start, end); }
            else
            {
                applyScriptSize();
                Rect rect = new Rect();

                if (symbolFont && activeSequence != null && text != activeSequence)
                {
                    activeSequence.setText(text);
                    text = activeSequence;
                }

                String s = text.subSequence(start, end).toString();
                paint.getTextBounds(s, 0, end - start, rect);

                if (symbolFont && activeSequence != null)
                {
                    activeSequence.setText(null);
                }

                result = rect.width();
            }
        }

        return result;
    }

    private float measureSubRangeCaps(CharSequence text, int start, int end)
    { return measureStringCaps(text.subSequence(start, end).toString()); }

    public FontFormatting getPaint()
    {
        // Sized for the script level. The shared paint itself is returned, so settings a caller
        // changes on it bypass dirtyFlags and may be overwritten by the next updatePaint.
        applyScriptSize();
        return paint;
    }

    private boolean isScaleDirty()
    { return (dirtyFlags & 16) != 0; }

    // Super/subscript text is drawn at a reduced size.
    private void applyScriptSize()
    {
        updatePaint();

        if (scriptLevel != 0)
        {
            // fontSize 12 gives 8.04. The cached cap height is dropped because it was measured at
            // the other size.
            float size = fontSize * 0.67f;
            if (appliedSize != size)
            {
                paint.setTextSize(size);
                appliedSize = size;
                cachedAscent = -1;
            }
        }
    }

    private void applyFullSize()
    {
        // Undoes applyScriptSize for metrics that must follow the normal size; without a script
        // level the paint is already at fontSize.
        updatePaint();

        if (scriptLevel != 0)
        {
            if (appliedSize != fontSize)
            {
                paint.setTextSize(fontSize);
                appliedSize = fontSize;
            }
        }
    }

    public void updatePaint()
    {
        if (dirtyFlags != 0)
        {
            // Typeface and style share one rebuild because the style bits choose the font asset
            // and the simulated bold and skew.
            if (isTypefaceDirty() || isStyleDirty())
            {
                int style = Typeface.NORMAL;
                if (underline)
                { style |= italic ? Typeface.BOLD_ITALIC : Typeface.BOLD; }
                else if (italic)
                { style |= Typeface.ITALIC; }

                Typeface typeface = null;
                // A user font asset wins over a system typeface, and its path is kept for
                // getFontPath. Typeface.create falls back to a default font for an unknown name.
                FontUtils.FontAsset asset = UserFontsManager.getFontAsset(paint.getOwner().getContext(), appliedName, style);
                if (asset != null)
                {
                    typeface = asset.getTypeface();
                    fontPath = asset.getPath();
                }

                if (typeface == null)
                {
                    typeface = Typeface.create(fontName, style);
                    fontPath = null;
                }

                // With a font file, chars are mapped into the 0xF000 range. WINGDINGS and SYMBOL
                // without a file get their own mapping views, and other symbol fonts get none. For
                // non-symbol fonts activeSequence keeps its last value, but each use checks
                // symbolFont first.
                if (symbolFont)
                {
                    if (fontPath != null)
                    { activeSequence = privateUseText; }
                    else if (appliedName.equals("WINGDINGS"))
                    { activeSequence = wingdingsText; }
                    else if (appliedName.equals("SYMBOL"))
                    { activeSequence = symbolText; }
                    else
                    { activeSequence = null; }
                }

                paint.setTypeface(typeface);
                // Styles the typeface lacks are simulated.
                int typefaceStyle = style & ~typeface.getStyle();
                // Asking for bold italic from a typeface that is only italic leaves just the bold
                // bit, so bold is faked and the skew stays 0; a missing italic is slanted with
                // -0.25.
                paint.setFakeBoldText((typefaceStyle & Typeface.BOLD) != 0);
                if ((typefaceStyle & Typeface.ITALIC) != 0)
                { paint.setTextSkewX(-0.25f); }
                else
                { paint.setTextSkewX(0); }

                cachedAscent = -1;
            }

            if (isColorDirty())
            { paint.setColor(color); }

            if (isScaleDirty())
            { paint.setTextScaleX(scale); }

            // Size comes after the typeface rebuild, and appliedSize records the full size so
            // applyScriptSize knows it must shrink again.
            if (isSizeDirty())
            {
                paint.setTextSize(fontSize);
                appliedSize = fontSize;
                cachedAscent = -1;
            }

            dirtyFlags = 0;
        }
    }

    public int getStyle()
    {
        // Builds the same style bits that updatePaint asks for, so the registry path matches the
        // applied typeface's style.
        int style = Typeface.NORMAL;
        if (underline)
        { style |= Typeface.BOLD; }
        if (italic)
        { style |= Typeface.ITALIC; }

        return style;
    }

    public String getFontPath()
    {
        // The registry lookup runs only when no user font asset supplied a path. Its result stays
        // cached until the next typeface or style rebuild sets fontPath again.
        updatePaint();
        if (fontPath == null)
        {
            fontPath = com.fenlerel.font.FontRegistry.getInstance().getFontPath(getFontName(), getStyle());
        }

        return fontPath;
    }

    /**
     * Forces the next updatePaint to reapply typeface, style, size and color.
     */
    public void markAllDirty()
    { dirtyFlags = 15;
    }

    public void copyTo(TextStyle dst)
    {
        // Values pass through dst's setters, so only settings that differ mark dst's dirty bits.
        dst.setFontName(getFontName());
        dst.setColor(getColor());
        dst.setFontSize(getFontSize());
        dst.setUnderline(isUnderline());
        dst.setItalic(isItalic());
        dst.setDecoration(getDecoration());
        dst.setDefaultColor(getDefaultColor());
        dst.setKerning(getKerning());
        dst.setScriptLevel(getScriptLevel());
        dst.setSuperscript(isSuperscript());
        dst.setSubscript(isSubscript());
        dst.setDoubleStrike(isDoubleStrike());
        dst.setCapsMode(getCapsMode());

        // dst adds the source's pending dirty bits to its own and takes a copy of its paint, so it
        // applies the same outstanding changes itself. The owner is set again after copying the paint.
        dst.dirtyFlags |= dirtyFlags;
        dst.paint.set(paint);
        dst.paint.setOwner(paint.getOwner());
        // This object then flushes its own pending changes to its own paint; dst applies the
        // copied bits on its next update.
        updatePaint();
    }

    public void setScale(float scale)
    {
        // The scale reaches the paint as text scale X on the next updatePaint.
        if (this.scale != scale)
        {
            this.dirtyFlags |= 0x10;
            this.scale = scale;
        }
    }

    public void setExtraSpacing(float spacing)
    { this.extraSpacing = spacing; }

    public float getExtraSpacing()
    { return extraSpacing; }

    // Maps each char into the 0xF000 private-use range of symbol fonts.
    static class SymbolCharSequence implements SettableCharSequence
    {
        CharSequence source;

        SymbolCharSequence()
        {
        }

        SymbolCharSequence(CharSequence source)
        {
            this.source = source;
        }

        public void setText(CharSequence text)
        {
            // Null detaches the source; reads must wait until a text is set again.
            source = text;
        }

        public char charAt(int pos)
        {
            // Keeps only the low byte: 'A' (0x41) becomes 0xF041, and 0x2022 becomes 0xF022.
            char ch = source.charAt(pos);
            ch &= 0xFF;
            ch |= 0xF000;
            return ch;
        }

        public int length()
        {
            return source.length();
        }

        public CharSequence subSequence(int start, int end)
        {
            // Wraps a slice of the source in a new view, so the slice stays mapped and is not
            // affected by later setText calls on this one.
            return new SymbolCharSequence(source.subSequence(start, end));
        }

        public String toString()
        {
            int N = length();
            StringBuilder b = new StringBuilder(N);
            for (int i = 0; i < N; i++)
            {
                b.append(charAt(i));
            }
            return b.toString();
        }

        public void getChars(int start, int end, char[] cbuf, int off)
        {
            // Copies the raw chars into cbuf at off, then maps that range in place.
            ArrayUtils.copyChars(source, cbuf, off, start, end - start);
            for (int i = off, N = off + end - start; i < N; i++)
            {
                char ch = cbuf[i];
                ch &= 0xFF;
                ch |= 0xF000;
                cbuf[i] = ch;
            }
        }
    }
}
