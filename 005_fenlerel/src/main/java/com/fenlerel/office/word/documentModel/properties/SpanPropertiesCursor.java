/*
 * Resolves character (span) formatting at one text position at a time and caches it until the
 * cursor leaves the current span. The cursor walks a span iterator from the piece table.
 * setPosition must run before any query. The first query after it loads the span's own properties
 * and updates the table resolver for that position. Lookups fall back from the span's own
 * properties to its character style, paragraph style, document defaults and table style.
 * applyToRun writes the result into a canvas text style, and fillRenderInfo fills a CharProperties
 * record for drawing.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.office.util.ArrayUtils;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.implementation.ExtendedListIterator;
import com.fenlerel.office.word.documentModel.implementation.PropertiesHolder;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.view.BoxMaster.BoxDrawer.CharProperties;
import com.fenlerel.office.word.view.render.PageCanvas;
import com.fenlerel.office.word.view.render.TextStyle;

public final class SpanPropertiesCursor extends ElementPropertiesCursorBase
{
  private TablePropertyResolver tablePropertyResolver;
  private ElementsTreeIterator<PropertiesHolder> elementIterator;
  /**
   * documentHash is -1 until a model has been seen. _position through spanEnd is the range in
   * which setPosition can take its cheap path.
   */
  private int documentHash = -1, _position, spanEnd;
  /**
   * The span properties the iterator returned at the last full repositioning; getters copy them
   * into cachedProperties on first use.
   */
  private ElementProperties currentElementProperties;
  private ElementProperties cachedProperties;
  private DocumentModelCore pieceTable;

  private Style paragraphStyle;
  private boolean paragraphStyleResolved;

  private Style charStyle;
  private boolean charStyleResolved;

  /**
   * Last position covered by the resolved paragraph style; setPosition keeps that style while
   * moving forward up to here.
   */
  private int paragraphEnd;
  /**
   * flagValue holds the hidden flag and flagCached says it is valid; setPosition clears both on a
   * full repositioning.
   */
  private boolean flagValue = false;
  private boolean flagCached = false;
  /**
   * When set, getTextColor returns opaque black without looking at any property.
   */
  private boolean autoTextColor = false;
  /**
   * Passed to the table resolver when the properties are next loaded lazily.
   */
  private boolean updateForced;

  /**
   * True if the span is all caps or its own properties set a spacing, shadow, textPosition or
   * emphasisMark value; inherited styles are not consulted for the last four.
   */
  @Override
  public boolean needsSpecialHandling()
  {
    return hasSpecialGlyph()
        || this.getSpacingValue() != -1
        || this.getShadowValue() != -1
        || this.hasUnderlineProperty()
        || this.hasStrikeProperty();
  }

  public SpanPropertiesCursor(TablePropertyResolver tablePropertyResolver)
  {
    this.tablePropertyResolver = tablePropertyResolver;
  }

  public SpanPropertiesCursor()
  {
    this(new TablePropertyResolver());
  }

  public void setPosition(DocumentModel model,
                          DocumentModelCore pieceTable, int position)
  {
    setPosition(model, pieceTable, position, false);
  }

  public void setPosition(DocumentModel model,
                          DocumentModelCore pieceTable, int position, boolean forced)
  {
    setPosition(model, pieceTable, position, forced, false);
  }

  /**
   * Takes the cheap path when the new position lies between the current position and spanEnd with
   * the same piece table, model and version. Only _position moves then, so autoTextColor and
   * forced are ignored. For example, with _position 10 and spanEnd 15, position 12 keeps every
   * cache.
   */
  public void setPosition(DocumentModel model,
                          DocumentModelCore pieceTable, int position, boolean forced, boolean autoTextColor)
  {
    if (_position <= position && position <= spanEnd &&
        this.pieceTable == pieceTable &&
        this.model == model &&
        documentHash == model.getDocumentVersion())
      _position = position;
    else
    {
      // Clamps past-the-end positions to the last character.
      int pos = Math.min(position, pieceTable.getTextLength() - 1);
      flagValue = false;
      flagCached = false;
      this.autoTextColor = autoTextColor;
      cachedProperties = null;

      // A new model version or piece table makes the iterator stale, so a fresh lookup is forced.
      if (documentHash != model.getDocumentVersion() || this.pieceTable != pieceTable)
        elementIterator = null;
      // A position exactly one past spanEnd continues the existing iterator instead of asking the
      // piece table for a new one; e.g. spanEnd 15 and pos 16 reads the next span.
      if (elementIterator != null && pos == spanEnd + 1)
      {
        spanEnd = elementIterator.nextPosition();
        currentElementProperties = elementIterator.next();
      }
      else
      {
        elementIterator = pieceTable.
                getIterator(pos, ElementPropertiesType.spanProperties);
        spanEnd = elementIterator.nextPosition();
        currentElementProperties = elementIterator.next();
      }

      // The character style belongs to the span, so it is dropped on every full repositioning.
      charStyleResolved = false;

      if (this.paragraphStyleResolved)
      {
        // Runs before documentHash and _position are updated, so it compares against the old
        // position and old version: moving backwards, past paragraphEnd or to a new version forces
        // the paragraph style to be looked up again.
        if (_position >= pos || pos > paragraphEnd ||
            documentHash != model.getDocumentVersion())
          paragraphStyleResolved = false;
      }

      _position = pos;
      this.model = model;
      this.documentHash = model.getDocumentVersion();
      this.pieceTable = pieceTable;
      this.updateForced = forced;
    }
  }

  /**
   * Points the table resolver at the current position.
   */
  private void refresh(boolean forced)
  {
    tablePropertyResolver.updateForPosition(this.model, pieceTable, _position, forced);
  }

  /**
   * With model null, the next setPosition cannot match the cheap-path test and does a full lookup.
   */
  public void clear()
  {
    _position = -1;
    model = null;
    documentHash = -1;
    pieceTable = null;
    cachedProperties = null;
    charStyle = null;
    paragraphStyle = null;
    paragraphStyleResolved = false;
    charStyleResolved = false;
    elementIterator = null;
  }

  /**
   * Called lazily by every getter that finds cachedProperties null; the table resolver is only
   * updated here, not in setPosition.
   */
  private void loadCurrentProperties()
  {
    cachedProperties = currentElementProperties;

    this.refresh(this.updateForced);
  }

  public int getSpanEnd()
  {
    return spanEnd;
  }

  /**
   * Each value goes through getPropertyOrDefault, so it takes the span's own setting, then style
   * and default fallbacks, then the document property.
   */
  public void applyToRun(PageCanvas canvas)
  {
    TextStyle ts = canvas.getLayer();

    IntProperty charStyleId = (IntProperty) getPropertyOrDefault(SpanProperties.charStyleId);
    ts.setFontName(this.model.getFontNameAt(charStyleId.getValue()));

    BooleanProperty italic = (BooleanProperty) getPropertyOrDefault(SpanProperties.italic);
    ts.setItalic(italic.getValue());

    BooleanProperty underline = (BooleanProperty) getPropertyOrDefault(SpanProperties.underlineType);
    ts.setUnderline(underline.getValue());

    IntProperty charSpacing = (IntProperty) getPropertyOrDefault(SpanProperties.charSpacing);
    ts.setFontSize(canvas.scaleValue(charSpacing.getValue()));

    IntProperty scaleWidth = (IntProperty) getPropertyOrDefault(SpanProperties.scaleWidth);
    // A scaleWidth of 150 gives a scale of 1.5.
    ts.setScale(scaleWidth.getValue() / 100f);

    IntProperty language = (IntProperty) getPropertyOrDefault(SpanProperties.language);
    int tenths = language.getValue();
    ts.setExtraSpacing(canvas.tenthsToPixels(tenths));

    BooleanProperty webHidden = (BooleanProperty) this.getPropertyOrDefault(SpanProperties.webHidden);
    ts.setSpacingEnabled(webHidden.getValue());

    ts.setColor(getTextColor());

    IntProperty doubleStrike = (IntProperty) getPropertyOrDefault(SpanProperties.doubleStrikeType);
    ts.setScriptLevel(doubleStrike.getValue());

    IntProperty verticalAlign = (IntProperty) getPropertyOrDefault(SpanProperties.verticalAlign);
    ts.setKerning(verticalAlign.getValue());

    IntProperty fontHint = (IntProperty) getPropertyOrDefault(SpanProperties.fontHint);
    ts.clearScriptPosition();

    // Hint values 2 and 3, and any other nonzero value except 4, set superscript or subscript and
    // turn opaque black text into opaque white; 4 only sets double strike.
    if (fontHint != null && fontHint.getValue() != 0)
    {
      switch (fontHint.getValue())
      {
        case 2:
          ts.setSuperscript(true);
          if (ts.getColor() == 0xFF000000)
            ts.setColor(0xFFFFFFFF);
          break;
        case 3:
          ts.setSubscript(true);
          if (ts.getColor() == 0xFF000000)
            ts.setColor(0xFFFFFFFF);
          break;
        case 4:
          ts.setDoubleStrike(true);
          break;
        default:
          ts.setSuperscript(true);
          if (ts.getColor() == 0xFF000000)
            ts.setColor(0xFFFFFFFF);
          break;
      }
    }

    // outlined takes precedence over shadowed; mode 2 for outlined, 1 for shadowed, 0 for neither.
    ts.setCapsMode(0);
    if (((BooleanProperty) this.getPropertyOrDefault(SpanProperties.outlined)).getValue())
      ts.setCapsMode(2);
    else if (((BooleanProperty) this.getPropertyOrDefault(SpanProperties.shadowed)).getValue())
      ts.setCapsMode(1);
  }

  /**
   * Each id is resolved with the full fallback chain, not just the span's own properties.
   */
  public HashMapElementProperties copyProperties(int[] ids)
  {
    HashMapElementProperties result = new HashMapElementProperties();

    for (int id : ids)
      result.putProperty(id, getPropertyOrDefault(id));

    return result;
  }
  
  /**
   * In debug builds, asserts that allCaps matches whether the character at the position is one of
   * a fixed set of code points.
   */
  public boolean hasSpecialGlyph()
  {
    boolean allCaps = getBooleanProperty(SpanProperties.allCaps, false);
    if (DebugFlags.DEBUG)
    {
      String run = pieceTable.getText(_position, 1);
      switch (run.charAt(0))
      {
        case 0xe000:
        case 0xe001:
        case 0xe002:
        case 0xe003:
        case 0xe004:
        case 0xe006:
        case 0xe007:
        case 0xe00a:
        case 0xe00b:
          assert allCaps;
          break;
        default:
          assert !allCaps;
          break;
      }
    }
    return allCaps;
  }

  /**
   * Only the span's own textPosition counts; -1 means unset.
   */
  public boolean hasUnderlineProperty()
  {
    if (cachedProperties == null)
      loadCurrentProperties();

    return cachedProperties.getIntProperty(SpanProperties.textPosition, -1) != -1;
  }

  /**
   * Only the span's own emphasisMark counts; -1 means unset.
   */
  public boolean hasStrikeProperty()
  {
    if (cachedProperties == null)
      loadCurrentProperties();

    return cachedProperties.getIntProperty(SpanProperties.emphasisMark, -1) != -1;
  }

  /**
   * A non-automatic font color is returned as is. An automatic one is derived from the shading
   * behind the text. Inside a table (level > 0), the shading is read without the document
   * fallback. If none is found, the table resolver's default border color is used, and 0 from it
   * means black.
   */
  public int getTextColor()
  {
    if (autoTextColor)
    {
      return 0xFF000000;
    }

    ColorProperty cp = (ColorProperty) getPropertyOrDefault(SpanProperties.fontColor);
    if (cp.isAutocolor())
    {
      int rgb;

      if (tablePropertyResolver != null && tablePropertyResolver.getTableLevel() > 0)
      {
        cp = (ColorProperty)getProperty(SpanProperties.shadingColor);
        if (cp != null)
        {
          if (cp.isAutocolor())
            return 0xff000000;

          rgb = cp.getRgbValue();
        }
        else
        {
          rgb = tablePropertyResolver.getDefaultBorderColor();
          if (rgb == 0)
            return 0xFF000000;
        }
      }
      else
      {
        cp = (ColorProperty) getPropertyOrDefault(SpanProperties.shadingColor);
        if (cp.isAutocolor())
          return 0xFF000000;
        rgb = cp.getRgbValue();
      }

      // automatic color: white on dark backgrounds, black otherwise
      int cr = (rgb & 0x00ff) + ((rgb & 0xff00) >> 8) + ((rgb & 0xff0000) >> 16);

      if (cr / 3 < 70)
        return 0xFFFFFFFF;
      else
        return 0xFF000000;
    }

    return cp.getColor();
  }

  /**
   * Falls back to the document-level property when the style chain finds nothing.
   */
  private Property getPropertyOrDefault(int id)
  {
    Property property = getProperty(id);
    if (property == null)
      property = findDocumentProperty(id);
    return property;
  }

  /**
   * Search order is the span's own properties, character style, paragraph style, default span
   * style, default paragraph style, document default properties, then table style. The two styles
   * are resolved once and reused until setPosition invalidates them.
   */
  @Override
  public Property getProperty(int id)
  {
    if (cachedProperties == null)
      loadCurrentProperties();

    Property property = cachedProperties.getPropertyIfSet(id);

    if (property == null)
    {
      DocumentModel dm = this.model;

      if (!this.charStyleResolved)
        resolveCharacterStyle();

      property = findSpanProperty(charStyle, id);
      if (property == null)
      {
        if (!paragraphStyleResolved)
          resolveParagraphStyle();
        property = findSpanProperty(paragraphStyle, id);
      }

      if (property == null)
      {
        SpanStyle spanStyle = dm.getDefaultStyles().getDefaultSpanStyle();
        if (spanStyle != null)
          property = findSpanProperty(spanStyle, id);
      }

      if (property == null)
      {
        ParagraphStyle pStyle = dm.getDefaultStyles().getDefaultParagraphStyle();
        if (pStyle != null)
          property = findSpanProperty(pStyle, id);
      }

      if (property == null)
      {
        ElementProperties props = this.model.getDefaultStyles().getDefaultProperties();
        if (props != null)
          property = props.getPropertyIfSet(id);
      }

      if (property == null)
        property = tablePropertyResolver.getTableStyleProperty(id);
    }

    return property;
  }

  /**
   * Property 0 of the span is read as the character style index. A "Hyperlink" style is replaced
   * by the default span style when any element from the current position onward has string
   * property 700 starting with "TOC".
   */
  private final void resolveCharacterStyle()
  {
    if (cachedProperties == null)
      loadCurrentProperties();

    IntProperty charStyleProperty = (IntProperty) cachedProperties.
            getPropertyIfSet(0);
    DocumentModel dm = this.model;
    Style charStyle = dm.getDefaultStyles() != null && charStyleProperty != null ?
            dm.getDefaultStyles().getStyle(charStyleProperty.getValue()) : null;
    if ((charStyle != null) &&
        (charStyle.getName().equals("Hyperlink")))
    {
      boolean isToc = false;
      // The scan over the piece table runs under its lock.
      synchronized (pieceTable.getLock())
      {
        ExtendedListIterator<ElementProperties> iterator = pieceTable.
                getIteratorAt(_position);

        while (iterator.hasNext() && !isToc)
          isToc = iterator.next().getStringProperty(700, "").
                  trim().startsWith("TOC");
      }

      if (isToc)
        charStyle = dm.getDefaultStyles().getDefaultSpanStyle();
    }
    this.charStyle = charStyle;
    charStyleResolved = true;
  }

  /**
   * paragraphEnd is _position plus the paragraph element length minus one; e.g. _position 40 and
   * length 10 give 49. Property 0 of the paragraph is read as its style index.
   */
  private final void resolveParagraphStyle()
  {
    final ElementProperties props = pieceTable.getElementProperties(this._position,
            ElementPropertiesType.paragraphProperties);

    paragraphEnd = _position + pieceTable.getElementLength(_position,
            ElementPropertiesType.paragraphProperties) - 1;

    IntProperty stP = (IntProperty) props.getPropertyIfSet(0);
    DocumentModel dm = this.model;
    this.paragraphStyle = dm.getDefaultStyles() != null && stP != null ?
            dm.getDefaultStyles().getStyle(stP.getValue()) : null;
    paragraphStyleResolved = true;
  }

    /**
     * Gives the same result as getPropertyOrDefault, including the document fallback.
     */
    @Override
    public Property getRawProperty(int id)
    {
        return getPropertyOrDefault(id);
    }

  /**
   * Returns only the span's own properties, loading them if needed; inherited values are not
   * merged in.
   */
  public ElementProperties getCachedProperties()
  {
    if (cachedProperties == null)
      loadCurrentProperties();

    return cachedProperties;
  }

  /**
   * This and the three getters below read only the span's own properties and return -1 when the
   * value is unset.
   */
  public int getSpacingValue()
  {
    if (cachedProperties == null)
      loadCurrentProperties();

    return cachedProperties.getIntProperty(SpanProperties.spacingType, -1);
  }

  public int getUnderlineValue()
  {
    if (cachedProperties == null)
      loadCurrentProperties();

    return cachedProperties.getIntProperty(SpanProperties.textPosition, -1);
  }

  public int getStrikeValue()
  {
    if (cachedProperties == null)
      loadCurrentProperties();

    return cachedProperties.getIntProperty(SpanProperties.emphasisMark, -1);
  }

  public int getShadowValue()
  {
    if (cachedProperties == null)
      loadCurrentProperties();

    return cachedProperties.getIntProperty(SpanProperties.textEffect, -1);
  }

  /**
   * Builds one merged property map from the most general layer to the most specific. The layers
   * are built-in span defaults, table style, document default properties, default paragraph style,
   * default span style, paragraph style, character style and finally the span's own properties.
   * Both styles are resolved first so the map and getProperty agree on them.
   */
  public void fillRenderInfo(CharProperties charProperties)
  {
    if (cachedProperties == null)
      loadCurrentProperties();

    if (!charStyleResolved)
      resolveCharacterStyle();

    if (!paragraphStyleResolved)
      resolveParagraphStyle();

    HashMapSpanProperties values = new HashMapSpanProperties();

    SpanProperties.defaultSpanProperties.copyTo(values);

    tablePropertyResolver.collectTableStyleProperties(values);

    ElementProperties docProps = model.getDefaultStyles().getDefaultProperties();
    if (docProps != null)
      docProps.copyTo(values);

    // document default paragraph style first
    DocumentModel dm = this.model;
    ParagraphStyle defParagraphStl = dm.getDefaultStyles().getDefaultParagraphStyle();
    if (defParagraphStl != null)
    {
      ElementProperties spanProps = defParagraphStl.getSpanProps();
      if(spanProps != null)
      {
        spanProps.copyTo(values);
      }
    }

    // then document default character style
    SpanStyle defCharStl = dm.getDefaultStyles().getDefaultSpanStyle();
    if (defCharStl != null)
    {
      ElementProperties spanProps = defCharStl.getSpanProps();
      if(spanProps != null)
      {
        spanProps.copyTo(values);
      }
    }

    collectSpanProperties(paragraphStyle, values);

    collectSpanProperties(charStyle, values);

    cachedProperties.copyTo(values);


    HighlightProperty highlight = (HighlightProperty)values.getPropertyIfSet(SpanProperties.highlight);
    // Highlight index 0 means no highlight, so the shading decides. Automatic shading with
    // automatic font color gives white. Otherwise the shading is the opaque inverse of the font
    // RGB; e.g. font 0x0000FF gives 0xFFFFFF00.
    if (highlight.getIndex() == 0)
    {
      ColorProperty shadingColor = (ColorProperty)values.getPropertyIfSet(SpanProperties.shadingColor);
      if (shadingColor.isAutocolor())
      {
        ColorProperty fontColor = (ColorProperty)values.getPropertyIfSet(SpanProperties.fontColor);
        if (fontColor.isAutocolor())
        {
          charProperties.highlightColor = 0xFFFFFFFF;
        }
        else
        {
          charProperties.highlightColor = 0xFF000000|~fontColor.getRgbValue();
        }
      }
      else
      {
        charProperties.highlightColor = shadingColor.getColor();
      }
    }
    else
    {
      charProperties.highlightColor = highlight.getHighlightColor();
    }

    charProperties.scriptLevel = ((IntProperty)values.getPropertyIfSet(SpanProperties.doubleStrikeType)).getValue();
    charProperties._italic = ((BooleanProperty)values.getPropertyIfSet(SpanProperties.italic)).getValue();
    charProperties.underline = ((BooleanProperty)values.getPropertyIfSet(SpanProperties.underlineType)).getValue();

    charProperties.capsMode = 0;
    if (((BooleanProperty)values.getPropertyIfSet(SpanProperties.outlined)).getValue())
      charProperties.capsMode = 2;
    else if (((BooleanProperty)values.getPropertyIfSet(SpanProperties.shadowed)).getValue())
      charProperties.capsMode = 1;

    charProperties.fontHint = 0;
    IntProperty fontHintProperty = (IntProperty)values.getPropertyIfSet(SpanProperties.fontHint);
    if (fontHintProperty != null)
      charProperties.fontHint = fontHintProperty.getValue();

    charProperties._size = ((IntProperty)values.getPropertyIfSet(SpanProperties.charSpacing)).getValue();

    IntProperty charStyleId = (IntProperty)values.getPropertyIfSet(SpanProperties.charStyleId);
    charProperties._fontName = ArrayUtils.normalizeFontName(this.model.getFontNameAt(charStyleId.getValue()));

    // These four come from the span's own properties, not from the merged map.
    charProperties.underlineValue = getUnderlineValue();
    charProperties.strikeValue = getStrikeValue();
    charProperties.spacingValue = getSpacingValue();
    charProperties.shadowValue = getShadowValue();
    
    charProperties.allCaps = getBooleanProperty(SpanProperties.allCaps, false);

    // The hidden flag is computed once per span and reused until setPosition does a full
    // repositioning.
    if (flagCached)
      charProperties.hidden = flagValue;
    else
    {
      flagCached = true;
      flagValue = false;

      BooleanProperty hDoc = (BooleanProperty) values.
              getPropertyIfSet(SpanProperties.hidden);
      if (hDoc != null)
        flagValue = hDoc._value;

      charProperties.hidden = flagValue;
    }

    charProperties.kerning = ((IntProperty)values.getPropertyIfSet(SpanProperties.verticalAlign)).getValue();
    // Text color uses getTextColor and its fallback chain rather than the merged map.
    charProperties.textColor = getTextColor();
    charProperties.decoration = ((IntProperty)values.getPropertyIfSet(SpanProperties.decoration)).getValue();

    ColorProperty underlineColor = (ColorProperty)values.getPropertyIfSet(SpanProperties.underlineColor);
    // An explicit, non-automatic underline color wins; otherwise it follows the text color.
    charProperties.defaultColor = (underlineColor != null && !underlineColor.isAutocolor())
                                ? underlineColor.getColor()
                                : charProperties.textColor;
    charProperties.webHidden = ((BooleanProperty) values.getPropertyIfSet(SpanProperties.webHidden)).getValue();
    charProperties.spanEnd = getSpanEnd();
    charProperties.scaleWidth = ((IntProperty)values.getPropertyIfSet(SpanProperties.scaleWidth)).getValue();

    charProperties.language = ((IntProperty) values.getPropertyIfSet(SpanProperties.language)).getValue();
  }
}
