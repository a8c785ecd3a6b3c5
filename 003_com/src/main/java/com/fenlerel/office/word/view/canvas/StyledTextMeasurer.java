package com.fenlerel.office.word.view.canvas;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.fenlerel.font.FontNameResolver;
import com.fenlerel.office.fonts.FontManager;
import com.fenlerel.office.fonts.FontManager.LoadedFont;
import com.fenlerel.office.util.MutableBoolean;
import com.fenlerel.office.util.TextUtils2;

/**
 * Owns a HostedTextPaint and all text-measurement logic for one run of
 * characters that share the same font style.
 */
public class StyledTextMeasurer {

  private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

  private float cachedBaseline;

  private String resolvedFontPath;

  private float appliedTextSize;

  // Symbol font support
  private boolean symbolFont = false;

  // Scratch arrays for filling of widths and chars
  private final float[] widthBufferA = new float[256];
  private final float[] widthBufferB = new float[256];
  private final float[] widthBufferC = new float[256];
  private final char[]  charBufferA  = new char[256];
  private final char[]  charBufferB  = new char[256];

  // Private-use mappers for symbol fonts
  PrivateUseMapper   plainMapper     = new PrivateUseMapper();
  WingdingsMapper    wingdingsMapper = new WingdingsMapper();
  SymbolMapper       symbolMapper    = new SymbolMapper();
  CharMapper         activeMapper    = null;

  private String  _name;
  private String  mappedFontName; // normalized font name used for the font lookup
  private int     _color;
  private float   textSize;
  private int     scriptPosition;       // 0 = normal, otherwise superscript / subscript
  private int     extraSpacing;
  private boolean extraSpacingEnabled = true;
  private boolean bold;
  private boolean _italic;
  private int     underlineType;
  private int     highlight;
  private int     backgroundColor;
  private boolean shadow;
  private boolean outline;
  private boolean emboss;
  private int     capsMode;             // 0 = off, 2 = all caps, otherwise small caps

  // Dirty flags — one bit per property
  private static final byte DIRTY_FONT    = 0x01;
  private static final byte DIRTY_STYLE   = 0x02; // bold / italic
  private static final byte DIRTY_SIZE    = 0x04; // textSize / scriptPosition
  private static final byte DIRTY_COLOR   = 0x08;
  private byte dirtyFlags = (byte)(DIRTY_FONT | DIRTY_STYLE | DIRTY_SIZE | DIRTY_COLOR);

  private HostedTextPaint paint;

  // ── Dirty-flag helpers ────────────────────────────────────────────────────

  private boolean hasFontChange()  { return (dirtyFlags & DIRTY_FONT)  != 0; }
  private boolean hasSizeChange()  { return (dirtyFlags & DIRTY_SIZE)  != 0; }
  private boolean hasStyleChange() { return (dirtyFlags & DIRTY_STYLE) != 0; }
  private boolean hasColorChange() { return (dirtyFlags & DIRTY_COLOR) != 0; }

  /**
   * Probe array for {@link #getBaselineOffset()}.
   * Allocated once as a static final constant to avoid per-call garbage.
   */
  private static final char[] PROBE_CHARS = { 'a' };

  // ── Constructor ───────────────────────────────────────────────────────────

  public StyledTextMeasurer(DrawingCanvas host) {
    this._name           = "Times New Roman";
    this.mappedFontName  = TextUtils2.normalizeFontName("Times New Roman");
    this._color          = Color.BLACK;
    this.textSize        = 11.0f;
    this.scriptPosition  = 0;
    this.backgroundColor = 0xFF000000;
    this.paint           = new HostedTextPaint(host);

    paint.setAntiAlias(true);
    paint.setSubpixelText(true);
    // With device kerning and ligatures off, each character's width does not depend on its
    // neighbours, so the per-character widths from getTextWidths can be summed and split into runs.
    paint.setFlags(paint.getFlags() & ~Paint.DEV_KERN_TEXT_FLAG);
    paint.setFontFeatureSettings("'liga' 0, 'clig' 0");
    // Every dirty bit starts set, so this first call pushes typeface, colour and size into the new
    // paint.
    applyPendingStyle();
  }

  // ── Scripting helpers ─────────────────────────────────────────────────────

  /**
   * Returns the backgroundColor.
   * @return int
   */
  public int getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * Returns the bold.
   * @return boolean
   */
  public boolean isBold() {
    return bold;
  }

  /**
   * Returns the color.
   * @return int
   */
  public int getTextColor() {
    return _color;
  }

  /**
   * Returns the emboss.
   * @return boolean
   */
  public boolean isEmboss() {
    return emboss;
  }

  /**
   * Returns the font name.
   * @return String
   */
  public String getFontName() {
    return (_name == null) ? "Times New Roman" : _name;
  }

  /**
   * Returns the highlight.
   * @return int
   */
  public int getHighlight() {
    return highlight;
  }

  /**
   * Returns the italic.
   * @return boolean
   */
  public boolean isItalic() {
    return _italic;
  }

  /**
   * Returns the outline.
   * @return boolean
   */
  public boolean isOutline() {
    return outline;
  }

  /**
   * Returns the script position.
   * @return int
   */
  public int getScriptPosition() {
    return scriptPosition;
  }

  /**
   * Returns the shadow.
   * @return boolean
   */
  public boolean isShadow() {
    return shadow;
  }

  /**
   * Returns the fontSize.
   * @return float
   */
  public float getTextSize() { return textSize; }

  /**
   * Returns the underlineType.
   * @return int
   */
  public int getUnderlineType() { return underlineType; }

  public boolean isSymbolFont() {
    return symbolFont;
  }

  // ── Font path ─────────────────────────────────────────────────────────────

  public String getFontPath() {
    applyPendingStyle();
    // applyPendingStyle stores the path of a font FontManager loaded. It leaves null after the
    // platform fallback, so only then is the resolver asked.
    if (resolvedFontPath == null)
      resolvedFontPath = FontNameResolver.getInstance().findFontPath(getFontName(), getStyle());
    return resolvedFontPath;
  }

  public int getStyle() {
    int s = Typeface.NORMAL;
    if (isBold())   s |= Typeface.BOLD;
    if (isItalic()) s |= Typeface.ITALIC;
    return s;
  }

  // ── Lazy font / size management ───────────────────────────────────────────

  /** Applies only the dirty properties to the underlying Paint object. */
  public void applyPendingStyle() {
    // Nothing has changed since the last apply, so the paint is already up to date.
    if (dirtyFlags == 0) return;

    if (hasFontChange() || hasStyleChange()) {
      int typefaceStyle = 0;

      if (bold)
        typefaceStyle = _italic ? Typeface.BOLD_ITALIC : Typeface.BOLD;
      else if (_italic)
        typefaceStyle = Typeface.ITALIC;

      LoadedFont loadedFont = FontManager.getTypeface2(paint.getHost().getContext(), mappedFontName, typefaceStyle);
      Typeface typeface = null;
      if (loadedFont != null) {
        typeface = loadedFont.getTypeface();
        resolvedFontPath = loadedFont.getPath();
      }

      // Fall back to the platform font manager if FontManager failed to load the typeface.
      if (typeface == null) {
        typeface = Typeface.create(_name, typefaceStyle);
        resolvedFontPath = null; // path unknown for the platform fallback
      }

      // The mapper is chosen only for symbol fonts. Every reader checks symbolFont before using
      // activeMapper, so a mapper left from an earlier font is ignored.
      if (symbolFont)
        // A loaded font file gets the plain private-use mapping,
        // otherwise a built-in mapper is used when one exists
        if (this.resolvedFontPath != null) {
          this.activeMapper = plainMapper;
        } else {
          if (mappedFontName.equals("WINGDINGS"))
            this.activeMapper = wingdingsMapper;
          else if (mappedFontName.equals("SYMBOL"))
            this.activeMapper = symbolMapper;
          else
            this.activeMapper = null;
        }

      paint.setTypeface(typeface);

      // Synthesize bold/italic that the font family doesn't support natively.
      int missing = typefaceStyle & ~typeface.getStyle();
      paint.setFakeBoldText((missing & Typeface.BOLD) != 0);
      if ((missing & Typeface.ITALIC) != 0)
        paint.setTextSkewX(-0.25f);
      else
        paint.setTextSkewX(0f);

      // A negative value tells getBaselineOffset to measure the baseline again.
      cachedBaseline = -1f;
    }

    if (hasColorChange())
      paint.setColor(_color);

    if (hasSizeChange()) {
      // This is the real size. ensureScaledSize calls this method first and then replaces the size
      // for super/subscript, so that order must stay.
      paint.setTextSize(textSize);
      appliedTextSize = textSize;
      cachedBaseline  = -1f;
    }

    dirtyFlags = 0;
  }

  /**
   * Ensures the paint's text size reflects the effective size, accounting for script position.
   * Used by measurement methods that must use the scaled size.
   */
  private void ensureScaledSize() {
    applyPendingStyle();
    if (scriptPosition != 0) {
      // For example, 12pt superscript text is measured at 12 * 0.67 = 8.04.
      float expected = textSize * 0.67f;
      if (appliedTextSize != expected) {
        paint.setTextSize(expected);
        appliedTextSize = expected;
        cachedBaseline = -1f;
      }
    }
  }

  /**
   * Ensures the paint's text size is restored to the real textSize.
   * Called by the unscaled metric getters such as {@link #getLineSpacing()} so that they reflect the font size
   * rather than the script-scaled size.
   */
  private void ensureUnscaledSize() {
    applyPendingStyle();
    if (scriptPosition != 0 && appliedTextSize != textSize) {
      paint.setTextSize(textSize);
      appliedTextSize = textSize;
    }
  }

  // ── Scratch-buffer helpers ────────────────────────────────────────────────

  /**
   * Returns a float scratch buffer (A) of at least {@code length} elements.
   *
   * @param length number of elements required
   * @return float array of capacity >= length
   */
  final float[] obtainWidthsA(int length) {
    // The scratch methods return the shared field when it is big enough, so the contents last only
    // until the next call that uses the same letter. Use A, then B, then C when calls nest: the
    // public methods hold A, fillSmallCaps holds B and chars A, and fillWidthsRun holds chars B
    // and C. Requests over 256 get a fresh array.
    return length <= widthBufferA.length ? widthBufferA : new float[length];
  }

  /**
   * Returns a scratch float buffer (B) for use inside methods that may run while buffer A is held.
   *
   * @param length number of elements required
   * @return float array of capacity >= length
   */
  final float[] obtainWidthsB(int length) {
    return length <= widthBufferB.length ? widthBufferB : new float[length];
  }

  /**
   * Returns a scratch float buffer (C) for use inside fillWidthsRun, which is called from contexts that may
   * already hold buffers A or B.
   *
   * @param length number of elements required
   * @return float array of capacity >= length
   */
  final float[] obtainWidthsC(int length) {
    return length <= widthBufferC.length ? widthBufferC : new float[length];
  }

  /**
   * Returns a char scratch buffer of at least {@code length} elements.  Uses buffer A.
   *
   * @param length number of elements required
   * @return char array of capacity >= length
   */
  final char[] obtainCharsA(int length) {
    return length <= charBufferA.length ? charBufferA : new char[length];
  }

  /**
   * Returns a char scratch buffer of at least {@code length} elements.  Uses buffer B, allowing nesting with
   * a preceding call to obtainCharsA in the same call stack.
   *
   * @param length number of elements required
   * @return char array of capacity >= length
   */
  final char[] obtainCharsB(int length) {
    return length <= charBufferB.length ? charBufferB : new char[length];
  }

  // ── Measurement ──────────────────────────────────────────────────────────

  /**
   * Measures the tight (ink) bounding rectangle of {@code str[start..end)} at the script-scaled size.
   */
  public void getTextBounds(String str, int start, int end, Rect outBounds) {
    ensureScaledSize();
    paint.getTextBounds(str, start, end, outBounds);
  }

  // ── Character measurement ─────────────────────────────────────────────────

  private void fillWidths(CharSequence cs, float[] widths, int offset, int count) {
    // The characters are measured through the symbol mapper. The identity check stops the mapper
    // from being made its own source.
    if (this.symbolFont && this.activeMapper != null) {
      if (cs != activeMapper) {
        activeMapper.setSource(cs);
        cs = activeMapper;
      }
    }
    if (capsMode != 0) {
      fillSmallCaps(cs, widths, offset, count);
    } else {
      fillWidthsRun(cs, offset, offset + count, widths);
    }

    // The source is cleared so the mapper does not keep the caller's text.
    if (this.symbolFont && this.activeMapper != null) {
      activeMapper.setSource(null);
    }

    // Only entries with a visible advance get the spacing, so zero-width entries stay zero. The
    // widths are indexed from 0 because fillWidthsRun fills from 0.
    if (extraSpacingEnabled && extraSpacing != 0) {
      for (int k = 0; k < count; k++) {
        if (widths[k] > 1e-6f) {
          widths[k] += extraSpacing;
        }
      }
    }
  }

  /**
   * Fills {@code widths} with one entry per character for {@code cs[startOffset..endOffset-1]}, measuring
   * surrogate pairs and other characters in separate slices.
   *
   * @param cs          source characters
   * @param startOffset first character index to measure (inclusive)
   * @param endOffset   last character index to measure (exclusive)
   * @param widths      output array, filled from index 0; must have capacity >= endOffset - startOffset
   */
  private void fillWidthsRun(CharSequence cs, int startOffset, int endOffset, final float[] widths) {
    // The output always starts at index 0, whatever startOffset is.
    int length = endOffset - startOffset;
    final char[] charBuffer = obtainCharsB(length);
    TextUtils2.getChars(cs, charBuffer, 0, startOffset, length);

    // Measure in maximal surrogate / non-surrogate slices individually.
    final float[] rw = obtainWidthsC(length);
    int offset = 0;
    while (offset < length) {
      int end = offset;
      // surrogate slice
      while (end < length && Character.isHighSurrogate(charBuffer[end])) end += 2;
      if (end > offset) {
        paint.getTextWidths(charBuffer, offset, end - offset, rw);
        System.arraycopy(rw, 0, widths, offset, end - offset);
        offset = end;
      }
      // non-surrogate slice
      end = offset;
      while (end < length && !Character.isHighSurrogate(charBuffer[end])) end++;
      if (end > offset) {
        paint.getTextWidths(charBuffer, offset, end -offset, rw);
        System.arraycopy(rw, 0, widths, offset, end - offset);
        offset = end;
      }
    }
  }

  private void fillSmallCaps(CharSequence cs, float[] widths, int offset, int count) {
    // Runs are found by comparing this string with the original position by position. Indexes into
    // upperStr are therefore used as indexes into cs.
    String upperStr = upperSameLength(cs.toString());

    if (capsMode == 2) {
      // All caps: every character is measured uppercase at full size.
      fillWidthsRun(upperStr, offset, offset + count, widths);
    } else { // small caps: characters changed by upper-casing are measured at a reduced size
      final float[] runWidths= obtainWidthsB(count);
      final int endOffset = offset + count;
      MutableBoolean isFull = new MutableBoolean();
      // The buffer is sized offset + count so characters keep their cs indexes, which findRunEnd
      // uses.
      char[] charBuffer = obtainCharsA(offset + count);
      TextUtils2.copyChars(cs, charBuffer, offset, count);
      int runStart = offset;
      for (int i = offset; i < endOffset; ) {
        int runEnd = findRunEnd(upperStr, charBuffer, i, endOffset, isFull);
        // A full run is one that upper-casing left unchanged, so it is measured at the current
        // size.
        if (isFull._value) {
          fillWidthsRun(upperStr, runStart, runEnd, runWidths);
          // This maps cs indexes back to the 0-based widths array.
          int correction = runStart - offset;
          for (int j = 0; j < runEnd - runStart; j++) {
            widths[j + correction] = runWidths[j];
          }
          i = runEnd;
          runStart = runEnd;
        } else {
          float saved = paint.getTextSize();
          // The size is 72% of the current paint size, which may already be script-scaled. For
          // example, 12pt gives 8.64, and 12pt superscript gives 8.04 * 0.72 ≈ 5.79. The size is
          // put back after measuring.
          paint.setTextSize(saved * 0.72f);
          fillWidthsRun(upperStr, runStart, runEnd, runWidths);
          int correction = runStart - offset;
          for (int j = 0; j < runEnd - runStart; j++) {
            widths[j + correction] = runWidths[j];
          }
          paint.setTextSize(saved);
          i = runEnd;
          runStart = runEnd;
        }
      }
    }
  }

  private static String upperSameLength(String s) {
    char[] c = s.toCharArray();
    for (int i = 0; i < c.length; i++)
      c[i] = Character.toUpperCase(c[i]);
    return new String(c);
  }

  private float measureRangeWidth(CharSequence text, int start, int end) {
    return measureStringWidth(text.subSequence(start, end).toString());
  }

  // ── String measurement ────────────────────────────────────────────────────

  private float measureStringWidth(String str) {
    ensureScaledSize();
    Rect bounds = new Rect();
    int endOffset = str.length();

    // Apply caps transformation.
    String upperStr = upperSameLength(str);
    String caseStr = upperStr;
    // The mapping is applied after upper-casing. charBuffer keeps the unmapped original for the
    // run comparison.
    if (symbolFont && this.activeMapper != null) {
      activeMapper.setSource(upperStr);
      upperStr = activeMapper.toString();
      activeMapper.setSource(null);
    }

    float totalWidth = 0;
    // In all-caps mode this is the ink width of the whole string. The other branch sums advances
    // instead.
    if (capsMode == 2) {
      // All characters uppercase — measure the entire string in one call.
      paint.getTextBounds(upperStr, 0, endOffset, bounds);
      totalWidth = bounds.width();
    } else {
      MutableBoolean isFull = new MutableBoolean();
      final float[] runWidths = obtainWidthsB(endOffset);
      char[] charBuffer = obtainCharsA(endOffset);
      TextUtils2.copyChars(str, charBuffer, 0, endOffset);
      for (int i = 0, runStart = 0; i < endOffset; ) {
        int runEnd = findRunEnd(caseStr, charBuffer, i, endOffset, isFull);
        if (isFull._value) {
          paint.getTextBounds(upperStr, runStart, runEnd, bounds);
          int length = runEnd - runStart;
          float runWidth = 0;
          fillWidthsRun(upperStr, runStart, runStart + length, runWidths);
          for (int j = 0; j < length; j++) {
              runWidth += runWidths[j];
          }
          totalWidth += runWidth;
          i = runEnd;
          runStart = runEnd;
        } else {
          float saved = paint.getTextSize();
          paint.setTextSize(saved * 0.72f);
          int length = runEnd - runStart;
          float runWidth = 0;
          fillWidthsRun(upperStr, runStart, runStart + length, runWidths);
          for (int j = 0; j < length; j++) {
            runWidth += runWidths[j];
          }
          totalWidth += runWidth;
          paint.setTextSize(saved);
          i = runEnd;
          runStart = runEnd;
        }
      }
    }
    return totalWidth;
  }

  // ── Public measurement API ────────────────────────────────────────────────

  public float measureAdvanceRange(CharSequence text, int start, int end) {
    float totalWidth = 0;
    if (text != null) {
      ensureScaledSize();
      int length = end - start;
      // widths[0..length) corresponds to text[start..end).
      float[] widths = obtainWidthsA(length);
      fillWidths(text, widths, start, length);
      for (int i = 0; i < length; i++) {
        totalWidth += widths[i];
      }
    }
    return totalWidth;
  }

  /**
   * Measures the total advance width of {@code text}.
   */
  public float measureAdvance(CharSequence text) {
    float totalAdvance = 0;
    if (text != null) {
      ensureScaledSize();
      int length = text.length();
      float[] widths = obtainWidthsA(length);
      fillWidths(text, widths, 0, length);
      for (int i = 0; i < length; i++)
        totalAdvance += widths[i];
    }
    return totalAdvance;
  }

  /**
   * The result may be the shared scratch array. It can be longer than the text, only the first
   * text.length() entries are valid, and the next measurement on this object overwrites it.
   */
  public float[] getCharAdvances(CharSequence text) {
    if (text == null)
      return null;
    ensureScaledSize();
    int length = text.length();
    float[] widths = obtainWidthsA(length);
    fillWidths(text, widths, 0, length);

    return widths;
  }

  /**
   * Measures the visible ink width of {@code text[start..end)}.
   */
  public float measureVisibleWidth(CharSequence text, int start, int end) {
    if (text == null)
      return 0;
    // With caps on, this uses the caps-aware width of the same range.
    if (capsMode != 0)
      return measureRangeWidth(text, start, end);

    ensureScaledSize();
    Rect bounds = new Rect();
    if (symbolFont && activeMapper != null) {
      if (text != activeMapper) {
        activeMapper.setSource(text);
        text = activeMapper;
      }
    }
    // When text is plainMapper, subSequence and toString give the already mapped characters.
    String str = text.subSequence(start, end).toString();
    // Ink bounds leave out side bearings, so this can differ from the sum of advances.
    paint.getTextBounds(str, 0, end - start, bounds);
    if (symbolFont && activeMapper != null) {
      activeMapper.setSource(null);
    }
    return bounds.width();
  }

  public float measureWidth(String str) {
    if (str == null)
      return 0;
    if (capsMode != 0)
      return measureStringWidth(str);

    ensureScaledSize();
    Rect bounds = new Rect();
    int length = str.length();
    if (symbolFont && activeMapper != null) {
      activeMapper.setSource(str);
      // The mapped string has the same length as str, so length still fits.
      paint.getTextBounds(activeMapper.toString(), 0, length, bounds);
      activeMapper.setSource(null);
    } else {
      paint.getTextBounds(str, 0, length, bounds);
    }
    return bounds.width();
  }

  // ── Dimensions ────────────────────────────────────────────────────────────

  public float getLineSpacing() {
    // Spacing uses the real size, so super/subscript text does not shrink the line height.
    ensureUnscaledSize();
    return paint.getFontSpacing();
  }

  /**
   * Returns the scaled ascent (baseline-to-top distance) for the current font state.
   */
  public float getScaledAscent() {
    ensureScaledSize();
    paint.getFontMetrics(fontMetrics);
    return -fontMetrics.ascent;
  }

  /**
   * Returns the ink-based baseline offset: the distance from the top of the block to the baseline.
   * Computed as {@code -textBounds(PROBE_CHARS).top} for the current font state, caching the result.
   * Falls back to a fraction of the font ascent when the probe has no ink above the baseline.
   */
  public float getBaselineOffset() {
    ensureScaledSize();
    // This is computed once per font and size state. The size and style changes set it back to -1.
    if (cachedBaseline < 0) {
      Rect bounds = new Rect();
      paint.getTextBounds(PROBE_CHARS, 0, 1, bounds);
      float baseline = -bounds.top;
      if (baseline <= 0) {
        paint.getFontMetrics(fontMetrics);
        // For example, an ascent of -10 gives a baseline of 5.7.
        baseline = 0.57f * -fontMetrics.ascent;
      }
      cachedBaseline = baseline;
    }
    return cachedBaseline;
  }

  /**
   * Returns the scaled descent (baseline-to-bottom distance) for the current font state.
   */
  public float getScaledDescent() {
    ensureScaledSize();
    paint.getFontMetrics(fontMetrics);
    return fontMetrics.descent;
  }

  /**
   * Returns the descent for the current font at the real (unscaled) font size.
   *
   * @return positive descent value (distance from baseline to bottom)
   */
  public float getDescent() {
    ensureUnscaledSize();
    paint.getFontMetrics(fontMetrics);
    return fontMetrics.descent;
  }

  /**
   * Returns the ascent for the current font at the real (unscaled) font size.
   *
   * @return positive ascent value (distance from baseline to top)
   */
  public float getAscent() {
    ensureUnscaledSize();
    paint.getFontMetrics(fontMetrics);
    return -fontMetrics.ascent;
  }

  /**
   * Returns the leading for the current font at the real (unscaled) font size.
   *
   * @return leading value (distance between lines of text)
   */
  public float getLeading() {
    ensureUnscaledSize();
    paint.getFontMetrics(fontMetrics);
    return fontMetrics.leading;
  }

  // ── Style copying ─────────────────────────────────────────────────────────

  public void copyStyleTo(StyledTextMeasurer dest) {
    // On dest these setters set dirty bits, but the assignment below replaces them with the
    // source's pending bits.
    dest.setFontName(getFontName());
    dest.setTextColor(getTextColor());
    dest.setTextSize(getTextSize());
    dest.setBold(isBold());
    dest.setItalic(isItalic());
    dest.setHighlight(getHighlight());
    dest.setBackgroundColor(getBackgroundColor());
    dest.setUnderlineType(getUnderlineType());
    dest.setScriptPosition(getScriptPosition());
    dest.setShadow(isShadow());
    dest.setOutline(isOutline());
    dest.setEmboss(isEmboss());
    dest.setCapsMode(getCapsMode());
    // dest gets the source's paint state plus the source's pending changes, so its next apply
    // gives the same result.
    dest.dirtyFlags = dirtyFlags;
    dest.cachedBaseline = cachedBaseline;
    dest.resolvedFontPath = resolvedFontPath;
    dest.appliedTextSize = appliedTextSize;
    dest.activeMapper = activeMapper == plainMapper ? dest.plainMapper
                      : activeMapper == wingdingsMapper ? dest.wingdingsMapper
                      : activeMapper == symbolMapper ? dest.symbolMapper : null;
    // copy paint attributes
    dest.paint.set(paint);
    // share this paint's host
    dest.paint.setHost(paint.getHost());
    // This applies this object's own pending state, not dest's.
    applyPendingStyle();
  }

  // ── Helpers ───────────────────────────────────────────────────────────────

  public int getCapsMode() {
    return capsMode;
  }

  public boolean hasTextEffect() {
    return shadow || outline || emboss;
  }

  /**
   * Returns {@code true} when a caps mode is set.
   */
  public boolean isCapsEnabled() {
    return capsMode != 0;
  }

  public void commitEffects() {
    // Turning effects off marks the style dirty, so the typeface is applied again.
    if (hasTextEffect())
      dirtyFlags |= DIRTY_STYLE;
    shadow = false;
    outline = false;
    emboss = false;
  }

  public void markAllDirty() {
    dirtyFlags = (byte)(DIRTY_FONT | DIRTY_STYLE | DIRTY_SIZE | DIRTY_COLOR);
  }

  /**
   * Gets the paint.
   * @return Paint
   */
  public HostedTextPaint getPaint() {
    ensureScaledSize();
    return paint;
  }

  public void setBackgroundColor(int backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  public void setBold(boolean bold) {
    if (this.bold != bold) { dirtyFlags |= DIRTY_STYLE; this.bold = bold; }
  }

  public void setCapsMode(int capsMode) {
    if (this.capsMode != capsMode) {
      dirtyFlags |= DIRTY_STYLE;
      this.capsMode = capsMode;
    }
  }

  public void setEmboss(boolean emboss) {
    // Shadow, outline and emboss exclude each other. A change to one clears the other two, even
    // when it turns that one off.
    if (this.emboss != emboss) {
      dirtyFlags |= DIRTY_STYLE;
      this.emboss = emboss;
      shadow = false;
      outline = false;
    }
  }

  public void setExtraSpacing(int extraSpacing) {
    this.extraSpacing = extraSpacing;
  }

  public void setExtraSpacingEnabled(boolean extraSpacingEnabled) {
    this.extraSpacingEnabled = extraSpacingEnabled;
  }

  /**
   * Sets the fontName.
   * @param name The fontName to set
   */
  public void setFontName(String name) {
    if (name == null)
      name = "Times New Roman";
    // _name is never null here: the constructor sets it and null names become the default.
    if (_name.compareTo(name) != 0) {
      // setMappedFontName overwrites _name with the normalized name. The next line restores the
      // display name, so this order must stay. If the normalized name is unchanged, nothing is
      // marked dirty.
      setMappedFontName(TextUtils2.normalizeFontName(name));
      _name = name;
    }
  }

  /**
   * Note - this flag will effect the fontPath !
   * @param italic The italic to set
   */
  public void setItalic(boolean italic) {
    if (_italic != italic) { dirtyFlags |= DIRTY_STYLE; _italic = italic; }
  }

  public void setMappedFontName(String mappedFontName) {
    if (mappedFontName == null)
      mappedFontName = "Times New Roman";

    if (this.mappedFontName.compareTo(mappedFontName) != 0) {
      dirtyFlags |= DIRTY_FONT;
      _name = mappedFontName;
      this.mappedFontName = mappedFontName;
      // The cheap length and first-character checks come before the string compares. Matching is
      // exact, so the name must already be normalized.
      symbolFont = mappedFontName.length() > 7 && mappedFontName.charAt(0) == 'W' && (mappedFontName.equals("WEBDINGS") ||
                                                                                     mappedFontName.equals("WINGDINGS") ||
                                                                                     mappedFontName.equals("WINGDINGS 2") ||
                                                                                     mappedFontName.equals("WINGDINGS 3")) ||
                   mappedFontName.equals("SYMBOL");
    }
  }

  public void setOutline(boolean outline) {
    if (this.outline != outline) {
      dirtyFlags |= DIRTY_STYLE;
      this.outline = outline;
      shadow = false;
      emboss = false;
    }
  }

  public void setScriptPosition(int scriptPosition) {
    if (scriptPosition != this.scriptPosition) {
      // The size bit is set so the scaled or unscaled size is applied again.
      dirtyFlags |= DIRTY_SIZE;
      this.scriptPosition = scriptPosition;
    }
  }

  public void setShadow(boolean shadow) {
    if (this.shadow != shadow) {
      dirtyFlags |= DIRTY_STYLE;

      this.shadow = shadow;
      outline = false;
      emboss = false;
    }
  }

  /**
   * Sets the color.
   * @param color The color to set
   */
  public void setTextColor(int color) {
    if (_color != color) { dirtyFlags |= DIRTY_COLOR; _color = color; }
  }

  public void setTextSize(float fontSize) {
    if (this.textSize != fontSize) { dirtyFlags |= DIRTY_SIZE; this.textSize = fontSize; }
  }

  public void setHighlight(int highlight) {
    this.highlight = highlight;
  }

  public void setUnderlineType(int underlineType) {
    this.underlineType = underlineType;
  }

  static class PrivateUseMapper implements CharMapper {

    CharSequence sourceText;

    PrivateUseMapper(CharSequence text) {
      sourceText = text;
    }

    PrivateUseMapper() {
    }

    public void setSource(CharSequence source) {
      sourceText = source;
    }

    public char charAt(int index) {
      // This keeps the low byte and moves it into U+F000..U+F0FF. For example, 'A' (0x41) becomes
      // 0xF041.
      return (char)((sourceText.charAt(index) & 0xff) | 0xF000);
    }

    public void getChars(int sourceBegin, int sourceEnd, char[] destination, int destinationBegin) {
      TextUtils2.getChars(sourceText, destination, destinationBegin, sourceBegin, sourceEnd - sourceBegin);
      for (int i = destinationBegin, e = destinationBegin + sourceEnd - sourceBegin; i < e; i++) {
        destination[i] = (char)((destination[i] & 0xff) | 0xF000);
      }
    }

    public int length() {
      return sourceText.length();
    }

    public CharSequence subSequence(int start, int end) {
      // The slice stays wrapped, so it is still mapped and does not share the parent's source.
      return new PrivateUseMapper(sourceText.subSequence(start, end));
    }

    @Override
    public String toString() {
      int n = length();
      StringBuilder sb = new StringBuilder(n);
      for (int i = 0; i < n; i++) {
        sb.append(charAt(i));
      }
      return sb.toString();
    }
  };

  /**
   * Returns the end of the run starting at {@code start} in which the characters either all match or all
   * differ between {@code surrogatedrep} and {@code charbuf}; {@code isFull} receives whether they match.
   */
  public int findRunEnd(String surrogatedrep, char[] charbuf, int start, int end, MutableBoolean isFull) {
    // A surrogate pair is compared as one unit, so a pair is never split across runs. The result
    // is always at least start + 1, which lets the callers' loops move forward. Callers must pass
    // start < end, and surrogatedrep must have at least end chars.
    boolean identical;
    int i;
    // Any surrogate value that has a following char starts a two-char unit.
    if (charbuf[start] >= 0xD800 && charbuf[start] <= 0xDFFF && start + 1 < end) {
      identical = surrogatedrep.charAt(start) == charbuf[start] && surrogatedrep.charAt(start + 1) == charbuf[start + 1];
      i = start + 2;
    } else {
      identical = surrogatedrep.charAt(start) == charbuf[start];
      i = start + 1;
    }

    if (isFull != null)
      isFull._value = identical;

    if (i < end) {
      if (identical) {
        while (i < end) {
          if (charbuf[i] >= 0xD800 && charbuf[i] <= 0xDFFF && i + 1 < end) {
            if (surrogatedrep.charAt(i) == charbuf[i] && surrogatedrep.charAt(i + 1) == charbuf[i + 1])
              i += 2;
            else
              break;
          } else {
            if (surrogatedrep.charAt(i) == charbuf[i])
              ++i;
            else
              break;
          }
        }
      } else {
        while (i < end) {
          if (charbuf[i] >= 0xD800 && charbuf[i] <= 0xDFFF && i + 1 < end) {
            if (surrogatedrep.charAt(i) == charbuf[i] && surrogatedrep.charAt(i + 1) == charbuf[i + 1])
              break;
            else
              i += 2;
          } else {
            if (surrogatedrep.charAt(i) != charbuf[i])
              ++i;
            else
              break;
          }
        }
      }
    }
    return i;
  }
}
