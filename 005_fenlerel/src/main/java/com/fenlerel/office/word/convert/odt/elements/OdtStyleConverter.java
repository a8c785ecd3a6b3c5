/*
 * Converts OpenDocument style attributes into the integer-keyed property objects of the word
 * document model: span, paragraph, list, table, row, cell, section, note, document, drawing and
 * vector-graphic properties. The attributes are read as strings through OdtPropertyReader,
 * StyleStack and OdtStyleContainer. Lengths become twips through parseLength and colours go
 * through cached parsers, while the tables filled in the static block map enumerated attribute
 * values to integer codes. Each create*Graphic factory first runs applyShapeStyle, which stores a
 * ShapeStyleProperties container that later steps such as applyCustomPath and applyGroupBounds
 * read back, then a path builder, then applyShapeProperties for fill and stroke. The
 * OdtDocumentWriter supplies ids for fonts, lists and images and receives list registrations, and
 * static caches keep parsed colours, borders and list definitions for every later call in the
 * process.
 */
package com.fenlerel.office.word.convert.odt.elements;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import com.fenlerel.office.odf.styles.ColumnsStyle;
import com.fenlerel.office.odf.styles.FillImage;
import com.fenlerel.office.odf.styles.HeaderFooterProperties;
import com.fenlerel.office.odf.styles.ListLevelStyle;
import com.fenlerel.office.odf.styles.ListPropertySet;
import com.fenlerel.office.odf.styles.ListStyle;
import com.fenlerel.office.odf.styles.PageLayout;
import com.fenlerel.office.odf.styles.PageLayoutProperties;
import com.fenlerel.office.odf.styles.ParagraphPropertySet;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.util.ColorUtils;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.convert.odt.ElementStack;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.OdtNumericProperties;
import com.fenlerel.office.word.convert.odt.OdtPropertyReader;
import com.fenlerel.office.word.convert.odt.OdtStyleContainer;
import com.fenlerel.office.word.convert.odt.StyleStack;
import com.fenlerel.office.word.convert.odt.formula.ArgumentReference;
import com.fenlerel.office.word.convert.odt.formula.FormulaBuilder;
import com.fenlerel.office.word.convert.odt.formula.NamedReference;
import com.fenlerel.office.word.convert.odt.formula.NumberLiteral;
import com.fenlerel.office.word.convert.odt.formula.PathCommand2;
import com.fenlerel.office.word.convert.odt.formula.PathTokenizer;
import com.fenlerel.office.word.convert.odt.formula.Token;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.graphics.Element;
import com.fenlerel.office.word.documentModel.graphics.Group;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ColumnElement;
import com.fenlerel.office.word.documentModel.properties.ColumnsProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.DocumentProperties;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PropertyMappings;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;
import com.fenlerel.office.word.documentModel.properties.NoteDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.PointProperty;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.TabElement;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;
import com.fenlerel.office.word.documentModel.properties.TabsProperty;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.DashStyleProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.DrawingProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathCommand;
import com.fenlerel.office.word.documentModel.properties.graphics.PathProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.RectElement;
import com.fenlerel.office.word.documentModel.properties.graphics.ReferenceValue;
import com.fenlerel.office.word.documentModel.properties.graphics.ShapeStyleProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.StrokeProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.VMLColorProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Every member is static. The caches below are private static maps that no method here ever
 * clears, so their entries last as long as the class does.
 */
public class OdtStyleConverter
{
  /**
   * Maps an ODF relation keyword to an integer code. applyDrawingProperties and
   * applyShapeStyleProperties look up both horizontal-rel and vertical-rel in this one map, and
   * keywords that are not listed store nothing.
   */
  public static final HashMap<String, Integer> verticalRelativeMap = new HashMap<String, Integer>();
  /**
   * Maps a horizontal-pos keyword to an alignment code. "from-left" and "left" share 0, and
   * "from-inside" and "inside" share 4. An unlisted keyword stores no alignment.
   */
  public static final HashMap<String, Integer> horizontalAlignMap = new HashMap<String, Integer>();
  /**
   * Maps a vertical-pos keyword to an alignment code; "from-top" and "top" both give 0, and an
   * unlisted keyword stores nothing.
   */
  public static final HashMap<String, Integer> verticalAlignMap = new HashMap<String, Integer>();
  /**
   * Holds the horizontal-pos values for which the frame's X attribute is added to the left offset.
   * With any other value X is ignored, and only a translate shift can move the left offset.
   */
  public static final HashSet<String> leftSideKeys = new HashSet<String>();
  /**
   * Holds "from-top", the only vertical-pos value for which the Y attribute is added to the top
   * offset.
   */
  public static final HashSet<String> topSideKeys = new HashSet<String>();
  /**
   * Maps a wrap keyword to a WrapType. Callers store wrap type 1 for a wrap value that is absent
   * or not listed.
   */
  public static final HashMap<String, WrapType> wrapTypeMap = new HashMap<String, WrapType>();
  /**
   * Read by applyShapeProperties with the vertical-rel value; the result is stored under
   * GraphicsProperties.wrapDistance.
   */
  public static final HashMap<String, Integer> horizontalRelativeMap = new HashMap<String, Integer>();
  /**
   * Read by applyShapeProperties with the horizontal-rel value; the result is stored under
   * GraphicsProperties.wrapMode. Like pathOperatorTable, it is assigned in the static block.
   */
  public static final HashMap<String, Integer> relativeMap;
  /**
   * Maps each one-letter enhanced-path operator to its opcode, the number of values in one group
   * and a repeat flag. parsePathData copies an entry before it rewrites the opcode, so the shared
   * entries keep their values.
   */
  static final HashMap<String, PathOperator> pathOperatorTable;
  /**
   * Holds finished list definitions keyed by list style name. A stored object is returned by
   * reference, so a change a caller makes to it, such as the start value set in applyListStyle, is
   * seen by every later lookup of that name.
   */
  private static HashMap<String, ListProperties> listPropertiesCache = new HashMap<String, ListProperties>();
  /**
   * Holds parsed borders keyed by the whole attribute string, so equal strings share one
   * BorderProperty instance.
   */
  private static HashMap<String, BorderProperty> borderCache = new HashMap<String, BorderProperty>();

  /**
   * parseDate tries these patterns in array order and keeps the first one that parses, so
   * reordering them changes which pattern reads a given string.
   */
  public static final SimpleDateFormat[] dateFormats = { new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSZ"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SZ"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm") };
  /**
   * Holds parsed colours keyed by the raw attribute string. A value without a leading '#' is
   * stored with null, which reads back as a miss, so such values are examined again on every call.
   */
  private static HashMap<String, ColorProperty> colorCache = new HashMap<String, ColorProperty>();
  /**
   * The same caching scheme for VML colours, filled by parseVmlColor.
   */
  private static HashMap<String, VMLColorProperty> vmlColorCache = new HashMap<String, VMLColorProperty>();

  // Six-digit colours get an opaque alpha channel prepended.
  public static int parseHexColor(String hex)
  {
    // For example, "336699" is passed on as "ff336699". A string of any other length, such as one
    // that already has eight digits, goes to ColorUtils.parseColor unchanged.
    return ColorUtils.parseColor(hex.length() == 6 ? "ff" + hex : hex);
  }

  /**
   * Translates the text properties of one style into span properties. Each attribute is written
   * only when present, so values already in spanProperties survive when their attribute is absent.
   * Where two inputs share a key, the later one wins: the line-through block follows the overline
   * block on SpanProperties.strikeType, and font-variant follows text-transform on smallCaps. The
   * background colour is read from the reader's paragraph properties, not its text properties.
   */
  public static void applyTextStyle(OdtPropertyReader reader, SpanProperties spanProperties, OdtDocumentWriter writer)
  {
    // Starts at 0 rather than -1, so a font-relief of "none" stores effect 0 even when a shadow or
    // an outline is set.
    int textEffect = 0;
    String fontSize = reader.getTextProperty(StyleProperty.FONT_SIZE);
    if (fontSize != null)
    {
      // The last two characters are taken as the unit, so the value needs at least two characters.
      // Only "pt" sizes are stored, but the number part is parsed for every unit, and a
      // NumberFormatException from that parse leaves this method.
      String unit = fontSize.substring(fontSize.length() - 2, fontSize.length());
      // The cast binds before the doubling, so the fraction is dropped first: "12pt" stores 24,
      // and "10.5pt" stores 20 rather than 21.
      float points = Float.parseFloat(fontSize.substring(0, fontSize.length() - 2));
      if ("pt".equals(unit))
        spanProperties.putProperty(SpanProperties.fontSize, IntProperty.create((int)points * 2));
    }
    String fontStyle = reader.getTextProperty(StyleProperty.FONT_STYLE);
    if (fontStyle != null)
    {
      // "italic" and "oblique" count as italic. Any other value, such as "normal", stores an
      // explicit false.
      boolean italic = "italic".equals(fontStyle) || "oblique".equals(fontStyle);
      spanProperties.putProperty(SpanProperties.italic, BooleanProperty.valueOf(italic));
    }
    String fontWeight = reader.getTextProperty(StyleProperty.FONT_WEIGHT);
    if (fontWeight != null)
    {
      // Only "bold" and the weights 700, 800 and 900 count as bold. "600" or "normal" store false.
      boolean bold = "bold".equals(fontWeight) || "700".equals(fontWeight) || "800".equals(fontWeight) || "900".equals(fontWeight);
      spanProperties.putProperty(SpanProperties.bold, BooleanProperty.valueOf(bold));
    }
    // parseColorProperty returns null for a missing value or for one without a leading '#', and
    // then nothing is stored.
    ColorProperty color = parseColorProperty(reader.getTextProperty(StyleProperty.COLOR));
    if (color != null)
      spanProperties.putProperty(SpanProperties.fontColor, color);
    // A paragraph background colour is copied to three span keys: the background colour, the
    // shading colour and a shading pattern of 2.
    ColorProperty backgroundColor = parseColorProperty(reader.getParagraphProperty(StyleProperty.BACKGROUND_COLOR));
    if (backgroundColor != null)
    {
      spanProperties.putProperty(SpanProperties.backgroundColor, backgroundColor);
      spanProperties.putProperty(SpanProperties.shadingColor, backgroundColor);
      spanProperties.putProperty(SpanProperties.shadingPattern, IntProperty.create(2));
    }
    String fontName = reader.getTextProperty(StyleProperty.FONT_NAME);
    if (fontName != null)
    {
      // The fontId and fontHAnsi keys both receive the same id. applyDefinedProperty stores that
      // id even when the writer returns a negative one.
      applyDefinedProperty(spanProperties, SpanProperties.fontId, fontName, writer);
      applyDefinedProperty(spanProperties, SpanProperties.fontHAnsi, fontName, writer);
    }
    String complexFontName = reader.getTextProperty(StyleProperty.FONT_NAME_COMPLEX);
    if (complexFontName != null)
      applyDefinedProperty(spanProperties, SpanProperties.fontComplex, complexFontName, writer);
    String asianFontName = reader.getTextProperty(StyleProperty.FONT_NAME_ASIAN);
    if (asianFontName != null)
      applyDefinedProperty(spanProperties, SpanProperties.fontEastAsia, asianFontName, writer);
    String underlineStyle = reader.getTextProperty(StyleProperty.TEXT_UNDERLINE_STYLE);
    if (underlineStyle != null)
    {
      if ("double".equals(reader.getTextProperty(StyleProperty.TEXT_UNDERLINE_TYPE))) {}
      if ("bold".equals(reader.getTextProperty(StyleProperty.TEXT_UNDERLINE_WIDTH))) {}
      int underlineType;
      // The code stored for each style is: none 0, solid 1, dotted 4, dash 5, dot-dash 6,
      // dot-dot-dash 7, long-dash 8, wave 9. Any other style gives -1, which the check after the
      // chain leaves unstored.
      if ("none".equals(underlineStyle))
      {
        underlineType = 0;
      }
      else if ("dash".equals(underlineStyle))
      {
        if (0 != 0)
          underlineType = 14;
        else
          underlineType = 5;
      }
      else if ("dot-dash".equals(underlineStyle))
      {
        if (0 != 0)
          underlineType = 13;
        else
          underlineType = 6;
      }
      else if ("dot-dot-dash".equals(underlineStyle))
      {
        if (0 != 0)
          underlineType = 12;
        else
          underlineType = 7;
      }
      else if ("dotted".equals(underlineStyle))
      {
        if (0 != 0)
          underlineType = 16;
        else
          underlineType = 4;
      }
      else if ("long-dash".equals(underlineStyle))
      {
        if (0 != 0)
          underlineType = 15;
        else
          underlineType = 8;
      }
      else if ("solid".equals(underlineStyle))
      {
        if (0 != 0)
          underlineType = 2;
        else if (0 != 0)
          underlineType = 3;
        else
          underlineType = 1;
      }
      else if ("wave".equals(underlineStyle))
      {
        if (0 != 0)
          underlineType = 10;
        else if (0 != 0)
          underlineType = 11;
        else
          underlineType = 9;
      }
      else
      {
        underlineType = -1;
      }
      if (underlineType != -1)
        spanProperties.putProperty(SpanProperties.underlineType, IntProperty.create(underlineType));
    }
    String underlineColorText = reader.getTextProperty(StyleProperty.TEXT_UNDERLINE_COLOR);
    // "font-color" asks for the text colour, so no explicit underline colour is stored for it.
    // Other values go through the same '#' parser as the font colour.
    if ((underlineColorText != null) && (!"font-color".equals(underlineColorText)))
    {
      ColorProperty underlineColor = parseColorProperty(underlineColorText);
      if (underlineColor != null)
        spanProperties.putProperty(SpanProperties.underlineColor, underlineColor);
    }
    String textPosition = reader.getTextProperty(StyleProperty.TEXT_POSITION);
    if (textPosition != null)
    {
      // Only values starting with "sub" (stored as 2) or "super" (stored as 1) are kept. A numeric
      // position such as "33% 58%" stores nothing.
      if (textPosition.startsWith("sub"))
        spanProperties.putProperty(SpanProperties.verticalAlign, IntProperty.create(2));
      else if (textPosition.startsWith("super"))
        spanProperties.putProperty(SpanProperties.verticalAlign, IntProperty.create(1));
    }
    String overlineStyle = reader.getTextProperty(StyleProperty.TEXT_OVERLINE_STYLE);
    if (overlineStyle != null)
    {
      // Once an overline style is present, the type decides the value: "double" gives 2, "none"
      // gives 0, and "single", any other value or a missing type give 1. One of these values is
      // always stored, under SpanProperties.strikeType.
      String overlineType = reader.getTextProperty(StyleProperty.TEXT_OVERLINE_TYPE);
      int overline;
      if ((!"none".equals(overlineType)) && (overlineStyle != null))
      {
        if ("double".equals(overlineType))
          overline = 2;
        else if ("single".equals(overlineType))
          overline = 1;
        else
          overline = 1;
      }
      else
      {
        overline = 0;
      }
      if (overline != -1)
        spanProperties.putProperty(SpanProperties.strikeType, IntProperty.create(overline));
    }
    // This block writes the same strikeType key as the overline block above and runs after it, so
    // when both are present its value replaces the overline value.
    String lineThroughStyle = reader.getTextProperty(StyleProperty.TEXT_LINE_THROUGH_STYLE);
    if (lineThroughStyle != null)
    {
      int strikeType;
      if ("none".equals(lineThroughStyle))
        strikeType = 0;
      else if ("solid".equals(lineThroughStyle))
        strikeType = 1;
      else
        strikeType = -1;
      // The type overrides the style. Style "dotted" with type "double" stores 2, while style
      // "dotted" with no type stays at -1 and stores nothing.
      String lineThroughType = reader.getTextProperty(StyleProperty.TEXT_LINE_THROUGH_TYPE);
      if ("none".equals(lineThroughType))
        strikeType = 0;
      else if ("double".equals(lineThroughType))
        strikeType = 2;
      else if ("single".equals(lineThroughType))
        strikeType = 1;
      if (strikeType != -1)
        spanProperties.putProperty(SpanProperties.strikeType, IntProperty.create(strikeType));
    }
    String language = reader.getTextProperty(StyleProperty.LANGUAGE);
    String country = reader.getTextProperty(StyleProperty.COUNTRY);
    // Language "en" with country "US" is looked up as "en-US", and without a country as "en". A
    // tag with no mapping leaves the key unset.
    if (language != null)
    {
      int languageId = lookupEnumValue(language, country);
      if (languageId != -1)
        spanProperties.putProperty(SpanProperties.language, IntProperty.create(languageId));
    }
    String relief = reader.getTextProperty(StyleProperty.FONT_RELIEF);
    String shadow = reader.getTextProperty(StyleProperty.TEXT_SHADOW);
    String outline = reader.getTextProperty(StyleProperty.TEXT_OUTLINE);
    // An outline counts only for the exact string "true", while any shadow value other than "none"
    // counts as a shadow.
    boolean outlined = (outline != null) && (outline.equals("true"));
    boolean shadowed = (shadow != null) && (!shadow.equals("none"));
    // The combined code is 5 for shadow and outline, 1 for a shadow only, 4 for an outline only,
    // and -1 for neither.
    int effect = shadowed && outlined ? 5 : shadowed ? 1 : outlined ? 4 : -1;
    // An explicit relief takes priority. "embossed" (2) and "engraved" (3) replace any shadow or
    // outline code, other reliefs that are not "none" fall back to that code, and "none" keeps the
    // initial 0.
    if (relief != null)
    {
      if (!"none".equals(relief))
      {
        if ("embossed".equals(relief))
          textEffect = 2;
        else if ("engraved".equals(relief))
          textEffect = 3;
        else
          textEffect = effect;
      }
    }
    else
    {
      textEffect = effect;
    }
    if (textEffect != -1)
      spanProperties.putProperty(SpanProperties.textEffect, IntProperty.create(textEffect));
    String textTransform = reader.getTextProperty(StyleProperty.TEXT_TRANSFORM);
    // Only "uppercase" turns allCaps on. "none", "lowercase" and "capitalize" store false, and
    // "lowercase" also clears smallCaps. An unknown or missing value writes nothing.
    if ("none".equals(textTransform))
    {
      spanProperties.putProperty(SpanProperties.allCaps, BooleanProperty.FALSE);
    }
    else if ("lowercase".equals(textTransform))
    {
      spanProperties.putProperty(SpanProperties.smallCaps, BooleanProperty.FALSE);
      spanProperties.putProperty(SpanProperties.allCaps, BooleanProperty.FALSE);
    }
    else if ("uppercase".equals(textTransform))
    {
      spanProperties.putProperty(SpanProperties.allCaps, BooleanProperty.TRUE);
    }
    else if ("capitalize".equals(textTransform))
    {
      spanProperties.putProperty(SpanProperties.allCaps, BooleanProperty.FALSE);
    }
    // Runs after text-transform, so "small-caps" here turns smallCaps back on even when
    // "lowercase" cleared it.
    String fontVariant = reader.getTextProperty(StyleProperty.FONT_VARIANT);
    if ("normal".equals(fontVariant))
      spanProperties.putProperty(SpanProperties.smallCaps, BooleanProperty.FALSE);
    else if ("small-caps".equals(fontVariant))
      spanProperties.putProperty(SpanProperties.smallCaps, BooleanProperty.TRUE);
  }

  /**
   * Translates the paragraph properties of one style into paragraph keys: alignment, margins,
   * first-line indent, borders, line spacing and tab stops. Each key is written only when its
   * attribute is present. For margins and borders, a shorthand attribute supplies every side that
   * has no attribute of its own.
   */
  public static void applyParagraphStyle(OdtPropertyReader reader, ParagraphProperties paragraphProperties, OdtDocumentWriter writer)
  {
    BorderProperty topBorder = null;
    String textAlign = reader.getParagraphProperty(StyleProperty.TEXT_ALIGN);
    if (textAlign != null)
    {
      // "start" and "left" give 0, "end" and "right" give 2, "center" gives 1 and "justify" gives
      // 3. Any other value also gives 0, and the result goes under key 208.
      int alignment = "start".equals(textAlign) ? 0
          : "end".equals(textAlign) ? 2
          : "left".equals(textAlign) ? 0
          : "right".equals(textAlign) ? 2 : "center".equals(textAlign) ? 1 : "justify".equals(textAlign) ? 3 : 0;
      paragraphProperties.putProperty(208, IntProperty.create(alignment));
    }
    String margin = reader.getParagraphProperty(StyleProperty.MARGIN);
    String marginLeft = reader.getParagraphProperty(StyleProperty.MARGIN_LEFT);
    String marginRight = reader.getParagraphProperty(StyleProperty.MARGIN_RIGHT);
    String marginBottom = reader.getParagraphProperty(StyleProperty.MARGIN_BOTTOM);
    String marginTop = reader.getParagraphProperty(StyleProperty.MARGIN_TOP);
    // Each of these sides falls back to the shorthand margin when it has no value of its own.
    if (marginLeft == null)
      marginLeft = margin;
    if (marginRight == null)
      marginRight = margin;
    if (marginBottom == null)
      marginBottom = margin;
    // The variable margin is reused for the top side. It becomes marginTop when that is present,
    // otherwise it keeps the shorthand, and it is stored under key 203.
    if (marginTop != null)
      margin = marginTop;
    // Lengths are stored as truncated twips: "1cm" parses to 566.93 and stores 566. The keys are
    // 200 for left, 201 for right and 204 for bottom.
    if (marginLeft != null)
      paragraphProperties.putProperty(200, IntProperty.create((int)parseLength(marginLeft)));
    if (marginRight != null)
      paragraphProperties.putProperty(201, IntProperty.create((int)parseLength(marginRight)));
    if (marginBottom != null)
      paragraphProperties.putProperty(204, IntProperty.create((int)parseLength(marginBottom)));
    if (margin != null)
      paragraphProperties.putProperty(203, IntProperty.create((int)parseLength(margin)));
    // The first-line indent goes under key 202 and may be negative: "-0.5cm" stores -283.
    String textIndent = reader.getParagraphProperty(StyleProperty.TEXT_INDENT);
    if (textIndent != null)
      paragraphProperties.putProperty(202, IntProperty.create((int)parseLength(textIndent)));
    String border = reader.getParagraphProperty(StyleProperty.BORDER);
    BorderProperty bottomBorder;
    BorderProperty leftBorder;
    BorderProperty rightBorder;
    // The shorthand border fills all four sides with one cached object, and the side attributes
    // read next replace single sides. The keys are 214 top, 215 bottom, 216 left and 217 right.
    if (border != null)
    {
      bottomBorder = parseBorder(border);
      topBorder = bottomBorder;
      rightBorder = bottomBorder;
      leftBorder = bottomBorder;
    }
    else
    {
      bottomBorder = null;
      leftBorder = null;
      rightBorder = null;
    }
    String borderBottom = reader.getParagraphProperty(StyleProperty.BORDER_BOTTOM);
    if (borderBottom != null)
      bottomBorder = parseBorder(borderBottom);
    String borderLeft = reader.getParagraphProperty(StyleProperty.BORDER_LEFT);
    if (borderLeft != null)
      leftBorder = parseBorder(borderLeft);
    String borderRight = reader.getParagraphProperty(StyleProperty.BORDER_RIGHT);
    if (borderRight != null)
      rightBorder = parseBorder(borderRight);
    String borderTop = reader.getParagraphProperty(StyleProperty.BORDER_TOP);
    if (borderTop != null)
      topBorder = parseBorder(borderTop);
    if (bottomBorder != null)
      paragraphProperties.putProperty(215, bottomBorder);
    if (topBorder != null)
      paragraphProperties.putProperty(214, topBorder);
    if (leftBorder != null)
      paragraphProperties.putProperty(216, leftBorder);
    if (rightBorder != null)
      paragraphProperties.putProperty(217, rightBorder);
    String lineHeight = reader.getParagraphProperty(StyleProperty.LINE_HEIGHT);
    if (lineHeight != null)
    {
      // A fixed line height in a known unit gives non-zero twips and stores mode 2 with that
      // height: "0.5cm" stores 283.
      int height = (int)parseLength(lineHeight);
      if (height != 0)
      {
        paragraphProperties.putProperty(205, IntProperty.create(2));
        paragraphProperties.putProperty(206, IntProperty.create(height));
      }
      else if (lineHeight.endsWith("%"))
      {
        try
        {
          // A percentage reaches this branch because parseLength treats its last two characters as
          // an unknown unit and returns 0. "115%" becomes 115 * 240 / 100 = 276, stored under mode
          // 0. A value such as "normal" ends neither way and stores nothing.
          int percentHeight = (int)(Float.parseFloat(lineHeight.substring(0, lineHeight.length() - 1)) * 240.0F / 100.0F);
          paragraphProperties.putProperty(205, IntProperty.create(0));
          paragraphProperties.putProperty(206, IntProperty.create(percentHeight));
        }
        catch (Exception e)
        {
          if (DebugFlags.DEBUG)
            e.printStackTrace();
        }
      }
    }
    // The at-least height is read after the line height. When it is non-zero, it replaces both
    // keys and sets mode 1.
    String atLeast = reader.getParagraphProperty(StyleProperty.LINE_HEIGHT_AT_LEAST);
    if (atLeast != null)
    {
      int minHeight = (int)parseLength(atLeast);
      if (minHeight != 0)
      {
        paragraphProperties.putProperty(205, IntProperty.create(1));
        paragraphProperties.putProperty(206, IntProperty.create(minHeight));
      }
    }
    // Each child container of the reader is taken as one tab stop, in order.
    List<PropertySet> tabStops = reader.getChildContainers();
    if ((tabStops != null) && (tabStops.size() > 0))
    {
      ArrayList<TabElement> tabs = new ArrayList<TabElement>();
      for (PropertySet propertySet : tabStops)
      {
        String tabType = propertySet.getProperty(StyleProperty.TAB_TYPE);
        // "center" gives 2, "right" gives 3, and "left", "char" or a missing type give 1. A
        // missing position gives 0 twips.
        int type = "center".equals(tabType) ? 2 : "right".equals(tabType) ? 3 : 1;
        String tabPosition = propertySet.getProperty(StyleProperty.TAB_POSITION);
        int position = tabPosition != null ? (int)parseLength(tabPosition) : 0;
        tabs.add(new TabElement(type, position, 1));
      }
      paragraphProperties.putProperty(221, new TabsProperty(tabs));
    }
  }

  // Converts an ODF length with a two-letter unit suffix to twips.
  public static float parseLength(String value)
  {
    // Unknown units leave this initial 0 in place, and so does a number that fails to parse.
    float twips = 0.0F;
    // The value must have at least two characters. A shorter one throws
    // StringIndexOutOfBoundsException, which is not caught here.
    String unit = value.substring(value.length() - 2, value.length());
    float number;
    try
    {
      number = Float.parseFloat(value.substring(0, value.length() - 2));
    }
    catch (NumberFormatException e)
    {
      if (DebugFlags.DEBUG)
        e.printStackTrace();
      return twips;
    }
    // The factors per unit are 1440 twips for an inch, 20 for a point, 240 for a pica and 1440 /
    // 2.54 for a centimetre. So "2.54cm" gives 1440, "12pt" gives 240 and "1pc" gives 240. Units
    // such as "px", or a trailing "%", give 0.
    if ("cm".equals(unit))
      twips = 566.92914F * number;
    else if ("mm".equals(unit))
      twips = 5.6692915F * number;
    else if ("in".equals(unit))
      twips = 1440.0F * number;
    else if ("pt".equals(unit))
      twips = 20.0F * number;
    else if ("pc".equals(unit))
      twips = 240.0F * number;
    return twips;
  }

  /**
   * Attaches a list id and level to a paragraph. List definitions are registered with the writer
   * the first time the open entry on top of the writer's element stack is seen. A definition is
   * reused by style name unless the entry has a start value, a namespace URI or a prefix of
   * "false"; in those cases a new abstract definition and a reference to it are registered.
   */
  public static void applyListStyle(ParagraphProperties paragraphProperties, StyleStack styleStack, ListStyle listStyle, int level, OdtDocumentWriter writer)
  {
    ElementStack elementStack = writer.getElementStack();
    ElementStack.Entry entry = elementStack.peek();
    // Runs only for an entry that is still open, and closes it at once. A second call for the same
    // entry therefore does nothing, and does not set the list keys either.
    if ((entry != null) && (!entry.isClosed()))
    {
      entry.close();
      String elementName = elementStack.getElementName();
      String styleName = listStyle.getName();
      // The id of a list already registered under this style name, or -1 when there is none.
      int listId = writer.getNoteId(styleName);
      String startValue = entry.getValue();
      String prefix = elementStack.getPrefix();
      String namespaceUri = elementStack.getNamespaceUri();
      // A namespace URI clears the prefix, and the URI alone then forces a new registration.
      if (namespaceUri != null)
        prefix = null;
      if ((listId == -1) || (startValue != null) || ("false".equals(prefix)) || (namespaceUri != null))
      {
        // This object comes from listPropertiesCache and is not copied, so the start value and
        // mark id written below stay in the cache for later calls with the same style name.
        ListProperties listProperties = buildListProperties(listStyle, writer);
        if (startValue != null)
        {
          // A start value that is not numeric throws NumberFormatException out of this method.
          int start = Integer.valueOf(startValue);
          // The level indexes ListProperties.levelIds directly, so it must lie within that array.
          LvlDefinitionProperty levelDefinition = (LvlDefinitionProperty)listProperties.getPropertyIfSet(ListProperties.levelIds[level]);
          // A level that the style did not define gets a new definition that holds only the start
          // value.
          if (levelDefinition == null)
          {
            LvlProperties levelProperties = new LvlProperties();
            levelProperties.putProperty(900, IntProperty.create(start));
            LvlDefinitionProperty newDefinition = new LvlDefinitionProperty(levelProperties);
            listProperties.putProperty(ListProperties.levelIds[level], newDefinition);
          }
          else
          {
            ((LvlProperties)levelDefinition.getProperties()).putProperty(900, IntProperty.create(start));
          }
        }
        // With a namespace URI, key 800 of the abstract definition holds the writer's mark id for
        // that URI.
        if (namespaceUri != null)
          listProperties.putProperty(800, IntProperty.create(writer.getMarkId(namespaceUri)));
        // Registration has two steps. The full definition is registered under "<style>_abstract",
        // then a ListProperties whose key 800 holds that abstract id is registered under the plain
        // style name. The paragraph receives the id of the second one.
        int abstractId = writer.registerListStyle(listProperties, styleName + "_abstract", elementName + "_abstract");
        ListProperties listReference = new ListProperties();
        listReference.putProperty(800, IntProperty.create(abstractId));
        listId = writer.registerListStyle(listReference, styleName, elementName);
      }
      // Key 209 receives the list id and key 210 the zero-based level.
      paragraphProperties.putProperty(209, IntProperty.create(listId));
      paragraphProperties.putProperty(210, IntProperty.create(level));
    }
  }

  /**
   * Builds the list definition for a list style once, with one LvlDefinitionProperty per level,
   * and caches it by style name. Later calls with the same name return the cached object without
   * reading the style again.
   */
  private static ListProperties buildListProperties(ListStyle listStyle, OdtDocumentWriter writer)
  {
    ListProperties listProperties = listPropertiesCache.get(listStyle.getName());
    if (listProperties == null)
    {
      listProperties = new ListProperties();
      for (ListLevelStyle levelStyle : (List<ListLevelStyle>) (List) listStyle.getLevelStyles())
      {
        LvlProperties levelProperties = new LvlProperties();
        // Levels in the style are counted from 1 and stored from 0: "1" becomes 0 and "3" becomes
        // 2. "0" and negative values also become 0. A missing or non-numeric level throws
        // NumberFormatException.
        int level = Integer.valueOf(levelStyle.getProperty(StyleProperty.LIST_LEVEL));
        if (level < 0)
          level = 0;
        if (level > 0)
          level--;
        // Levels past the end of levelIds are skipped and get no definition.
        if (level < ListProperties.levelIds.length)
        {
          switch (levelStyle.getType())
          {
          case BULLET:
          {
            // Bullets use number format 23 under key 902 and the bullet character under key 907.
            levelProperties.putProperty(902, IntProperty.create(23));
            String bulletChar = levelStyle.getProperty(StyleProperty.BULLET_CHAR);
            if (bulletChar != null)
              levelProperties.putProperty(907, new StringProperty(bulletChar));
            if (levelStyle.getTextProperties() != null)
            {
              // The bullet font is kept in a span container under key 910 only when
              // applyDefinedProperty reports a non-negative font id.
              String bulletFont = levelStyle.getTextProperties().getProperty(StyleProperty.FONT_NAME);
              if (bulletFont != null)
              {
                SpanProperties spanProperties = new SpanProperties();
                if (applyDefinedProperty(spanProperties, SpanProperties.fontId, bulletFont, writer))
                  levelProperties.putProperty(910, new ContainerProperty(spanProperties));
              }
            }
            break;
          }
          case NUMBER:
          {
            String prefix = levelStyle.getProperty(StyleProperty.NUM_PREFIX);
            String suffix = levelStyle.getProperty(StyleProperty.NUM_SUFFIX);
            // parseNumberFormat maps the ODF format string and gives 0 for a missing or unknown
            // one.
            levelProperties.putProperty(902, parseNumberFormat(levelStyle.getProperty(StyleProperty.NUM_FORMAT)));
            String prefixText = prefix == null ? "" : prefix;
            if (suffix == null)
              suffix = "";
            // The display-level count and the start value both default to 1 when absent, and a
            // non-numeric value for either throws.
            int displayLevels = 1;
            String displayLevelsText = levelStyle.getProperty(StyleProperty.DISPLAY_LEVELS);
            if (displayLevelsText != null)
              displayLevels = Integer.valueOf(displayLevelsText);
            int startValue = 1;
            String start = levelStyle.getProperty(StyleProperty.START_VALUE);
            if (start != null)
              startValue = Integer.valueOf(start);
            levelProperties.putProperty(900, IntProperty.create(startValue));
            StringBuilder builder = new StringBuilder();
            // The prefix appears once, before the first number. Prefix "(" and suffix ")" at level
            // 0 with one display level give "(%1)".
            builder.append(prefixText);
            // Only the last "display-levels" levels appear in the label text.
            int shownLevel = level + 1 - displayLevels + 1;
            // Example at the third level (level = 2) with display-levels 2, no prefix and suffix ".":
            // shownLevel runs from 2 to 3 and the text becomes "%2.%3.". The suffix follows every number,
            // not only the last. A display-levels value larger than the depth is clamped to start
            // at 1.
            if (shownLevel < 1)
              shownLevel = 1;
            for (; shownLevel <= level + 1; shownLevel++)
            {
              builder.append("%");
              builder.append(shownLevel);
              builder.append(suffix);
            }
            // The level text goes under key 907, the same key bullets use for their character.
            levelProperties.putProperty(907, new StringProperty(builder.toString()));
            break;
          }
          default:
            break;
          }
          // Indentation and label placement come from the level's list properties. This part runs
          // for bullet, number and any other level type alike.
          ListPropertySet listPropertySet = (ListPropertySet) levelStyle.getLevelProperties();
          if (listPropertySet != null)
          {
            // These paragraph properties are nested under key 909. They carry the left margin
            // (200), the first-line indent (202) and any label tab stop (221).
            ParagraphProperties paragraphProperties = new ParagraphProperties();
            ListPropertySet.LabelAlignment labelAlignment = listPropertySet.getLabelAlignment();
            if (labelAlignment != null)
            {
              String marginLeft = labelAlignment.getMarginLeft();
              if (marginLeft != null)
                paragraphProperties.putProperty(200, IntProperty.create((int)parseLength(marginLeft)));
              String textIndent = labelAlignment.getTextIndent();
              if (textIndent != null)
                paragraphProperties.putProperty(202, IntProperty.create((int)parseLength(textIndent)));
              String labelFollowedBy = labelAlignment.getLabelFollowedBy();
              // What follows the label is stored under key 906: "listtab" gives 0, "space" 1 and
              // "nothing" 2. Other values store nothing.
              if ("listtab".equals(labelFollowedBy))
                levelProperties.putProperty(906, IntProperty.create(0));
              else if ("nothing".equals(labelFollowedBy))
                levelProperties.putProperty(906, IntProperty.create(2));
              else if ("space".equals(labelFollowedBy))
                levelProperties.putProperty(906, IntProperty.create(1));
              String tabStopPosition = labelAlignment.getTabStopPosition();
              if (tabStopPosition != null)
              {
                // The label tab stop uses tab type 6 instead of the 1, 2 or 3 that ordinary tab
                // stops use.
                float tabPosition = parseLength(tabStopPosition);
                ArrayList<TabElement> tabs = new ArrayList<TabElement>();
                tabs.add(new TabElement(6, (int)tabPosition, 1));
                paragraphProperties.putProperty(221, new TabsProperty(tabs));
              }
            }
            String textAlign = listPropertySet.getProperty(StyleProperty.TEXT_ALIGN);
            if (textAlign != null)
            {
              // Uses the same mapping as paragraph alignment and stores the result under key 908.
              int alignment = 0;
              if ("start".equals(textAlign))
                alignment = 0;
              else if ("end".equals(textAlign))
                alignment = 2;
              else if ("left".equals(textAlign))
                alignment = 0;
              else if ("right".equals(textAlign))
                alignment = 2;
              else if ("center".equals(textAlign))
                alignment = 1;
              else if ("justify".equals(textAlign))
                alignment = 3;
              levelProperties.putProperty(908, IntProperty.create(alignment));
            }
            levelProperties.putProperty(909, new ContainerProperty(paragraphProperties));
          }
          // The level is stored even when it has neither a bullet nor a number.
          listProperties.putProperty(ListProperties.levelIds[level], new LvlDefinitionProperty(levelProperties));
        }
      }
      // Key 801 is set to 2 on every definition built here, before the definition enters the
      // cache.
      listProperties.putProperty(801, IntProperty.create(2));
      listPropertiesCache.put(listStyle.getName(), listProperties);
    }
    return listProperties;
  }

  /**
   * Writes the table background, width and alignment, each only when its attribute is present.
   */
  public static void applyTableStyle(OdtPropertyReader reader, TableProperties tableProperties, OdtDocumentWriter writer)
  {
    int alignment = 0;
    // A table background is stored as white under 1015, the colour under 1014 and pattern 2 under
    // 1016. The cell background uses the same layout with keys 515 to 517.
    ColorProperty color = parseColorProperty(reader.getTableProperty(StyleProperty.BACKGROUND_COLOR));
    if (color != null)
    {
      tableProperties.putProperty(1015, ColorProperty.white);
      tableProperties.putProperty(1014, color);
      tableProperties.putProperty(1016, IntProperty.create(2));
    }
    // The width goes under key 1000 as a WidthProperty of kind 2 in twips: "16cm" gives 9070.
    String tableWidth = reader.getTableProperty(StyleProperty.TABLE_WIDTH);
    if (tableWidth != null)
    {
      float width = parseLength(tableWidth);
      tableProperties.putProperty(1000, new WidthProperty(2, (int)width));
    }
    // "start", "left" and unknown values leave 0. "end" and "right" give 2, "center" 1 and
    // "justify" 3. The key is written whenever the attribute exists.
    String tableAlign = reader.getTableProperty(StyleProperty.TABLE_ALIGN);
    if (tableAlign != null)
    {
      if (!"start".equals(tableAlign))
      {
        if ("end".equals(tableAlign))
        {
          alignment = 2;
        }
        else if (!"left".equals(tableAlign))
        {
          if ("right".equals(tableAlign))
            alignment = 2;
          else if ("center".equals(tableAlign))
            alignment = 1;
          else if ("justify".equals(tableAlign))
            alignment = 3;
        }
      }
      tableProperties.putProperty(1013, IntProperty.create(alignment));
    }
  }

  public static void applyTableRowStyle(OdtPropertyReader reader, TableRowProperties rowProperties, OdtDocumentWriter writer)
  {
    String minRowHeight = reader.getTableRowProperty(StyleProperty.MIN_ROW_HEIGHT);
    String rowHeight = reader.getTableRowProperty(StyleProperty.ROW_HEIGHT);
    // A minimum row height takes priority and is stored under 1102 with rule 1. Only when there is
    // none does a fixed row height go under 1102, with rule 2.
    if (minRowHeight != null)
    {
      rowProperties.putProperty(1102, IntProperty.create((int)parseLength(minRowHeight)));
      rowProperties.putProperty(1103, IntProperty.create(1));
    }
    else if (rowHeight != null)
    {
      rowProperties.putProperty(1102, IntProperty.create((int)parseLength(rowHeight)));
      rowProperties.putProperty(1103, IntProperty.create(2));
    }
  }

  /**
   * Writes the cell background, borders, diagonals, padding and vertical alignment. As with
   * paragraphs, shorthand border and padding values fill every side, and side attributes replace
   * single sides.
   */
  public static void applyCellStyle(OdtPropertyReader reader, CellProperties cellProperties, OdtDocumentWriter writer)
  {
    WidthProperty bottomPadding = null;
    ColorProperty color = parseColorProperty(reader.getTableCellProperty(StyleProperty.BACKGROUND_COLOR));
    if (color != null)
    {
      cellProperties.putProperty(516, ColorProperty.white);
      cellProperties.putProperty(515, color);
      cellProperties.putProperty(517, IntProperty.create(2));
    }
    String border = reader.getTableCellProperty(StyleProperty.BORDER);
    BorderProperty bottomBorder;
    BorderProperty leftBorder;
    BorderProperty rightBorder;
    BorderProperty topBorder;
    if (border != null)
    {
      BorderProperty shorthandBorder = parseBorder(border);
      topBorder = shorthandBorder;
      rightBorder = shorthandBorder;
      leftBorder = shorthandBorder;
      bottomBorder = shorthandBorder;
    }
    else
    {
      bottomBorder = null;
      leftBorder = null;
      rightBorder = null;
      topBorder = null;
    }
    // Diagonal borders are stored directly: bottom-left to top-right under 521, top-left to
    // bottom-right under 520.
    String diagonalBlTr = reader.getTableCellProperty(StyleProperty.DIAGONAL_BL_TR);
    if (diagonalBlTr != null)
      cellProperties.putProperty(521, parseBorder(diagonalBlTr));
    String diagonalTlBr = reader.getTableCellProperty(StyleProperty.DIAGONAL_TL_BR);
    if (diagonalTlBr != null)
      cellProperties.putProperty(520, parseBorder(diagonalTlBr));
    String borderBottom = reader.getTableCellProperty(StyleProperty.BORDER_BOTTOM);
    if (borderBottom != null)
      bottomBorder = parseBorder(borderBottom);
    String borderLeft = reader.getTableCellProperty(StyleProperty.BORDER_LEFT);
    if (borderLeft != null)
      leftBorder = parseBorder(borderLeft);
    String borderRight = reader.getTableCellProperty(StyleProperty.BORDER_RIGHT);
    if (borderRight != null)
      rightBorder = parseBorder(borderRight);
    String borderTop = reader.getTableCellProperty(StyleProperty.BORDER_TOP);
    if (borderTop != null)
      topBorder = parseBorder(borderTop);
    // The side keys are 508 top, 509 bottom, 510 left and 511 right.
    if (bottomBorder != null)
      cellProperties.putProperty(509, bottomBorder);
    if (topBorder != null)
      cellProperties.putProperty(508, topBorder);
    if (leftBorder != null)
      cellProperties.putProperty(510, leftBorder);
    if (rightBorder != null)
      cellProperties.putProperty(511, rightBorder);
    String padding = reader.getTableCellProperty(StyleProperty.PADDING);
    WidthProperty topPadding;
    WidthProperty leftPadding;
    WidthProperty rightPadding;
    // One WidthProperty of kind 2 is shared by all four sides, and each side value creates its
    // own. "0.1cm" gives 56. The keys are 504 top, 505 bottom, 506 left and 507 right.
    if (padding != null)
    {
      bottomPadding = new WidthProperty(2, (int)parseLength(padding));
      topPadding = bottomPadding;
      rightPadding = bottomPadding;
      leftPadding = bottomPadding;
    }
    else
    {
      topPadding = null;
      rightPadding = null;
      leftPadding = null;
    }
    String paddingBottom = reader.getTableCellProperty(StyleProperty.PADDING_BOTTOM);
    if (paddingBottom != null)
      bottomPadding = new WidthProperty(2, (int)parseLength(paddingBottom));
    String paddingLeft = reader.getTableCellProperty(StyleProperty.PADDING_LEFT);
    if (paddingLeft != null)
      leftPadding = new WidthProperty(2, (int)parseLength(paddingLeft));
    String paddingRight = reader.getTableCellProperty(StyleProperty.PADDING_RIGHT);
    if (paddingRight != null)
      rightPadding = new WidthProperty(2, (int)parseLength(paddingRight));
    String paddingTop = reader.getTableCellProperty(StyleProperty.PADDING_TOP);
    if (paddingTop != null)
      topPadding = new WidthProperty(2, (int)parseLength(paddingTop));
    if (bottomPadding != null)
      cellProperties.putProperty(505, bottomPadding);
    if (topPadding != null)
      cellProperties.putProperty(504, topPadding);
    if (leftPadding != null)
      cellProperties.putProperty(506, leftPadding);
    if (rightPadding != null)
      cellProperties.putProperty(507, rightPadding);
    String verticalAlign = reader.getTableCellProperty(StyleProperty.VERTICAL_ALIGN);
    if (verticalAlign != null)
    {
      // "top" gives 0, "middle" 1 and "bottom" 3, and any other value gives 0. The result goes
      // under key 514.
      cellProperties.putProperty(514,
          "top".equals(verticalAlign) ? IntProperty.create(0)
          : "middle".equals(verticalAlign) ? IntProperty.create(1)
          : "bottom".equals(verticalAlign) ? IntProperty.create(3) : IntProperty.create(0));
    }
  }

  /**
   * Creates an image drawing whose position, size, wrap and distances come from
   * applyDrawingProperties. A negative imageId leaves the image key unset.
   */
  public static Drawing createDrawing(int imageId, OdtStyleContainer styleContainer, StyleStack styleStack, OdtDocumentWriter writer)
  {
    Drawing drawing = new Drawing();
    DrawingProperties drawingProperties = new DrawingProperties();
    applyDrawingProperties(drawingProperties, styleContainer, styleStack, writer);
    if (imageId >= 0)
      drawingProperties.putProperty(DrawingProperties.IMAGE_ID, IntProperty.create(imageId));
    drawing.setProperties(drawingProperties);
    return drawing;
  }

  /**
   * Creates a freeform shape of type 6 with default fill and stroke. It passes -1, so no shape id
   * is stored, and a negative zOrder stores none.
   */
  public static VectorGraphic createFreeformGraphic(int zOrder, OdtStyleContainer styleContainer, StyleStack styleStack, OdtDocumentWriter writer)
  {
    GraphicsProperties graphicsProperties = new GraphicsProperties();
    Shape shape = new Shape(6);
    applyShapeStyle(-1, styleContainer, styleStack, writer, graphicsProperties);
    applyCommonGraphicsProperties(graphicsProperties, styleContainer, styleStack, writer);
    if (zOrder >= 0)
      graphicsProperties.putProperty(GraphicsProperties.zOrder, IntProperty.create(zOrder));
    shape.setProperties(graphicsProperties);
    return new VectorGraphic(shape, 1);
  }

  /**
   * Builds the ShapeStyleProperties for a shape and stores them under
   * GraphicsProperties.shadowProps. A missing width is filled from the section, and a minimum
   * height fills a missing height. applyCustomPath and applyGroupBounds read that key back, so
   * this must run before them.
   */
  private static void applyShapeStyle(int shapeId, OdtStyleContainer styleContainer, StyleStack styleStack, OdtDocumentWriter writer, GraphicsProperties graphicsProperties)
  {
    ShapeStyleProperties shapeStyleProperties = new ShapeStyleProperties();
    applyShapeStyleProperties(shapeStyleProperties, styleContainer, styleStack);
    // When the style gives no width, the shape takes the section's text width.
    if (-1 == shapeStyleProperties.getIntProperty(ShapeStyleProperties.width, -1))
    {
      // Without an explicit width the shape spans the text area of the section.
      SectionProperties sectionProperties = writer.getSectionProperties();
      // Integer.MAX_VALUE marks a page width that is not set, and then no width is stored. For
      // example, a page width of 12240 with margins of 1440 and 1440 passes 9360 twips to
      // UnitConverter.fromTwips.
      int pageWidth = sectionProperties.getIntProperty(303, Integer.MAX_VALUE);
      int marginLeft = sectionProperties.getIntProperty(306, 0);
      int marginRight = sectionProperties.getIntProperty(307, 0);
      // The shape takes the text width of the section (twips, stored as EMU like other widths).
      if (pageWidth != Integer.MAX_VALUE)
        shapeStyleProperties.putProperty(ShapeStyleProperties.width, IntProperty.create(UnitConverter.fromTwips(pageWidth - marginLeft - marginRight)));
      // Both branches for a missing size mark the shape as filled and use a minimum height, when
      // there is one, as the height.
      graphicsProperties.putProperty(GraphicsProperties.filled, BooleanProperty.TRUE);
      String minHeight = styleContainer.getProperty(StyleProperty.MIN_HEIGHT);
      if (minHeight != null)
        shapeStyleProperties.putProperty(ShapeStyleProperties.height, IntProperty.create(UnitConverter.parseLength(minHeight)));
    }
    else if (-1 == shapeStyleProperties.getIntProperty(ShapeStyleProperties.height, -1))
    {
      graphicsProperties.putProperty(GraphicsProperties.filled, BooleanProperty.TRUE);
      String minHeight = styleContainer.getProperty(StyleProperty.MIN_HEIGHT);
      if (minHeight != null)
        shapeStyleProperties.putProperty(ShapeStyleProperties.height, IntProperty.create(UnitConverter.parseLength(minHeight)));
    }
    graphicsProperties.putProperty(GraphicsProperties.shadowProps, new ContainerProperty(shapeStyleProperties));
    // A shapeId of -1 leaves the shape id key unset.
    if (shapeId >= 0)
      graphicsProperties.putProperty(GraphicsProperties.shapeId, IntProperty.create(shapeId));
  }

  /**
   * Creates a connector shape of type 6 with applyDefaults false, so fill and stroke come only
   * from explicit attributes, with no default colour and no default solid fill.
   */
  public static VectorGraphic createConnectorGraphic(int shapeId, OdtStyleContainer styleContainer, StyleStack styleStack, OdtDocumentWriter writer)
  {
    GraphicsProperties graphicsProperties = new GraphicsProperties();
    Shape shape = new Shape(6);
    applyShapeStyle(shapeId, styleContainer, styleStack, writer, graphicsProperties);
    applyShapeProperties(graphicsProperties, styleContainer, styleStack, writer, false);
    shape.setProperties(graphicsProperties);
    return new VectorGraphic(shape, 1);
  }

  /**
   * Creates a polyline shape of type 6 with default fill and stroke but without any path
   * conversion.
   */
  public static VectorGraphic createPolylineGraphic(int shapeId, OdtStyleContainer styleContainer, StyleStack styleStack, OdtDocumentWriter writer)
  {
    GraphicsProperties graphicsProperties = new GraphicsProperties();
    Shape shape = new Shape(6);
    applyShapeStyle(shapeId, styleContainer, styleStack, writer, graphicsProperties);
    applyCommonGraphicsProperties(graphicsProperties, styleContainer, styleStack, writer);
    shape.setProperties(graphicsProperties);
    return new VectorGraphic(shape, 1);
  }

  /**
   * Creates a shape of type 4 from the X1, Y1, X2 and Y2 attributes. The two end points, not a
   * width and height, go into offsetX, offsetY, widthEmu and heightEmu, and applyGroupBounds reads
   * them back the same way for type 4 children.
   */
  public static VectorGraphic createRectGraphic(int shapeId, OdtStyleContainer styleContainer, StyleStack styleStack, OdtDocumentWriter writer)
  {
    GraphicsProperties graphicsProperties = new GraphicsProperties();
    Shape shape = new Shape(4);
    applyShapeStyle(shapeId, styleContainer, styleStack, writer, graphicsProperties);
    applyCommonGraphicsProperties(graphicsProperties, styleContainer, styleStack, writer);
    String x1Text = styleContainer.getProperty(StyleProperty.X1);
    String y1Text = styleContainer.getProperty(StyleProperty.Y1);
    String x2Text = styleContainer.getProperty(StyleProperty.X2);
    String y2Text = styleContainer.getProperty(StyleProperty.Y2);
    // All four coordinates must be present; otherwise only the style, fill and stroke properties
    // are set.
    if ((x1Text != null) && (y1Text != null) && (x2Text != null) && (y2Text != null))
    {
      int x1 = UnitConverter.parseLength(x1Text);
      int x2 = UnitConverter.parseLength(x2Text);
      int y1 = UnitConverter.parseLength(y1Text);
      int y2 = UnitConverter.parseLength(y2Text);
      // Inside an element list the coordinates are converted with UnitConverter.toShapeUnits.
      if (styleStack.hasElementList())
      {
        x1 = UnitConverter.toShapeUnits(x1);
        x2 = UnitConverter.toShapeUnits(x2);
        y1 = UnitConverter.toShapeUnits(y1);
        y2 = UnitConverter.toShapeUnits(y2);
      }
      graphicsProperties.putProperty(GraphicsProperties.offsetX, IntProperty.create(x1));
      graphicsProperties.putProperty(GraphicsProperties.offsetY, IntProperty.create(y1));
      graphicsProperties.putProperty(GraphicsProperties.widthEmu, IntProperty.create(x2));
      graphicsProperties.putProperty(GraphicsProperties.heightEmu, IntProperty.create(y2));
      // Fill is turned off after applyCommonGraphicsProperties turned it on, so it stays off.
      graphicsProperties.putProperty(GraphicsProperties.fillEnabled, BooleanProperty.FALSE);
      // The view box is written into the style container, where any later reader of that container
      // sees it, and applyViewBox then reads it. Ends (100, 50) and (400, 300) give "0 0 400 300",
      // origin (0, 0) and extent 400 by 300.
      styleContainer.setProperty(StyleProperty.VIEW_BOX, "0 0 " + Math.max(x1, x2) + " " + Math.max(y1, y2));
      applyViewBox(styleContainer, graphicsProperties);
    }
    shape.setProperties(graphicsProperties);
    return new VectorGraphic(shape, 1);
  }

  /**
   * Creates an arc-family shape. "arc", "cut" and "section" give type 0 with a path from
   * applyArcPath, and "arc" is not filled. Any other kind, including none, gives type 3.
   */
  public static VectorGraphic createArcGraphic(int shapeId, OdtStyleContainer styleContainer, StyleStack styleStack, OdtDocumentWriter writer)
  {
    GraphicsProperties graphicsProperties = new GraphicsProperties();
    applyShapeStyle(shapeId, styleContainer, styleStack, writer, graphicsProperties);
    applyCommonGraphicsProperties(graphicsProperties, styleContainer, styleStack, writer);
    String kind = styleContainer.getProperty(StyleProperty.KIND);
    Shape shape;
    if ("arc".equals(kind))
    {
      shape = new Shape(0);
      applyArcPath(styleContainer, graphicsProperties, kind, styleStack);
      graphicsProperties.putProperty(GraphicsProperties.fillEnabled, BooleanProperty.FALSE);
    }
    else if ("cut".equals(kind))
    {
      shape = new Shape(0);
      applyArcPath(styleContainer, graphicsProperties, kind, styleStack);
    }
    else if ("section".equals(kind))
    {
      shape = new Shape(0);
      applyArcPath(styleContainer, graphicsProperties, kind, styleStack);
    }
    else
    {
      // applyArcPath is called with the kind here too. For a null kind it builds no path and only
      // applies the view box.
      shape = new Shape(3);
      applyArcPath(styleContainer, graphicsProperties, kind, styleStack);
    }
    shape.setProperties(graphicsProperties);
    return new VectorGraphic(shape, 1);
  }

  /**
   * Creates a closed polygon of type 0 from the points attribute. The path is built before fill
   * and stroke are applied.
   */
  public static VectorGraphic createFilledPathGraphic(int shapeId, OdtStyleContainer styleContainer, StyleStack styleStack, OdtDocumentWriter writer)
  {
    GraphicsProperties graphicsProperties = new GraphicsProperties();
    Shape shape = new Shape(0);
    applyShapeStyle(shapeId, styleContainer, styleStack, writer, graphicsProperties);
    applyPolyPath(styleContainer, graphicsProperties, true);
    applyCommonGraphicsProperties(graphicsProperties, styleContainer, styleStack, writer);
    shape.setProperties(graphicsProperties);
    return new VectorGraphic(shape, 1);
  }

  /**
   * Creates an enhanced-geometry shape of type 0; its formulas, adjustments and path come from
   * applyFillPath.
   */
  public static VectorGraphic createPolyPathGraphic(int shapeId, OdtStyleContainer styleContainer, StyleStack styleStack, OdtDocumentWriter writer)
  {
    GraphicsProperties graphicsProperties = new GraphicsProperties();
    Shape shape = new Shape(0);
    applyShapeStyle(shapeId, styleContainer, styleStack, writer, graphicsProperties);
    applyFillPath(styleContainer, graphicsProperties);
    applyCommonGraphicsProperties(graphicsProperties, styleContainer, styleStack, writer);
    shape.setProperties(graphicsProperties);
    return new VectorGraphic(shape, 1);
  }

  /**
   * Creates a group of the given elements. Common fill and stroke are applied first, and then the
   * stroke and fill enable keys are removed from the group.
   */
  public static VectorGraphic createGroupGraphic(OdtStyleContainer styleContainer, StyleStack styleStack, OdtDocumentWriter writer, ArrayList<Element> elements)
  {
    GraphicsProperties graphicsProperties = new GraphicsProperties();
    Group group = new Group();
    applyShapeStyle(-1, styleContainer, styleStack, writer, graphicsProperties);
    applyCommonGraphicsProperties(graphicsProperties, styleContainer, styleStack, writer);
    graphicsProperties.removeProperty(GraphicsProperties.strokeEnabled);
    graphicsProperties.removeProperty(GraphicsProperties.fillEnabled);
    group.setProperties(graphicsProperties);
    if (elements != null)
    {
      for (Element element : elements)
        group.addElement(element);
    }
    // Sets a default coordinate space of origin (0, 0) and extent 1000 by 1000, which
    // applyGroupBounds replaces when it runs.
    graphicsProperties.putProperty(GraphicsProperties.origin, new PointProperty(0, 0));
    graphicsProperties.putProperty(GraphicsProperties.extent, new SizeProperty(1000, 1000));
    ContainerProperty shapeStyle = (ContainerProperty)graphicsProperties.getPropertyIfSet(GraphicsProperties.shadowProps);
    // applyShapeStyle has already filled a missing width from the section when the page width is
    // known. So the children's bounds are computed only when neither a width attribute nor the
    // section supplied a width.
    if ((shapeStyle != null) && (((ShapeStyleProperties)shapeStyle.getProperties()).getIntProperty(ShapeStyleProperties.width, -1) == -1))
      applyGroupBounds(group, styleStack);
    return new VectorGraphic(group, 1);
  }

  /**
   * Creates an open polyline path of type 0. No close command is emitted, and fill is forced off
   * after the common properties.
   */
  public static VectorGraphic createOpenPathGraphic(int shapeId, OdtStyleContainer styleContainer, StyleStack styleStack, OdtDocumentWriter writer)
  {
    GraphicsProperties graphicsProperties = new GraphicsProperties();
    Shape shape = new Shape(0);
    applyShapeStyle(shapeId, styleContainer, styleStack, writer, graphicsProperties);
    applyPolyPath(styleContainer, graphicsProperties, false);
    applyCommonGraphicsProperties(graphicsProperties, styleContainer, styleStack, writer);
    graphicsProperties.putProperty(GraphicsProperties.fillEnabled, BooleanProperty.FALSE);
    shape.setProperties(graphicsProperties);
    return new VectorGraphic(shape, 1);
  }

  /**
   * Creates a shape of type 0 from relative path data. Fill follows whether the path closed, and
   * the fill container stored under textPath is always removed.
   */
  public static VectorGraphic createCustomShapeGraphic(int shapeId, OdtStyleContainer styleContainer, StyleStack styleStack, OdtDocumentWriter writer)
  {
    GraphicsProperties graphicsProperties = new GraphicsProperties();
    Shape shape = new Shape(0);
    applyShapeStyle(shapeId, styleContainer, styleStack, writer, graphicsProperties);
    // Must follow applyShapeStyle, because applyCustomPath reads the shadowProps container when X1
    // to Y2 are present.
    boolean closed = applyCustomPath(styleContainer, graphicsProperties, styleStack);
    applyCommonGraphicsProperties(graphicsProperties, styleContainer, styleStack, writer);
    graphicsProperties.putProperty(GraphicsProperties.fillEnabled, BooleanProperty.valueOf(closed));
    graphicsProperties.removeProperty(GraphicsProperties.textPath);
    shape.setProperties(graphicsProperties);
    return new VectorGraphic(shape, 1);
  }

  /**
   * Turns a points list such as "0,0 100,0 100,100" into a move to (0, 0) and lines to (100, 0)
   * and (100, 100). A close follows when closed is true, and the end command 4 always follows.
   */
  private static void applyPolyPath(OdtStyleContainer styleContainer, GraphicsProperties graphicsProperties, boolean closed)
  {
    String points = styleContainer.getProperty(StyleProperty.POINTS);
    if (points != null)
    {
      String[] pointList = points.split(" ");
      ArrayList<PathCommand> commands = new ArrayList<PathCommand>();
      ArrayList<ReferenceValue> firstPoint = new ArrayList<ReferenceValue>();
      if (pointList.length > 0)
      {
        String[] firstCoordinates = pointList[0].split(",");
        // A point without exactly two coordinates ends the method with no path and without the
        // view box. Coordinates must be integers, because Integer.parseInt throws on decimals.
        if (firstCoordinates.length != 2)
          return;
        firstPoint.add(new ReferenceValue(Integer.parseInt(firstCoordinates[0])));
        firstPoint.add(new ReferenceValue(Integer.parseInt(firstCoordinates[1])));
        // The first point becomes command 0 and every later point becomes command 1.
        commands.add(new PathCommand((byte)0, firstPoint));
      }
      for (int k = 1; k < pointList.length; k++)
      {
        String[] coordinates = pointList[k].split(",");
        ArrayList<ReferenceValue> point = new ArrayList<ReferenceValue>();
        if (coordinates.length != 2)
          return;
        point.add(new ReferenceValue(Integer.parseInt(coordinates[0])));
        point.add(new ReferenceValue(Integer.parseInt(coordinates[1])));
        commands.add(new PathCommand((byte)1, point));
      }
      if (closed)
        commands.add(new PathCommand((byte)3, null));
      commands.add(new PathCommand((byte)4, null));
      graphicsProperties.putProperty(GraphicsProperties.pathList, new ArrayProperty<>(commands));
    }
    applyViewBox(styleContainer, graphicsProperties);
  }

  /**
   * Sets origin and extent from a four-number view box. If the container also has text areas, it
   * stores one or two text rectangles built from them.
   */
  private static void applyViewBox(OdtStyleContainer styleContainer, GraphicsProperties graphicsProperties)
  {
    String viewBox = styleContainer.getProperty(StyleProperty.VIEW_BOX);
    if (viewBox != null)
    {
      // The extent is the third number minus the first and the fourth minus the second, so "0 0
      // 400 300" gives origin (0, 0) and extent 400 by 300. A view box with any other number of
      // parts sets neither key.
      String[] parts = viewBox.split(" ");
      if (parts.length == 4)
      {
        int left;
        int top;
        int right;
        int bottom;
        try
        {
          left = Integer.parseInt(parts[0]);
          top = Integer.parseInt(parts[1]);
          right = Integer.parseInt(parts[2]);
          bottom = Integer.parseInt(parts[3]);
        }
        catch (Exception e)
        {
          // A part that is not an integer returns at once, so the text areas are skipped too.
          if (DebugFlags.DEBUG)
            e.printStackTrace();
          return;
        }
        graphicsProperties.putProperty(GraphicsProperties.origin, new PointProperty(left, top));
        graphicsProperties.putProperty(GraphicsProperties.extent, new SizeProperty(right - left, bottom - top));
      }
      // Text areas are examined only when a view box exists.
      String textAreas = styleContainer.getProperty(StyleProperty.TEXT_AREAS);
      if (textAreas != null)
      {
        ArrayList<Token> tokens = Token.tokenize(textAreas);
        // Four tokens describe one rectangle and eight describe two; any other count is ignored.
        if ((tokens.size() == 4) || (tokens.size() == 8))
        {
          ArrayList<ReferenceValue> values = new ArrayList<ReferenceValue>();
          FormulaBuilder formulaBuilder = styleContainer.getStyleHandler();
          // Literals become plain values, while argument and named references become formula
          // indexes through the container's FormulaBuilder. A reference whose index is negative,
          // or any reference when there is no builder, is dropped.
          for (Token token : tokens)
          {
            if (token instanceof NumberLiteral)
            {
              values.add(new ReferenceValue(((NumberLiteral)token).getIntValue()));
              continue;
            }
            if ((token instanceof ArgumentReference) && (formulaBuilder != null))
            {
              int index = formulaBuilder.addConstantValue(((ArgumentReference)token).getValue());
              if (index >= 0)
                values.add(new ReferenceValue(index, true));
              continue;
            }
            if ((token instanceof NamedReference) && (formulaBuilder != null))
            {
              int index = formulaBuilder.indexOfName(((NamedReference)token).getValue());
              if (index >= 0)
                values.add(new ReferenceValue(index, true));
            }
          }
          // Dropped references can leave a count other than 4 or 8, and then no rectangle is
          // stored.
          if ((values.size() == 4) || (values.size() == 8))
          {
            PathProperties pathProperties = new PathProperties();
            ArrayList<RectElement> rects = new ArrayList<RectElement>();
            rects.add(new RectElement(values.get(0), values.get(1), values.get(2), values.get(3)));
            if (values.size() == 8)
              rects.add(new RectElement(values.get(4), values.get(5), values.get(6), values.get(7)));
            // The rectangles go under key 2110 of a PathProperties container, which is stored as
            // GraphicsProperties.path3d.
            pathProperties.putProperty(2110, new ArrayProperty<>(rects));
            graphicsProperties.putProperty(GraphicsProperties.path3d, new ContainerProperty(pathProperties));
          }
        }
      }
    }
  }

  /**
   * Converts enhanced geometry. Modifiers, formulas and handles are registered with the
   * container's FormulaBuilder, and the builder's formula and adjustment lists are stored, before
   * the path is parsed. That order lets ?name references in the path resolve against formulas that
   * are already registered.
   */
  private static void applyFillPath(OdtStyleContainer styleContainer, GraphicsProperties graphicsProperties)
  {
    FormulaBuilder formulaBuilder = styleContainer.getStyleHandler();
    if (formulaBuilder != null)
    {
      String modifiers = styleContainer.getProperty(StyleProperty.MODIFIERS);
      if (modifiers != null)
        formulaBuilder.addAdjustments(modifiers);
      String formulas = styleContainer.getProperty(StyleProperty.FORMULAS);
      if (formulas != null)
        formulaBuilder.addFormula(StyleProperty.FORMULAS.getLocalName(), formulas);
      String handles = styleContainer.getProperty(StyleProperty.HANDLES);
      if (handles != null)
        formulaBuilder.addFormula(StyleProperty.HANDLES.getLocalName(), handles);
      graphicsProperties.putProperty(GraphicsProperties.formulas, formulaBuilder.toArrayProperty());
      graphicsProperties.putProperty(GraphicsProperties.adjustments, formulaBuilder.toAdjustmentProperty());
    }
    // Without an enhanced path no path list is stored, but the view box still is.
    String enhancedPath = styleContainer.getProperty(StyleProperty.ENHANCED_PATH);
    if (enhancedPath != null)
    {
      ArrayList<PathCommand> commands = parsePathData(enhancedPath, styleContainer);
      graphicsProperties.putProperty(GraphicsProperties.pathList, new ArrayProperty<>(commands));
    }
    applyViewBox(styleContainer, graphicsProperties);
  }

  // Converts relative SVG path data into absolute path commands; returns true if the path was closed.
  private static boolean applyCustomPath(OdtStyleContainer styleContainer, GraphicsProperties graphicsProperties, StyleStack styleStack)
  {
    String pathData = styleContainer.getProperty(StyleProperty.PATH_DATA);
    boolean closed = false;
    if (pathData != null)
    {
      ArrayList<PathCommand> commands = new ArrayList<PathCommand>();
      ArrayList<Token> tokens = PathTokenizer.tokenize(pathData);
      PathCommand2 command = null;
      ArrayList<NumberLiteral> numbers = null;
      int x = 0;
      int y = 0;
      // The start of the current sub-path, where a close returns the current point.
      int startX = 0;
      int startY = 0;
      // Holds the second control point of the last curve, which a following 's' command uses as
      // its first control point.
      int controlX = 0;
      int controlY = 0;
      // The bounds start with a maximum of 0 and a minimum of Integer.MAX_VALUE, so the maximum is
      // never below 0.
      int maxX = 0;
      int maxY = 0;
      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      // active is 1 while numbers are being collected for a supported command, and paramCount is
      // the size of one group of numbers.
      int active = 0;
      int paramCount = 0;
      for (Token token : tokens)
      {
        if (token instanceof PathCommand2)
        {
          command = (PathCommand2)token;
          // Only the lowercase, relative commands c, h, v, l, m, s and z are handled. Any other
          // command sets active to 0, so its numbers are ignored until the next supported command.
          switch (command.getCommand())
          {
          case 'c':
            paramCount = 6;
            active = 1;
            break;
          case 'h':
          case 'v':
            paramCount = 1;
            active = 1;
            break;
          case 'l':
          case 'm':
            paramCount = 2;
            active = 1;
            break;
          case 's':
            paramCount = 4;
            active = 1;
            break;
          case 'z':
            // 'z' emits close command 3 and moves the current point back to the start of the
            // sub-path.
            commands.add(new PathCommand((byte)3, null));
            closed = true;
            x = startX;
            y = startY;
            command = null;
            paramCount = 0;
            active = 1;
            break;
          default:
            paramCount = 0;
            active = 0;
            break;
          }
          // Each new command gets a fresh list, which discards numbers left over from an
          // incomplete group.
          if (paramCount > 0)
            numbers = new ArrayList<NumberLiteral>();
        }
        else if ((active != 0) && (numbers != null) && (token instanceof NumberLiteral))
        {
          numbers.add((NumberLiteral)token);
          // A command is emitted each time a full group arrives, so a command followed by several
          // groups repeats, as in "l 10 0 0 10".
          if (numbers.size() % paramCount == 0)
          {
            ArrayList<ReferenceValue> points = new ArrayList<ReferenceValue>();
            int commandType;
            switch (command.getCommand())
            {
            case 'c':
              // All six numbers are offsets from the point before the curve, so both control
              // points and the end point become absolute.
              for (int index = 0; index < 6; index++)
              {
                int origin = index % 2 == 0 ? x : y;
                int value = numbers.get(index).getIntValue() + origin;
                points.add(new ReferenceValue(value));
              }
              // The second control point is saved for a following 's'.
              controlX = x + numbers.get(2).getIntValue();
              controlY = y + numbers.get(3).getIntValue();
              x += numbers.get(4).getIntValue();
              y += numbers.get(5).getIntValue();
              commandType = 2;
              break;
            case 'h':
              commandType = 1;
              x += numbers.get(0).getIntValue();
              points.add(new ReferenceValue(x));
              points.add(new ReferenceValue(y));
              break;
            case 'l':
              x += numbers.get(0).getIntValue();
              y += numbers.get(1).getIntValue();
              points.add(new ReferenceValue(x));
              points.add(new ReferenceValue(y));
              commandType = 1;
              break;
            case 'm':
              x += numbers.get(0).getIntValue();
              y += numbers.get(1).getIntValue();
              startX = x;
              startY = y;
              points.add(new ReferenceValue(x));
              points.add(new ReferenceValue(y));
              commandType = 0;
              break;
            case 's':
              // The saved control point is emitted as it is, followed by this command's own
              // control point and end point, both made absolute.
              points.add(new ReferenceValue(controlX));
              points.add(new ReferenceValue(controlY));
              for (int index = 0; index < 4; index++)
              {
                int origin = index % 2 == 0 ? x : y;
                int value = numbers.get(index).getIntValue() + origin;
                points.add(new ReferenceValue(value));
              }
              controlX = x + numbers.get(0).getIntValue();
              controlY = y + numbers.get(1).getIntValue();
              x += numbers.get(2).getIntValue();
              y += numbers.get(3).getIntValue();
              commandType = 2;
              break;
            case 'v':
              y += numbers.get(0).getIntValue();
              points.add(new ReferenceValue(x));
              points.add(new ReferenceValue(y));
              commandType = 1;
              break;
            default:
              commandType = 0;
              break;
            }
            // Only end points enter the bounds; control points do not.
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            if (points.size() > 0)
              commands.add(new PathCommand((byte)commandType, points));
            numbers.clear();
          }
        }
      }
      // For "m 10 10 l 20 0 l 0 30 z" the commands are move (10, 10), line (30, 10), line (30,
      // 40), close and end. The bounds give origin (10, 10) and extent 20 by 30.
      if (!commands.isEmpty())
      {
        // The end command 4 follows the last command.
        commands.add(new PathCommand((byte)4, null));
        graphicsProperties.putProperty(GraphicsProperties.pathList, new ArrayProperty<>(commands));
        graphicsProperties.putProperty(GraphicsProperties.origin, new PointProperty(minX, minY));
        graphicsProperties.putProperty(GraphicsProperties.extent, new SizeProperty(maxX - minX, maxY - minY));
        String x1Text = styleContainer.getProperty(StyleProperty.X1);
        String y1Text = styleContainer.getProperty(StyleProperty.Y1);
        String x2Text = styleContainer.getProperty(StyleProperty.X2);
        String y2Text = styleContainer.getProperty(StyleProperty.Y2);
        // When all four line ends are present, the shape's size and position come from them and
        // replace the values applyShapeStyle stored. Ends (200, 0) and (50, 120) give width 150,
        // height 120, left 50 and top 0.
        if ((x1Text != null) && (y1Text != null) && (x2Text != null) && (y2Text != null))
        {
          int x1 = UnitConverter.parseLength(x1Text);
          int x2 = UnitConverter.parseLength(x2Text);
          int y1 = UnitConverter.parseLength(y1Text);
          int y2 = UnitConverter.parseLength(y2Text);
          ShapeStyleProperties shapeStyleProperties = (ShapeStyleProperties)((ContainerProperty)graphicsProperties.getPropertyIfSet(GraphicsProperties.shadowProps)).getProperties();
          int width = Math.abs(x1 - x2);
          int height = Math.abs(y1 - y2);
          int left = Math.min(x1, x2);
          int top = Math.min(y1, y2);
          graphicsProperties.removeProperty(GraphicsProperties.filled);
          // Inside an element list the values are converted with UnitConverter.toShapeUnits and
          // stored as absolute positions. Otherwise they are stored unconverted as positionX and
          // positionY.
          if (styleStack.hasElementList())
          {
            shapeStyleProperties.putProperty(ShapeStyleProperties.width, IntProperty.create(UnitConverter.toShapeUnits(width)));
            shapeStyleProperties.putProperty(ShapeStyleProperties.height, IntProperty.create(UnitConverter.toShapeUnits(height)));
            shapeStyleProperties.putProperty(ShapeStyleProperties.absoluteLeft, IntProperty.create(UnitConverter.toShapeUnits(left)));
            shapeStyleProperties.putProperty(ShapeStyleProperties.absoluteTop, IntProperty.create(UnitConverter.toShapeUnits(top)));
          }
          else
          {
            shapeStyleProperties.putProperty(ShapeStyleProperties.width, IntProperty.create(width));
            shapeStyleProperties.putProperty(ShapeStyleProperties.height, IntProperty.create(height));
            shapeStyleProperties.putProperty(ShapeStyleProperties.positionY, IntProperty.create(top));
            shapeStyleProperties.putProperty(ShapeStyleProperties.positionX, IntProperty.create(left));
          }
        }
      }
    }
    // The view box is applied last, so a valid four-number view box replaces the origin and extent
    // taken from the path bounds.
    applyViewBox(styleContainer, graphicsProperties);
    return closed;
  }

  /**
   * Builds an arc, cut or section path in a box the size of the frame. Width and height must be
   * present, because parseLength is called on them directly. When a kind is set, both angle
   * attributes must parse as numbers.
   */
  private static void applyArcPath(OdtStyleContainer styleContainer, GraphicsProperties graphicsProperties, String kind, StyleStack styleStack)
  {
    String widthText = styleContainer.getProperty(StyleProperty.WIDTH);
    String heightText = styleContainer.getProperty(StyleProperty.HEIGHT);
    // Sizes are twips multiplied by 1000: "2cm" gives 1133858.
    int width = (int)(parseLength(widthText) * 1000.0F);
    int height = (int)(parseLength(heightText) * 1000.0F);
    if (kind != null)
    {
      String startAngleText = styleContainer.getProperty(StyleProperty.START_ANGLE);
      String endAngleText = styleContainer.getProperty(StyleProperty.END_ANGLE);
      double startAngle = Double.parseDouble(startAngleText);
      double sweep = Double.parseDouble(endAngleText) - startAngle;
      // A negative sweep is wrapped once: start 270 and end 90 give -180, which is stored as 180.
      double positiveSweep = sweep < 0.0D ? sweep + 360.0D : sweep;
      ArrayList<PathCommand> commands = new ArrayList<PathCommand>();
      // The view box set here is read back by applyViewBox at the end.
      styleContainer.setProperty(StyleProperty.VIEW_BOX, "0 0 " + width + " " + height);
      ArrayList<ReferenceValue> arcValues = new ArrayList<ReferenceValue>();
      arcValues.add(new ReferenceValue(width / 2));
      arcValues.add(new ReferenceValue(height / 2));
      arcValues.add(new ReferenceValue(width / 2));
      arcValues.add(new ReferenceValue(height / 2));
      // Angles are stored as degrees times 65536, so 90 becomes 5898240.
      arcValues.add(new ReferenceValue((int)(startAngle * 65536.0D)));
      arcValues.add(new ReferenceValue((int)(positiveSweep * 65536.0D)));
      // Command 10 takes the four size values followed by the two scaled angles.
      commands.add(new PathCommand((byte)10, arcValues));
      // A section adds a line back to the centre, and every kind except "arc" then closes the
      // path.
      if (kind.equals("section"))
      {
        ArrayList<ReferenceValue> centre = new ArrayList<ReferenceValue>();
        centre.add(new ReferenceValue(width / 2));
        centre.add(new ReferenceValue(height / 2));
        commands.add(new PathCommand((byte)1, centre));
      }
      if (!kind.equals("arc"))
        commands.add(new PathCommand((byte)3, null));
      commands.add(new PathCommand((byte)4, null));
      graphicsProperties.putProperty(GraphicsProperties.pathList, new ArrayProperty<>(commands));
      graphicsProperties.putProperty(GraphicsProperties.origin, new PointProperty(0, 0));
      graphicsProperties.putProperty(GraphicsProperties.extent,
          styleStack.hasElementList()
          ? new SizeProperty(UnitConverter.toShapeUnits(width), UnitConverter.toShapeUnits(height))
          : new SizeProperty(width, height));
    }
    applyViewBox(styleContainer, graphicsProperties);
  }

  /**
   * Applies fill and stroke with the default colours, solid fill and solid stroke that most shapes
   * use.
   */
  public static void applyCommonGraphicsProperties(GraphicsProperties graphicsProperties, OdtStyleContainer styleContainer, StyleStack styleStack, OdtDocumentWriter writer)
  {
    applyShapeProperties(graphicsProperties, styleContainer, styleStack, writer, true);
  }

  /**
   * Converts anchoring, wrap, relation, fill and stroke attributes into graphics properties. With
   * applyDefaults false, missing fill and stroke attributes get no default values. Such a shape is
   * then neither filled nor stroked unless a background, opacity, transparency or border attribute
   * sets one of them.
   */
  public static void applyShapeProperties(GraphicsProperties graphicsProperties, OdtStyleContainer styleContainer, StyleStack styleStack, OdtDocumentWriter writer, boolean applyDefaults)
  {
    // An as-char anchor stores 0 under lineJoin whatever the wrap. Otherwise the wrap type goes
    // under lineJoin and its side under rotation, with 1 for a missing or unknown wrap.
    if ("as-char".equals(styleContainer.getProperty(StyleProperty.ANCHOR_TYPE)))
    {
      graphicsProperties.putProperty(GraphicsProperties.lineJoin, IntProperty.create(0));
    }
    else
    {
      String wrap = styleStack.getProperty(StyleProperty.WRAP);
      WrapType wrapType = wrapTypeMap.get(wrap);
      if (wrapType == null)
      {
        graphicsProperties.putProperty(GraphicsProperties.lineJoin, IntProperty.create(1));
      }
      else
      {
        graphicsProperties.putProperty(GraphicsProperties.lineJoin, IntProperty.create(wrapType.getType()));
        graphicsProperties.putProperty(GraphicsProperties.rotation, IntProperty.create(wrapType.getSide()));
      }
    }
    // vertical-rel is looked up in horizontalRelativeMap and stored under wrapDistance.
    // horizontal-rel is looked up in relativeMap and stored under wrapMode. Unmapped values store
    // nothing.
    String verticalRel = styleStack.getProperty(StyleProperty.VERTICAL_REL);
    Integer verticalRelation = horizontalRelativeMap.get(verticalRel);
    if (verticalRelation != null)
      graphicsProperties.putProperty(GraphicsProperties.wrapDistance, IntProperty.create(verticalRelation));
    String horizontalRel = styleStack.getProperty(StyleProperty.HORIZONTAL_REL);
    Integer horizontalRelation = relativeMap.get(horizontalRel);
    if (horizontalRelation != null)
      graphicsProperties.putProperty(GraphicsProperties.wrapMode, IntProperty.create(horizontalRelation));
    FillProperties fillProperties = new FillProperties();
    String fillColor = styleStack.getProperty(StyleProperty.FILL_COLOR);
    String fill = styleStack.getProperty(StyleProperty.FILL);
    // Defaults apply only to attributes that are absent.
    if ((fillColor == null) && (applyDefaults))
      fillColor = "#cfe7f5";
    if ((fill == null) && (applyDefaults))
      fill = "solid";
    // A fill colour goes under 2203, with white under 2204.
    VMLColorProperty fillVmlColor = parseVmlColor(fillColor);
    if (fillVmlColor != null)
    {
      fillProperties.putProperty(2203, fillVmlColor);
      fillProperties.putProperty(2204, VMLColorProperty.WHITE);
    }
    boolean imageFill = false;
    boolean filled;
    // The fill kinds are solid 7, gradient 2 and hatch 6. Bitmap is 1 when repeat is "stretch" and
    // 8 otherwise. "none" or an absent fill leaves the shape unfilled unless a later attribute
    // fills it.
    if ("solid".equals(fill))
    {
      fillProperties.putProperty(2217, IntProperty.create(7));
      filled = true;
    }
    else if ("gradient".equals(fill))
    {
      fillProperties.putProperty(2217, IntProperty.create(2));
      filled = true;
    }
    else if ("hatch".equals(fill))
    {
      fillProperties.putProperty(2217, IntProperty.create(6));
      filled = true;
    }
    else if ("bitmap".equals(fill))
    {
      fillProperties.putProperty(2217, IntProperty.create("stretch".equals(styleStack.getProperty(StyleProperty.REPEAT)) ? 1 : 8));
      String fillImageName = styleStack.getProperty(StyleProperty.FILL_IMAGE_NAME);
      FillImage fillImage;
      int imageId;
      // The image id is used only when the fill image name is set, the state manager knows that
      // image, and writer.getBookmarkId returns a non-negative id for its URL. Otherwise the
      // bitmap fill has no image.
      if ((fillImageName != null) && ((fillImage = writer.getStateManager().getFillImage(fillImageName)) != null) && ((imageId = writer.getBookmarkId(fillImage.getUrl())) >= 0))
      {
        fillProperties.putProperty(2219, IntProperty.create(imageId));
        imageFill = true;
        fillProperties.putProperty(2209, IntProperty.zero);
        fillProperties.putProperty(2210, IntProperty.zero);
        fillProperties.putProperty(2218, BooleanProperty.TRUE);
      }
      else
      {
        imageFill = false;
      }
      filled = true;
    }
    else
    {
      filled = false;
    }
    // A background colour forces a solid fill in that colour and replaces the fill colour and kind
    // set above.
    VMLColorProperty backgroundColor = parseVmlColor(styleStack.getProperty(StyleProperty.BACKGROUND_COLOR));
    if (backgroundColor != null)
    {
      fillProperties.putProperty(2217, IntProperty.create(7));
      fillProperties.putProperty(2203, backgroundColor);
      filled = true;
    }
    String opacity = styleStack.getProperty(StyleProperty.OPACITY);
    boolean opacitySet;
    // Percentages become 1 minus the fraction, so "30%" stores 0.7 under 2213. Background
    // transparency is read next and replaces that value.
    if ((opacity != null) && (opacity.endsWith("%")))
    {
      fillProperties.putProperty(2213, DoubleProperty.fromDouble(1.0D - Double.parseDouble(opacity.substring(0, opacity.length() - 1)) / 100.0D));
      opacitySet = true;
      filled = true;
    }
    else
    {
      opacitySet = false;
    }
    String backgroundTransparency = styleStack.getProperty(StyleProperty.BACKGROUND_TRANSPARENCY);
    if ((backgroundTransparency != null) && (backgroundTransparency.endsWith("%")))
    {
      fillProperties.putProperty(2213, DoubleProperty.fromDouble(1.0D - Double.parseDouble(backgroundTransparency.substring(0, backgroundTransparency.length() - 1)) / 100.0D));
      opacitySet = true;
      filled = true;
    }
    // A fill without an image gets zeroes under 2207, 2208 and 2201, 1.0 under 2214 and false
    // under 2215. Key 2213 gets 1.0 unless a percentage already set it. An image fill drops the
    // colour keys instead.
    if (filled)
    {
      if (!imageFill)
      {
        fillProperties.putProperty(2207, DoubleProperty.zero);
        fillProperties.putProperty(2208, DoubleProperty.zero);
        fillProperties.putProperty(2201, DoubleProperty.zero);
        if (!opacitySet)
          fillProperties.putProperty(2213, DoubleProperty.fromDouble(1.0D));
        fillProperties.putProperty(2214, DoubleProperty.fromDouble(1.0D));
        fillProperties.putProperty(2215, BooleanProperty.FALSE);
      }
      else
      {
        fillProperties.removeProperty(2203);
        fillProperties.removeProperty(2204);
      }
      // The fill container is stored under GraphicsProperties.textPath.
      graphicsProperties.putProperty(GraphicsProperties.textPath, new ContainerProperty(fillProperties));
      graphicsProperties.putProperty(GraphicsProperties.fillEnabled, BooleanProperty.TRUE);
    }
    else
    {
      graphicsProperties.putProperty(GraphicsProperties.fillEnabled, BooleanProperty.FALSE);
    }
    StrokeProperties strokeProperties = new StrokeProperties();
    boolean stroked = false;
    String strokeColor = styleStack.getProperty(StyleProperty.STROKE_COLOR);
    String stroke = styleStack.getProperty(StyleProperty.STROKE);
    String strokeWidthText = styleStack.getProperty(StyleProperty.STROKE_WIDTH);
    String strokeLineJoin = styleStack.getProperty(StyleProperty.STROKE_LINEJOIN);
    String strokeLineCap = styleStack.getProperty(StyleProperty.STROKE_LINECAP);
    // These defaults apply only to absent attributes: a fixed colour string, a solid line, zero
    // width, a round join and a butt cap.
    if ((strokeColor == null) && (applyDefaults))
      strokeColor = "#808080";
    if ((stroke == null) && (applyDefaults))
      stroke = "solid";
    if ((strokeWidthText == null) && (applyDefaults))
      strokeWidthText = "0cm";
    if ((strokeLineJoin == null) && (applyDefaults))
      strokeLineJoin = "round";
    if ((strokeLineCap == null) && (applyDefaults))
      strokeLineCap = "butt";
    // Only "solid" (dash style 0) and "dash" (dash style 6) make a stroke. "none" or any other
    // value leaves the shape unstroked unless a border follows.
    if ("solid".equals(stroke))
    {
      strokeProperties.putProperty(2002, new DashStyleProperty(0));
      strokeProperties.putProperty(2015, IntProperty.create(0));
      stroked = true;
    }
    else if ("dash".equals(stroke))
    {
      strokeProperties.putProperty(2002, new DashStyleProperty(6));
      strokeProperties.putProperty(2015, IntProperty.create(0));
      stroked = true;
    }
    // A width of zero stores nothing under 2024.
    int width = UnitConverter.parseLength(strokeWidthText);
    if (width != 0)
      strokeProperties.putProperty(2024, IntProperty.create(width));
    VMLColorProperty strokeVmlColor = parseVmlColor(strokeColor);
    if (strokeVmlColor != null)
      strokeProperties.putProperty(2000, strokeVmlColor);
    // Joins go under 2014: bevel 0, miter 1, and round or anything else 2. Caps go under 2006:
    // round 0, square 1, and butt or anything else 2.
    if ("bevel".equals(strokeLineJoin))
      strokeProperties.putProperty(2014, IntProperty.create(0));
    else if ("round".equals(strokeLineJoin))
      strokeProperties.putProperty(2014, IntProperty.create(2));
    else if ("miter".equals(strokeLineJoin))
      strokeProperties.putProperty(2014, IntProperty.create(1));
    else
      strokeProperties.putProperty(2014, IntProperty.create(2));
    if ("round".equals(strokeLineCap))
      strokeProperties.putProperty(2006, IntProperty.create(0));
    else if ("square".equals(strokeLineCap))
      strokeProperties.putProperty(2006, IntProperty.create(1));
    else
      strokeProperties.putProperty(2006, IntProperty.create(2));
    // Marker names that are not empty set arrowheads at the start and the end through
    // applyLineEnds.
    String markerStart = styleStack.getProperty(StyleProperty.MARKER_START);
    if ((markerStart != null) && (markerStart.length() != 0))
      applyLineEnds(markerStart, strokeProperties, true);
    String markerEnd = styleStack.getProperty(StyleProperty.MARKER_END);
    if ((markerEnd != null) && (markerEnd.length() != 0))
      applyLineEnds(markerEnd, strokeProperties, false);
    // A three-part border such as "0.1cm solid #000000" replaces the stroke. The colour comes from
    // the third part, or black if it does not parse; the width comes from the first part. The
    // stroke also gets solid dash, cap 2 and join 2. The middle style part is not read, and
    // borders in any other form are ignored.
    String border = styleStack.getProperty(StyleProperty.BORDER);
    if (border != null)
    {
      String[] borderParts = border.split(" ");
      if (borderParts.length == 3)
      {
        String borderWidthText = borderParts[0];
        String borderColorText = borderParts[2];
        int borderWidth = UnitConverter.parseLength(borderWidthText);
        VMLColorProperty borderColor = parseVmlColor(borderColorText);
        strokeProperties.putProperty(2000, borderColor == null ? VMLColorProperty.BLACK : borderColor);
        if (borderWidth != 0)
          strokeProperties.putProperty(2024, IntProperty.create(borderWidth));
        strokeProperties.putProperty(2002, new DashStyleProperty(0));
        strokeProperties.putProperty(2006, IntProperty.create(2));
        strokeProperties.putProperty(2014, IntProperty.create(2));
        strokeProperties.putProperty(2015, IntProperty.create(0));
        stroked = true;
      }
    }
    // A stroked shape with a width moves that width to strokeWeight, stores the rest under
    // textBox, enables the stroke and copies the colour to strokeColor. With a zero width the
    // colour, width and dash keys are dropped, 8 is stored under 2016, and strokeEnabled is left
    // unset.
    if (stroked)
    {
      int lineWidth = strokeProperties.getIntProperty(2024, 0);
      if (lineWidth != 0)
      {
        graphicsProperties.putProperty(GraphicsProperties.strokeWeight, IntProperty.create(lineWidth));
        strokeProperties.removeProperty(2024);
        graphicsProperties.putProperty(GraphicsProperties.textBox, new ContainerProperty(strokeProperties));
        graphicsProperties.putProperty(GraphicsProperties.strokeEnabled, BooleanProperty.TRUE);
        graphicsProperties.putProperty(GraphicsProperties.strokeColor, strokeProperties.getPropertyIfSet(2000));
      }
      else
      {
        strokeProperties.removeProperty(2000);
        strokeProperties.removeProperty(2024);
        strokeProperties.removeProperty(2015);
        strokeProperties.removeProperty(2002);
        strokeProperties.removeProperty(2006);
        strokeProperties.putProperty(2016, IntProperty.create(8));
        graphicsProperties.putProperty(GraphicsProperties.textBox, new ContainerProperty(strokeProperties));
      }
    }
    else
    {
      // A shape without a stroke gets strokeEnabled false.
      graphicsProperties.putProperty(GraphicsProperties.strokeEnabled, BooleanProperty.FALSE);
    }
  }

  /**
   * Converts the frame attributes of an image into drawing properties: size, z-index, alignment
   * and relation codes, wrap, four distance keys, the behind-text flag, rotation, and the left and
   * top offsets. Size and offsets use UnitConverter.parseLength, unlike paragraph and table
   * lengths, which use parseLength in this class.
   */
  public static void applyDrawingProperties(DrawingProperties drawingProperties, OdtStyleContainer styleContainer, StyleStack styleStack, OdtDocumentWriter writer)
  {
    String width = styleContainer.getProperty(StyleProperty.WIDTH);
    if (width != null)
      drawingProperties.putProperty(DrawingProperties.WIDTH, IntProperty.create(UnitConverter.parseLength(width)));
    String height = styleContainer.getProperty(StyleProperty.HEIGHT);
    if (height != null)
      drawingProperties.putProperty(DrawingProperties.HEIGHT, IntProperty.create(UnitConverter.parseLength(height)));
    String zIndex = styleContainer.getProperty(StyleProperty.Z_INDEX);
    // A z-index that is not an integer is skipped.
    if (zIndex != null)
    {
      try
      {
        drawingProperties.putProperty(DrawingProperties.Z_INDEX, IntProperty.create(Integer.valueOf(zIndex)));
      }
      catch (NumberFormatException e)
      {
        if (DebugFlags.DEBUG)
          e.printStackTrace();
      }
    }
    // horizontal-pos and vertical-pos use the two alignment maps, and both relation attributes use
    // verticalRelativeMap.
    String horizontalPos = styleStack.getProperty(StyleProperty.HORIZONTAL_POS);
    Integer horizontalAlign = horizontalAlignMap.get(horizontalPos);
    if (horizontalAlign != null)
      drawingProperties.putProperty(DrawingProperties.MSO_POS_HORIZONTAL, IntProperty.create(horizontalAlign));
    String verticalPos = styleStack.getProperty(StyleProperty.VERTICAL_POS);
    Integer verticalAlign = verticalAlignMap.get(verticalPos);
    if (verticalAlign != null)
      drawingProperties.putProperty(DrawingProperties.MSO_POS_VERTICAL, IntProperty.create(verticalAlign));
    String horizontalRel = styleStack.getProperty(StyleProperty.HORIZONTAL_REL);
    Integer horizontalRelation = verticalRelativeMap.get(horizontalRel);
    if (horizontalRelation != null)
      drawingProperties.putProperty(DrawingProperties.MSO_POS_HORIZONTAL_RELATIVE, IntProperty.create(horizontalRelation));
    String verticalRel = styleStack.getProperty(StyleProperty.VERTICAL_REL);
    Integer verticalRelation = verticalRelativeMap.get(verticalRel);
    if (verticalRelation != null)
      drawingProperties.putProperty(DrawingProperties.MSO_POS_VERTICAL_RELATIVE, IntProperty.create(verticalRelation));
    // Wrap is taken from the style only at list level 0. Inside a list the drawing always gets
    // wrap type 0.
    if (writer.getListLevel() == 0)
    {
      // An as-char anchor gives wrap type 0 and a missing or unknown wrap gives 1. A known wrap
      // stores its type and its side, and the side is 0 for wrap types built without one.
      if ("as-char".equals(styleContainer.getProperty(StyleProperty.ANCHOR_TYPE)))
      {
        drawingProperties.putProperty(DrawingProperties.WRAP_TYPE, IntProperty.create(0));
      }
      else
      {
        String wrap = styleStack.getProperty(StyleProperty.WRAP);
        WrapType wrapType = wrapTypeMap.get(wrap);
        if (wrapType == null)
        {
          drawingProperties.putProperty(DrawingProperties.WRAP_TYPE, IntProperty.create(1));
        }
        else
        {
          drawingProperties.putProperty(DrawingProperties.WRAP_TYPE, IntProperty.create(wrapType.getType()));
          drawingProperties.putProperty(DrawingProperties.WRAP_SIDE, IntProperty.create(wrapType.getSide()));
        }
      }
    }
    else
    {
      drawingProperties.putProperty(DrawingProperties.WRAP_TYPE, IntProperty.create(0));
    }
    // Each distance is the margin plus the padding on that side. All four are stored, as 0 when
    // both are absent.
    int distLeft = 0;
    String marginLeft = styleStack.getProperty(StyleProperty.MARGIN_LEFT);
    String paddingLeft = styleStack.getProperty(StyleProperty.PADDING_LEFT);
    if (marginLeft != null)
      distLeft += UnitConverter.parseLength(marginLeft);
    if (paddingLeft != null)
      distLeft += UnitConverter.parseLength(paddingLeft);
    drawingProperties.putProperty(DrawingProperties.DIST_LEFT, IntProperty.create(distLeft));
    int distRight = 0;
    String marginRight = styleStack.getProperty(StyleProperty.MARGIN_RIGHT);
    String paddingRight = styleStack.getProperty(StyleProperty.PADDING_RIGHT);
    if (marginRight != null)
      distRight += UnitConverter.parseLength(marginRight);
    if (paddingRight != null)
      distRight += UnitConverter.parseLength(paddingRight);
    drawingProperties.putProperty(DrawingProperties.DIST_RIGHT, IntProperty.create(distRight));
    int distTop = 0;
    String marginTop = styleStack.getProperty(StyleProperty.MARGIN_TOP);
    String paddingTop = styleStack.getProperty(StyleProperty.PADDING_TOP);
    if (marginTop != null)
      distTop += UnitConverter.parseLength(marginTop);
    if (paddingTop != null)
      distTop += UnitConverter.parseLength(paddingTop);
    drawingProperties.putProperty(DrawingProperties.DIST_TOP, IntProperty.create(distTop));
    int distBottom = 0;
    String marginBottom = styleStack.getProperty(StyleProperty.MARGIN_BOTTOM);
    String paddingBottom = styleStack.getProperty(StyleProperty.PADDING_BOTTOM);
    if (marginBottom != null)
      distBottom += UnitConverter.parseLength(marginBottom);
    if (paddingBottom != null)
      distBottom += UnitConverter.parseLength(paddingBottom);
    drawingProperties.putProperty(DrawingProperties.DIST_BOTTOM, IntProperty.create(distBottom));
    // Only a run-through of "background" puts the drawing behind the text; any other or missing
    // value stores false.
    if ("background".equals(styleStack.getProperty(StyleProperty.RUN_THROUGH)))
      drawingProperties.putProperty(DrawingProperties.BEHIND_DOC, BooleanProperty.TRUE);
    else
      drawingProperties.putProperty(DrawingProperties.BEHIND_DOC, BooleanProperty.FALSE);
    String transform = styleContainer.getProperty(StyleProperty.TRANSFORM);
    // top is the vertical offset and left the horizontal offset. Translate values and X or Y below add
    // up into them.
    int top = 0;
    int left = 0;
    if (transform != null)
    {
      // Parses "name(args)" pairs such as rotate(...) and translate(...).
      StringBuilder name = new StringBuilder();
      int inArguments = 0;
      StringBuilder arguments = null;
      // Spaces outside parentheses and all commas are dropped, while spaces inside parentheses are
      // kept, so "rotate (0.5) translate(1cm 2cm)" reads both names correctly. Shifts must be
      // separated by a space, because "1cm,2cm" becomes a single token.
      for (int index = 0; index < transform.length(); index++)
      {
        char c = transform.charAt(index);
        if (c == '(')
        {
          inArguments = 1;
          arguments = new StringBuilder();
        }
        else if (c == ')')
        {
          inArguments = 0;
          if ("rotate".equals(name.toString()))
          {
            // The rotate argument is taken in radians and negated, so rotate(1.5708) stores about
            // -90 degrees.
            double radians = -Double.parseDouble(arguments.toString());
            drawingProperties.putProperty(DrawingProperties.ROTATION, DoubleProperty.fromDouble(Math.toDegrees(radians)));
          }
          else if ("translate".equals(name.toString()))
          {
            String[] shifts = arguments.toString().split(" ");
            if (shifts.length > 0)
              left += UnitConverter.parseLength(shifts[0]);
            if (shifts.length > 1)
              top += UnitConverter.parseLength(shifts[1]);
          }
          // The name is reset after each closing parenthesis, so the next function starts with an
          // empty name.
          name = new StringBuilder();
        }
        else if ((c == ' ') && (inArguments != 0))
        {
          arguments.append(c);
        }
        else if ((c != ' ') && (c != ','))
        {
          if (inArguments != 0)
            arguments.append(c);
          else
            name.append(c);
        }
      }
    }
    else
    {
      // Without a transform, a rotation of 0 is stored. A transform that has no rotate stores no
      // rotation at all.
      drawingProperties.putProperty(DrawingProperties.ROTATION, DoubleProperty.zero);
    }
    String x = styleContainer.getProperty(StyleProperty.X);
    // The X attribute counts only for "from-left" or "inside" positions. LEFT and TOP are always
    // stored, as 0 when nothing adds to them.
    if ((x != null) && (leftSideKeys.contains(horizontalPos)))
      left += UnitConverter.parseLength(x);
    drawingProperties.putProperty(DrawingProperties.LEFT, IntProperty.create(left));
    String y = styleContainer.getProperty(StyleProperty.Y);
    if ((y != null) && (topSideKeys.contains(verticalPos)))
      top += UnitConverter.parseLength(y);
    drawingProperties.putProperty(DrawingProperties.TOP, IntProperty.create(top));
  }

  /**
   * Fills a ShapeStyleProperties with size, alignment, relation, the inline flag, rotation,
   * offsets and mirror flags. The transform is parsed the same way as in applyDrawingProperties.
   */
  public static void applyShapeStyleProperties(ShapeStyleProperties shapeStyleProperties, OdtStyleContainer styleContainer, StyleStack styleStack)
  {
    String width = styleContainer.getProperty(StyleProperty.WIDTH);
    // Inside an element list, width and height use parseLength from this class, which gives
    // truncated twips; otherwise they use UnitConverter.parseLength.
    if (width != null)
      shapeStyleProperties.putProperty(ShapeStyleProperties.width, IntProperty.create(styleStack.hasElementList() ? (int)parseLength(width) : UnitConverter.parseLength(width)));
    String height = styleContainer.getProperty(StyleProperty.HEIGHT);
    if (height != null)
      shapeStyleProperties.putProperty(ShapeStyleProperties.height, IntProperty.create(styleStack.hasElementList() ? (int)parseLength(height) : UnitConverter.parseLength(height)));
    String horizontalPos = styleStack.getProperty(StyleProperty.HORIZONTAL_POS);
    Integer horizontalAlign = horizontalAlignMap.get(horizontalPos);
    if (horizontalAlign != null)
      shapeStyleProperties.putProperty(ShapeStyleProperties.horizontalPosition, IntProperty.create(horizontalAlign));
    String verticalPos = styleStack.getProperty(StyleProperty.VERTICAL_POS);
    Integer verticalAlign = verticalAlignMap.get(verticalPos);
    if (verticalAlign != null)
      shapeStyleProperties.putProperty(ShapeStyleProperties.verticalPosition, IntProperty.create(verticalAlign));
    String horizontalRel = styleStack.getProperty(StyleProperty.HORIZONTAL_REL);
    Integer horizontalRelation = verticalRelativeMap.get(horizontalRel);
    if (horizontalRelation != null)
      shapeStyleProperties.putProperty(ShapeStyleProperties.horizontalRelation, IntProperty.create(horizontalRelation));
    String verticalRel = styleStack.getProperty(StyleProperty.VERTICAL_REL);
    Integer verticalRelation = verticalRelativeMap.get(verticalRel);
    if (verticalRelation != null)
      shapeStyleProperties.putProperty(ShapeStyleProperties.verticalRelation, IntProperty.create(verticalRelation));
    // An as-char anchor marks the shape as inline with 1, and any other anchor stores 0.
    if ("as-char".equals(styleContainer.getProperty(StyleProperty.ANCHOR_TYPE)))
      shapeStyleProperties.putProperty(ShapeStyleProperties.inline, IntProperty.create(1));
    else
      shapeStyleProperties.putProperty(ShapeStyleProperties.inline, IntProperty.create(0));
    String transform = styleContainer.getProperty(StyleProperty.TRANSFORM);
    int top = 0;
    int left = 0;
    if (transform != null)
    {
      StringBuilder name = new StringBuilder();
      int inArguments = 0;
      StringBuilder arguments = null;
      for (int index = 0; index < transform.length(); index++)
      {
        char c = transform.charAt(index);
        if (c == '(')
        {
          inArguments = 1;
          arguments = new StringBuilder();
        }
        else if (c == ')')
        {
          inArguments = 0;
          if ("rotate".equals(name.toString()))
          {
            double radians = -Double.parseDouble(arguments.toString());
            shapeStyleProperties.putProperty(ShapeStyleProperties.rotation, DoubleProperty.fromDouble(Math.toDegrees(radians)));
          }
          else if ("translate".equals(name.toString()))
          {
            String[] shifts = arguments.toString().split(" ");
            if (shifts.length > 0)
              left += UnitConverter.parseLength(shifts[0]);
            if (shifts.length > 1)
              top += UnitConverter.parseLength(shifts[1]);
          }
          name = new StringBuilder();
        }
        else if ((c == ' ') && (inArguments != 0))
        {
          arguments.append(c);
        }
        else if ((c != ' ') && (c != ','))
        {
          if (inArguments != 0)
            arguments.append(c);
          else
            name.append(c);
        }
      }
    }
    else
    {
      shapeStyleProperties.putProperty(ShapeStyleProperties.rotation, DoubleProperty.zero);
    }
    String x = styleContainer.getProperty(StyleProperty.X);
    if ((x != null) && (leftSideKeys.contains(horizontalPos)))
      left += UnitConverter.parseLength(x);
    // Inside an element list the offsets are converted to shape units and stored as absoluteLeft
    // and absoluteTop, the keys applyGroupBounds reads. Otherwise they are stored unconverted as
    // positionX and positionY.
    if (styleStack.hasElementList())
      shapeStyleProperties.putProperty(ShapeStyleProperties.absoluteLeft, IntProperty.create(UnitConverter.toShapeUnits(left)));
    else
      shapeStyleProperties.putProperty(ShapeStyleProperties.positionX, IntProperty.create(left));
    String y = styleContainer.getProperty(StyleProperty.Y);
    if ((y != null) && (topSideKeys.contains(verticalPos)))
      top += UnitConverter.parseLength(y);
    if (styleStack.hasElementList())
      shapeStyleProperties.putProperty(ShapeStyleProperties.absoluteTop, IntProperty.create(UnitConverter.toShapeUnits(top)));
    else
      shapeStyleProperties.putProperty(ShapeStyleProperties.positionY, IntProperty.create(top));
    // Position mode 1 is always stored.
    shapeStyleProperties.putProperty(ShapeStyleProperties.positionMode, IntProperty.create(1));
    // Mirror flags are written only for the exact strings "true" and "false"; other values leave
    // them unset.
    String mirrorVertical = styleContainer.getProperty(StyleProperty.MIRROR_VERTICAL);
    if ("true".equals(mirrorVertical))
      shapeStyleProperties.putProperty(ShapeStyleProperties.flipVertical, BooleanProperty.TRUE);
    else if ("false".equals(mirrorVertical))
      shapeStyleProperties.putProperty(ShapeStyleProperties.flipVertical, BooleanProperty.FALSE);
    String mirrorHorizontal = styleContainer.getProperty(StyleProperty.MIRROR_HORIZONTAL);
    if ("true".equals(mirrorHorizontal))
      shapeStyleProperties.putProperty(ShapeStyleProperties.flipHorizontal, BooleanProperty.TRUE);
    else if ("false".equals(mirrorHorizontal))
      shapeStyleProperties.putProperty(ShapeStyleProperties.flipHorizontal, BooleanProperty.FALSE);
  }

  /**
   * Parses a three-part border of the form "width style colour" into a BorderProperty and caches
   * the result by the full string.
   */
  private static BorderProperty parseBorder(String value)
  {
    BorderProperty border = borderCache.get(value);
    if (border == null)
    {
      String[] parts = value.split(" ");
      // Any value that does not split into exactly three space-separated parts, including "none",
      // maps to BorderProperty.singleBorder.
      if (parts.length != 3)
      {
        border = BorderProperty.singleBorder;
      }
      else
      {
        String widthText = parts[0];
        String style = parts[1];
        String colorText = parts[2];
        // Twips times 8 / 20 equals points times 8: "1pt" is 20 twips and gives width 8, and
        // "0.5pt" gives 4.
        float width = parseLength(widthText) * 8.0F / 20.0F;
        // "double" gives type 4, "solid" 2 and any other style 1. A colour without a leading '#'
        // falls back to black.
        int solidType = "solid".equals(style) ? 2 : 1;
        int type = "double".equals(style) ? 4 : solidType;
        ColorProperty color = parseColorProperty(colorText);
        border = BorderProperty.create(type, (int)width, color == null ? ColorProperty.black : color);
      }
      borderCache.put(value, border);
    }
    return border;
  }

  /**
   * Builds section properties from the numeric margins, the page size and margins of the page
   * layout, the columns, and the minimum heights of header and footer. A null numericProperties
   * gives empty properties.
   */
  public static SectionProperties createSectionProperties(OdtNumericProperties numericProperties)
  {
    SectionProperties sectionProperties = new SectionProperties();
    if (numericProperties != null)
    {
      Integer left = numericProperties.getLeftMargin();
      Integer top = numericProperties.getTopMargin();
      Integer right = numericProperties.getRightMargin();
      Integer bottom = numericProperties.getBottomMargin();
      // The numeric margins go under 322 left, 323 top, 319 right and 320 bottom, separate from
      // the page-layout margins below.
      if (left != null)
        sectionProperties.putProperty(322, IntProperty.create(left));
      if (top != null)
        sectionProperties.putProperty(323, IntProperty.create(top));
      if (right != null)
        sectionProperties.putProperty(319, IntProperty.create(right));
      if (bottom != null)
        sectionProperties.putProperty(320, IntProperty.create(bottom));
      PageLayout pageLayout = numericProperties.getPageLayout();
      if (pageLayout != null)
      {
        PageLayoutProperties pageLayoutProperties = pageLayout.getPageLayoutProperties();
        if (pageLayoutProperties != null)
        {
          // The page width goes under 303 and the height under 302, both as truncated twips:
          // "21cm" gives 11905.
          String pageWidth = pageLayoutProperties.getProperty(StyleProperty.PAGE_WIDTH);
          if (pageWidth != null)
            sectionProperties.putProperty(303, IntProperty.create((int)parseLength(pageWidth)));
          String pageHeight = pageLayoutProperties.getProperty(StyleProperty.PAGE_HEIGHT);
          if (pageHeight != null)
            sectionProperties.putProperty(302, IntProperty.create((int)parseLength(pageHeight)));
          String margin = pageLayoutProperties.getProperty(StyleProperty.MARGIN);
          String marginTop = pageLayoutProperties.getProperty(StyleProperty.MARGIN_TOP);
          String marginRight = pageLayoutProperties.getProperty(StyleProperty.MARGIN_RIGHT);
          String marginBottom = pageLayoutProperties.getProperty(StyleProperty.MARGIN_BOTTOM);
          String marginLeft = pageLayoutProperties.getProperty(StyleProperty.MARGIN_LEFT);
          // The shorthand margin fills missing top, right and bottom values. The variable margin
          // is then reused for the left side, which falls back to the shorthand in the same way.
          // The keys are 304 top, 307 right, 305 bottom and 306 left.
          if (marginTop == null)
            marginTop = margin;
          if (marginRight == null)
            marginRight = margin;
          if (marginBottom == null)
            marginBottom = margin;
          if (marginLeft != null)
            margin = marginLeft;
          if (marginTop != null)
            sectionProperties.putProperty(304, IntProperty.create((int)parseLength(marginTop)));
          if (marginRight != null)
            sectionProperties.putProperty(307, IntProperty.create((int)parseLength(marginRight)));
          if (marginBottom != null)
            sectionProperties.putProperty(305, IntProperty.create((int)parseLength(marginBottom)));
          if (margin != null)
            sectionProperties.putProperty(306, IntProperty.create((int)parseLength(margin)));
          // applyColumns reads 303, 306 and 307 to get the text width, so it must run after those
          // keys are stored.
          applyColumns(pageLayoutProperties.getColumns(), sectionProperties);
        }
        HeaderFooterProperties header = pageLayout.getHeaderProperties();
        if (header != null)
        {
          // The header's minimum height goes under 310 and the footer's under 309.
          String headerHeight = header.getProperty(StyleProperty.MIN_HEIGHT);
          if (headerHeight != null)
            sectionProperties.putProperty(310, IntProperty.create((int)parseLength(headerHeight)));
        }
        HeaderFooterProperties footer = pageLayout.getFooterProperties();
        if (footer != null)
        {
          String footerHeight = footer.getProperty(StyleProperty.MIN_HEIGHT);
          if (footerHeight != null)
            sectionProperties.putProperty(309, IntProperty.create((int)parseLength(footerHeight)));
        }
      }
    }
    return sectionProperties;
  }

  /**
   * Converts a column style into section keys: the count under 312, a separator flag under 314,
   * column widths and gaps under 317, and under 318 whether equal widths apply. Equal width is
   * true when there is no column list or when building the list fails.
   */
  public static void applyColumns(ColumnsStyle columnsStyle, SectionProperties sectionProperties)
  {
    if (columnsStyle != null)
    {
      String columnCount = columnsStyle.getProperty(StyleProperty.COLUMN_COUNT);
      if (columnCount != null)
      {
        // A count that is not an integer is skipped and leaves key 312 unset.
        try
        {
          sectionProperties.putProperty(312, IntProperty.create(Integer.parseInt(columnCount)));
        }
        catch (NumberFormatException e)
        {
          if (DebugFlags.DEBUG)
            e.printStackTrace();
        }
      }
      if (columnsStyle.getSeparator() != null)
        sectionProperties.putProperty(314, BooleanProperty.TRUE);
      ArrayList columns = columnsStyle.getColumnList();
      boolean equalWidth;
      if ((columns != null) && (columns.size() > 0))
      {
        try
        {
          int textWidth = sectionProperties.getIntProperty(303, -1) - (sectionProperties.getIntProperty(306, 0) + sectionProperties.getIntProperty(307, 0));
          ArrayList<Integer> relativeWidths = new ArrayList<Integer>();
          Iterator iterator = columns.iterator();
          int widthSum = 0;
          while (iterator.hasNext())
          {
            String relWidth = ((PropertySet)iterator.next()).getProperty(StyleProperty.REL_WIDTH);
            // Only widths ending in '*' are collected. If a column lacks such a width, this list
            // is shorter than the column list, a later get throws, and the catch then stores equal
            // width true with no column list.
            if ((relWidth != null) && (relWidth.endsWith("*")))
            {
              Integer relativeWidth;
              try
              {
                relativeWidth = Integer.parseInt(relWidth.substring(0, relWidth.length() - 1));
              }
              catch (Exception e)
              {
                if (DebugFlags.DEBUG)
                  e.printStackTrace();
                // A relative width that cannot be parsed counts as 0. If every width is 0, widthSum stays
                // 0, the division throws, and the same catch records key 318 as true.
                relativeWidth = 0;
              }
              relativeWidths.add(relativeWidth);
              widthSum = relativeWidth.intValue() + widthSum;
            }
          }
          // Relative widths are scaled to the text width; the gap between columns is the sum of adjacent indents.
          ArrayList<ColumnElement> columnElements = new ArrayList<ColumnElement>();
          int index = 0;
          int previousEndIndent = 0;
          int columnWidth = -1;
          while (index < columns.size())
          {
            PropertySet propertySet = (PropertySet)columns.get(index);
            String startIndent = propertySet.getProperty(StyleProperty.START_INDENT);
            String endIndent = propertySet.getProperty(StyleProperty.END_INDENT);
            // A missing indent makes parseLength throw, which also ends with equal width true.
            int start = (int)parseLength(startIndent);
            int end = (int)parseLength(endIndent);
            // The first column's start indent is added here but dropped, because columnWidth is still -1.
            // The gap stored with a column is the previous column's end indent plus the next
            // column's start indent.
            int space = previousEndIndent + start;
            if (columnWidth != -1)
              columnElements.add(new ColumnElement(columnWidth, space));
            // Worked example with a text width of 9000 and relative widths "1*" and "2*", so widthSum is
            // 3. Column one has start indent 0 and end indent 144; column two has start 144 and
            // end 0. Column one is 3000 - 144 = 2856 wide, with a gap of 144 + 144 = 288. Column
            // two is 6000 - 144 = 5856 wide, with trailing space 0. These add up to 9000.
            columnWidth = relativeWidths.get(index).intValue() * textWidth / widthSum - (start + end);
            index++;
            previousEndIndent = end;
          }
          // The last column is added after the loop, with its own end indent as its trailing
          // space.
          if (columnWidth != -1)
            columnElements.add(new ColumnElement(columnWidth, previousEndIndent));
          sectionProperties.putProperty(317, new ColumnsProperty(columnElements));
          equalWidth = false;
        }
        catch (Exception e)
        {
          if (DebugFlags.DEBUG)
            e.printStackTrace();
          equalWidth = true;
        }
      }
      else
      {
        equalWidth = true;
      }
      sectionProperties.putProperty(318, BooleanProperty.valueOf(equalWidth));
    }
  }

  /**
   * Tries each pattern in dateFormats and turns the first successful parse into a
   * GregorianCalendar in the default time zone. Text that fits no pattern returns null.
   * DateFormat.parse(String) need not consume the whole string, so a pattern may accept text with
   * trailing characters it does not cover.
   */
  public static GregorianCalendar parseDate(String text)
  {
    GregorianCalendar calendar = null;
    SimpleDateFormat[] formats = dateFormats;
    int count = formats.length;
    int index = 0;
    Date date;
    while (true)
    {
      if (index >= count)
      {
        date = null;
        break;
      }
      SimpleDateFormat format = formats[index];
      try
      {
        date = format.parse(text);
      }
      catch (ParseException e)
      {
        // A pattern that fails moves on to the next one.
        index++;
        continue;
      }
      break;
    }
    if (date != null)
    {
      calendar = new GregorianCalendar();
      calendar.setTime(date);
    }
    return calendar;
  }

  /**
   * Maps an ODF number format: "1" gives 0, "I" 1, "i" 2, "A" 3 and "a" 4. Null and any other
   * value give 0.
   */
  protected static IntProperty parseNumberFormat(String format)
  {
    if ("1".equals(format))
      return IntProperty.create(0);
    if ("a".equals(format))
      return IntProperty.create(4);
    if ("A".equals(format))
      return IntProperty.create(3);
    if ("i".equals(format))
      return IntProperty.create(2);
    if ("I".equals(format))
      return IntProperty.create(1);
    if ("I".equals(format))
      return IntProperty.create(-1);
    return IntProperty.create(0);
  }

  /**
   * Writes note definitions from a StyleValueSource. Anchored notes store restart 3 with the
   * default format and start value under 316. Inline notes store under 315 with a restart code
   * taken from start-numbering-at.
   */
  public static void applyNoteProperties(SectionProperties sectionProperties, StyleValueSource source)
  {
    int restart = 1;
    if (source.isAnchored())
    {
      IntProperty anchoredFormat = parseNumberFormat(source.getStyleDefault(StyleProperty.NUM_FORMAT));
      String anchoredStart = source.getStyleDefault(StyleProperty.START_VALUE);
      // A missing or non-numeric start value falls back to 1.
      int anchoredStartValue;
      if (anchoredStart != null)
      {
        try
        {
          anchoredStartValue = Integer.parseInt(anchoredStart);
        }
        catch (Exception e)
        {
          if (DebugFlags.DEBUG)
            e.printStackTrace();
          anchoredStartValue = 1;
        }
      }
      else
      {
        anchoredStartValue = 1;
      }
      sectionProperties.putProperty(316, new NoteDefinitionProperty(3, anchoredFormat.getValue(), anchoredStartValue, 0));
    }
    if (source.isInlineContent())
    {
      IntProperty format = parseNumberFormat(source.getStyleValue(StyleProperty.NUM_FORMAT));
      String start = source.getStyleValue(StyleProperty.START_VALUE);
      int startValue;
      if (start != null)
      {
        try
        {
          startValue = Integer.parseInt(start);
        }
        catch (Exception e)
        {
          if (DebugFlags.DEBUG)
            e.printStackTrace();
          startValue = 1;
        }
      }
      else
      {
        startValue = 1;
      }
      String startNumberingAt = source.getStyleValue(StyleProperty.START_NUMBERING_AT);
      // "page" gives 0, "section" 2 and "document" 3. "text" keeps the initial 1, and any other or
      // missing value gives 3.
      if ("document".equals(startNumberingAt))
        restart = 3;
      else if ("page".equals(startNumberingAt))
        restart = 0;
      else if ("section".equals(startNumberingAt))
        restart = 2;
      else if (!"text".equals(startNumberingAt))
        restart = 3;
      sectionProperties.putProperty(315, new NoteDefinitionProperty(restart, format.getValue(), startValue, 0));
    }
  }

  /**
   * Looks up a language id, joining language and country with '-'. Returns -1 when the language is
   * null or PropertyMappings has no entry for the tag.
   */
  private static int lookupEnumValue(String language, String country)
  {
    int languageId = -1;
    if (language != null)
    {
      Integer id = PropertyMappings.getLanguageId(country != null ? language + "-" + country : language);
      if (id != null)
        languageId = id;
    }
    return languageId;
  }

  /**
   * Parses a value with a leading '#' through parseHexColor and caches the result by the raw
   * string. The value must not be empty, because its first character is taken without a check.
   */
  private static ColorProperty parseColorProperty(String value)
  {
    ColorProperty color;
    if (value == null)
    {
      color = null;
    }
    else
    {
      color = colorCache.get(value);
      if (color == null)
      {
        String prefix = value.substring(0, 1);
        String hex = value.substring(1, value.length());
        if ("#".equals(prefix))
          color = new ColorProperty(parseHexColor(hex));
        colorCache.put(value, color);
      }
    }
    return color;
  }

  /**
   * Works like parseColorProperty, but produces a VMLColorProperty and uses its own cache.
   */
  private static VMLColorProperty parseVmlColor(String value)
  {
    VMLColorProperty vmlColor;
    if (value == null)
    {
      vmlColor = null;
    }
    else
    {
      vmlColor = vmlColorCache.get(value);
      if (vmlColor == null)
      {
        String prefix = value.substring(0, 1);
        String hex = value.substring(1, value.length());
        if ("#".equals(prefix))
          vmlColor = new VMLColorProperty(parseHexColor(hex));
        vmlColorCache.put(value, vmlColor);
      }
    }
    return vmlColor;
  }

  /**
   * Parses an enhanced-geometry path string, made of operator letters each followed by
   * space-separated values, into path commands. Each operator is read with readPathOperator and
   * its values with readPathParameters. A single full group emits one command, several groups emit
   * one command each, and an operator that takes no values emits a command without values.
   */
  public static ArrayList<PathCommand> parsePathData(String pathData, OdtStyleContainer styleContainer)
  {
    ArrayList<PathCommand> commands = new ArrayList<PathCommand>();
    IntRef position = new IntRef();
    position._value = 0;
    char[] chars = pathData.toCharArray();
    while (position._value < chars.length)
    {
      PathOperator operator;
      try
      {
        // The table entry is copied because the opcode is rewritten below, so the shared table
        // keeps its original codes.
        PathOperator tableOperator = readPathOperator(chars, position);
        operator = tableOperator != null ? new PathOperator(tableOperator) : null;
      }
      catch (Exception e)
      {
        if (DebugFlags.DEBUG)
          e.printStackTrace();
        // Trailing spaces drive the index past the end inside readPathOperator. The exception is
        // caught here, and the loop ends because the position is then at the end.
        operator = null;
      }
      if (operator != null)
      {
        if (operator.paramCount != 0)
        {
          ArrayList parameters = readPathParameters(chars, position, styleContainer);
          assert parameters.size() > 0;
          if (operator.paramCount == -1)
          {
            assert operator.paramCount >= 4;
            commands.add(new PathCommand(operator.opcode.byteValue(), parameters));
            continue;
          }
          // The values form exactly one group.
          if (operator.paramCount == parameters.size())
          {
            // For operators T and U, when a formula builder exists, a literal start of 0 with a
            // positive literal sweep that is a multiple of 360 is replaced by a move and four
            // quadrant commands built from cross terms. Other angles are converted through
            // degreeRef.
            if ((operator.opcode.byteValue() == 11) || (operator.opcode.byteValue() == 10))
            {
              FormulaBuilder formulaBuilder = styleContainer.getStyleHandler();
              if (formulaBuilder != null)
              {
                ReferenceValue startAngle = (ReferenceValue)parameters.get(4);
                ReferenceValue sweepAngle = (ReferenceValue)parameters.get(5);
                // A full ellipse starting at angle 0 is emitted as four quarter arcs.
                if ((!startAngle.isFormulaRef()) && (startAngle.getValue() == 0) && (!sweepAngle.isFormulaRef()) && (sweepAngle.getValue() > 0) && (sweepAngle.getValue() % 360 == 0))
                {
                  ReferenceValue x = (ReferenceValue)parameters.get(0);
                  ReferenceValue y = (ReferenceValue)parameters.get(1);
                  ReferenceValue width = (ReferenceValue)parameters.get(2);
                  ReferenceValue height = (ReferenceValue)parameters.get(3);
                  operator.opcode = operator.opcode.byteValue() == 11 ? (byte)13 : (byte)12;
                  ArrayList crossTerms = formulaBuilder.addCrossTerms(x, y, width, height);
                  ArrayList movePoint = new ArrayList();
                  movePoint.add(crossTerms.get(0));
                  movePoint.add(y);
                  // The quadrants alternate between commands 17 and 16 and end on the move point,
                  // so the outline returns to where it began.
                  commands.add(new PathCommand((byte)0, movePoint));
                  ArrayList quadrant1 = new ArrayList();
                  quadrant1.add(x);
                  quadrant1.add(crossTerms.get(3));
                  commands.add(new PathCommand((byte)17, quadrant1));
                  ArrayList quadrant2 = new ArrayList();
                  quadrant2.add(crossTerms.get(2));
                  quadrant2.add(y);
                  commands.add(new PathCommand((byte)16, quadrant2));
                  ArrayList quadrant3 = new ArrayList();
                  quadrant3.add(x);
                  quadrant3.add(crossTerms.get(1));
                  commands.add(new PathCommand((byte)17, quadrant3));
                  ArrayList quadrant4 = new ArrayList();
                  quadrant4.add(crossTerms.get(0));
                  quadrant4.add(y);
                  commands.add(new PathCommand((byte)16, quadrant4));
                  continue;
                }
                parameters.set(4, formulaBuilder.degreeRef((ReferenceValue)parameters.get(4)));
                parameters.set(5, formulaBuilder.degreeRef((ReferenceValue)parameters.get(5)));
              }
            }
            commands.add(new PathCommand(operator.opcode.byteValue(), parameters));
            continue;
          }
          // Otherwise the values form several groups, and any values left after the last full
          // group are not emitted.
          assert operator.repeating;
          assert parameters.size() % operator.paramCount == 0;
          int groupCount = parameters.size() / operator.paramCount;
          for (int group = 0; group < groupCount; group++)
          {
            ArrayList groupParameters = new ArrayList();
            for (int index = 0; index < operator.paramCount; index++)
              groupParameters.add(parameters.get(operator.paramCount * group + index));
            if ((operator.opcode.byteValue() == 11) || (operator.opcode.byteValue() == 10))
            {
              FormulaBuilder formulaBuilder = styleContainer.getStyleHandler();
              if (formulaBuilder != null)
              {
                ReferenceValue startAngle = (ReferenceValue)groupParameters.get(4);
                ReferenceValue sweepAngle = (ReferenceValue)groupParameters.get(5);
                if ((!startAngle.isFormulaRef()) && (startAngle.getValue() == 0) && (!sweepAngle.isFormulaRef()) && (sweepAngle.getValue() > 0) && (sweepAngle.getValue() % 360 == 0))
                {
                  ReferenceValue x = (ReferenceValue)groupParameters.get(0);
                  ReferenceValue y = (ReferenceValue)groupParameters.get(1);
                  ReferenceValue width = (ReferenceValue)groupParameters.get(2);
                  ReferenceValue height = (ReferenceValue)groupParameters.get(3);
                  operator.opcode = operator.opcode.byteValue() == 11 ? (byte)13 : (byte)12;
                  ArrayList crossTerms = formulaBuilder.addCrossTerms(x, y, width, height);
                  ArrayList movePoint = new ArrayList();
                  movePoint.add(crossTerms.get(0));
                  movePoint.add(y);
                  commands.add(new PathCommand((byte)0, movePoint));
                  ArrayList quadrant1 = new ArrayList();
                  quadrant1.add(x);
                  quadrant1.add(crossTerms.get(3));
                  commands.add(new PathCommand((byte)17, quadrant1));
                  ArrayList quadrant2 = new ArrayList();
                  quadrant2.add(crossTerms.get(2));
                  quadrant2.add(y);
                  commands.add(new PathCommand((byte)16, quadrant2));
                  ArrayList quadrant3 = new ArrayList();
                  quadrant3.add(x);
                  quadrant3.add(crossTerms.get(1));
                  commands.add(new PathCommand((byte)17, quadrant3));
                  ArrayList quadrant4 = new ArrayList();
                  quadrant4.add(crossTerms.get(0));
                  quadrant4.add(y);
                  commands.add(new PathCommand((byte)16, quadrant4));
                  continue;
                }
                groupParameters.set(4, formulaBuilder.degreeRef((ReferenceValue)groupParameters.get(4)));
                groupParameters.set(5, formulaBuilder.degreeRef((ReferenceValue)groupParameters.get(5)));
              }
            }
            // Repeated quadrant commands alternate between the x-first and y-first forms.
            if (group % 2 != 0)
            {
              // X and Y swap on every odd group, so "X 0 0 10 10 20 20" gives X, Y, X. For W, B
              // and U the copy's opcode is rewritten on the first odd group, so every later group
              // uses the rewritten code.
              if (operator.opcode.byteValue() == 16)
              {
                commands.add(new PathCommand((byte)17, groupParameters));
              }
              else if (operator.opcode.byteValue() == 17)
              {
                commands.add(new PathCommand((byte)16, groupParameters));
              }
              else if (operator.opcode.byteValue() == 15)
              {
                operator.opcode = (byte)14;
                commands.add(new PathCommand(operator.opcode.byteValue(), groupParameters));
              }
              else if (operator.opcode.byteValue() == 13)
              {
                operator.opcode = (byte)12;
                commands.add(new PathCommand(operator.opcode.byteValue(), groupParameters));
              }
              else if (operator.opcode.byteValue() == 11)
              {
                operator.opcode = (byte)10;
                commands.add(new PathCommand(operator.opcode.byteValue(), groupParameters));
              }
              else
              {
                commands.add(new PathCommand(operator.opcode.byteValue(), groupParameters));
              }
            }
            else
            {
              commands.add(new PathCommand(operator.opcode.byteValue(), groupParameters));
            }
          }
          continue;
        }
        // Operators that take no values, such as Z and N, become commands without values.
        commands.add(new PathCommand(operator.opcode.byteValue(), null));
      }
    }
    return commands;
  }

  /**
   * Skips spaces, looks up the next single character in pathOperatorTable, and steps past it
   * whether or not it is known. An unknown character yields null.
   */
  protected static PathOperator readPathOperator(char[] chars, IntRef position)
  {
    while (chars[position._value] == ' ')
      position._value++;
    char[] letter = new char[1];
    System.arraycopy(chars, position._value, letter, 0, 1);
    PathOperator operator = pathOperatorTable.get(new String(letter));
    if (operator != null)
    {
      position._value++;
    }
    else
    {
      position._value++;
      assert false;
      operator = null;
    }
    return operator;
  }

  /**
   * Collects space-separated values from the current position until a token turns out to be an
   * operator, then steps back one place so the position rests on that operator's letter. For "M 0
   * 0 L 10 10", after M the tokens 0 and 0 are read, L is found at the space after it, and the
   * position steps back onto L.
   */
  protected static ArrayList<ReferenceValue> readPathParameters(char[] chars, IntRef position, OdtStyleContainer styleContainer)
  {
    ArrayList<ReferenceValue> parameters = new ArrayList<ReferenceValue>();
    try
    {
      FormulaBuilder formulaBuilder = styleContainer.getStyleHandler();
      int length = 0;
      int start = -1;
      while (position._value < chars.length)
      {
        if (chars[position._value] == ' ')
        {
          // A token ends at a space, and runs of spaces create no empty tokens.
          if ((start != -1) && (length > 0))
          {
            char[] token = new char[length];
            System.arraycopy(chars, start, token, 0, length);
            if (!addPathParameter(parameters, new String(token), formulaBuilder))
            {
              position._value--;
              return parameters;
            }
            length = 0;
            start = -1;
          }
        }
        else
        {
          if (start == -1)
            start = position._value;
          length++;
        }
        position._value++;
      }
      // The last token in the input gets the same handling, without a following space.
      if (length > 0)
      {
        char[] token = new char[length];
        System.arraycopy(chars, start, token, 0, length);
        if (!addPathParameter(parameters, new String(token), formulaBuilder))
          position._value--;
      }
    }
    catch (Exception e)
    {
      // Any exception, such as a malformed '$' value, ends the scan, and the values read so far
      // are returned.
      if (DebugFlags.DEBUG)
      {
        Log.w("PathHandler", "parseParameters - buf: " + new String(chars) + " pos:" + position);
        e.printStackTrace();
      }
    }
    return parameters;
  }

  // Returns false when the token is a path operator rather than a parameter.
  protected static boolean addPathParameter(ArrayList<ReferenceValue> parameters, String token, FormulaBuilder formulaBuilder)
  {
    boolean result = false;
    Integer value = Integer.valueOf(0);
    if (!pathOperatorTable.containsKey(token))
    {
      // "?name" becomes the index of a named formula and "$n" a constant added to the builder, and
      // both are marked as formula references. Without a builder they fall through to the integer
      // parse.
      if ((formulaBuilder != null) && (token.charAt(0) == '?'))
      {
        value = formulaBuilder.indexOfName(token.substring(1));
        result = true;
      }
      else if ((formulaBuilder != null) && (token.charAt(0) == '$'))
      {
        value = formulaBuilder.addConstantValue(Integer.decode(token.substring(1)));
        result = true;
      }
      else
      {
        // A malformed number counts as 0.
        int parsed = 0;
        try
        {
          parsed = Integer.parseInt(token.trim());
        }
        catch (NumberFormatException e)
        {
          if (DebugFlags.DEBUG)
            e.printStackTrace();
        }
        value = parsed;
      }
      // Plain numbers are stored as values, not as references.
      parameters.add(new ReferenceValue(value.intValue(), result));
      result = true;
    }
    return result;
  }

  /**
   * Compares the marker name in lower case, maps it to an arrowhead code and a width code, and
   * stores both with a length code of 1 on the start or end keys. "arrow" names give 1, or 2 when
   * they end in "concave"; "square" gives 3 and "line" 5. "small", "double", "rounded",
   * "symmetric" and unknown names give 1. "dimension" and "circle" keep head 4, and "dimension"
   * gets width 0.
   */
  protected static void applyLineEnds(String name, StrokeProperties strokeProperties, boolean start)
  {
    int arrowhead = 4;
    String lowerName = name.toLowerCase();
    int arrowWidth;
    if (lowerName.startsWith("arrow"))
    {
      if (lowerName.endsWith("concave"))
      {
        arrowhead = 2;
        arrowWidth = 1;
      }
      else
      {
        arrowWidth = 1;
        arrowhead = 1;
      }
    }
    else if (lowerName.startsWith("square"))
    {
      if (lowerName.endsWith("45"))
      {
        arrowhead = 3;
        arrowWidth = 1;
      }
      else
      {
        arrowhead = 3;
        arrowWidth = 1;
      }
    }
    else if (lowerName.startsWith("small"))
    {
      arrowWidth = 1;
      arrowhead = 1;
    }
    else if (lowerName.startsWith("double"))
    {
      arrowWidth = 1;
      arrowhead = 1;
    }
    else if (lowerName.startsWith("dimension"))
    {
      arrowWidth = 0;
    }
    else if (lowerName.startsWith("rounded"))
    {
      if (lowerName.contains("short"))
      {
        arrowWidth = 1;
        arrowhead = 1;
      }
      else
      {
        arrowWidth = 1;
        arrowhead = 1;
      }
    }
    else if (lowerName.startsWith("symmetric"))
    {
      arrowWidth = 1;
      arrowhead = 1;
    }
    else if (lowerName.startsWith("line"))
    {
      arrowhead = 5;
      arrowWidth = 1;
    }
    else if (lowerName.startsWith("circle"))
    {
      arrowWidth = 1;
    }
    else
    {
      arrowWidth = 1;
      arrowhead = 1;
    }
    // Start markers use keys 2020 to 2022 and end markers keys 2003 to 2005.
    if (start)
    {
      strokeProperties.putProperty(2020, IntProperty.create(arrowhead));
      strokeProperties.putProperty(2021, IntProperty.create(arrowWidth));
      strokeProperties.putProperty(2022, IntProperty.create(1));
    }
    else
    {
      strokeProperties.putProperty(2003, IntProperty.create(arrowhead));
      strokeProperties.putProperty(2004, IntProperty.create(arrowWidth));
      strokeProperties.putProperty(2005, IntProperty.create(1));
    }
  }

  /**
   * Stores the writer's id for the font under the given key even when the id is negative, and
   * returns whether it was non-negative.
   */
  private static boolean applyDefinedProperty(HashMapElementProperties properties, int propertyId, String fontName, OdtDocumentWriter writer)
  {
    int fontId = writer.getImageId(fontName);
    properties.putProperty(propertyId, IntProperty.create(fontId));
    return fontId >= 0;
  }

  /**
   * Builds document properties whose only content is a solid page background fill under key 606,
   * using the same fill keys that applyShapeProperties uses for a solid colour. Whenever a page
   * layout exists, its layout properties must be non-null, because they are read without a check.
   */
  public static DocumentProperties createDocumentProperties(OdtNumericProperties numericProperties)
  {
    DocumentProperties documentProperties = new DocumentProperties();
    if (numericProperties != null)
    {
      PageLayout pageLayout = numericProperties.getPageLayout();
      if (pageLayout != null)
      {
        String backgroundColor = pageLayout.getPageLayoutProperties().getProperty(StyleProperty.BACKGROUND_COLOR);
        if (backgroundColor != null)
        {
          // A background value without a leading '#' stores nothing.
          VMLColorProperty vmlColor = parseVmlColor(backgroundColor);
          if (vmlColor != null)
          {
            FillProperties fillProperties = new FillProperties();
            fillProperties.putProperty(2203, vmlColor);
            fillProperties.putProperty(2204, VMLColorProperty.WHITE);
            fillProperties.putProperty(2217, IntProperty.create(7));
            fillProperties.putProperty(2207, DoubleProperty.zero);
            fillProperties.putProperty(2208, DoubleProperty.zero);
            fillProperties.putProperty(2201, DoubleProperty.zero);
            fillProperties.putProperty(2213, DoubleProperty.fromDouble(1.0D));
            fillProperties.putProperty(2214, DoubleProperty.fromDouble(1.0D));
            fillProperties.putProperty(2215, BooleanProperty.FALSE);
            documentProperties.putProperty(606, new ContainerProperty(fillProperties));
          }
        }
      }
    }
    return documentProperties;
  }

  // Computes the group's bounds as the union of its children's rotated bounds.
  private static void applyGroupBounds(Group group, StyleStack styleStack)
  {
    // One matrix is reused for all children and reset for each.
    Matrix matrix = new Matrix();
    float minX = Float.MAX_VALUE;
    float maxY = -Float.MAX_VALUE;
    float maxX = -Float.MAX_VALUE;
    float minY = Float.MAX_VALUE;
    for (Iterator iterator = group.iterator(); iterator.hasNext();)
    {
      Element element = (Element)iterator.next();
      // Rotation is negated when exactly one of the two flips is set. Every child must be a Shape
      // and must carry a rotation value, because both are read without a check.
      BooleanProperty flipVertical = (BooleanProperty)element.getProperty(ShapeStyleProperties.flipVertical);
      BooleanProperty flipHorizontal = (BooleanProperty)element.getProperty(ShapeStyleProperties.flipHorizontal);
      int flippedVertically = (flipVertical != null) && (flipVertical.getValue()) ? 1 : 0;
      int rotationSign = (((flipHorizontal != null) && (flipHorizontal.getValue()) ? 1 : 0) ^ flippedVertically) != 0 ? -1 : 1;
      double rotation = ((DoubleProperty)element.getProperty(ShapeStyleProperties.rotation)).getValue() * rotationSign;
      // Type 4 children, built by createRectGraphic, keep their end points in the offset and size
      // keys, so their box spans the two ends.
      if (((Shape)element).getType() == 4)
      {
        int x1 = ((IntProperty)element.getProperty(GraphicsProperties.offsetX)).getValue();
        int y1 = ((IntProperty)element.getProperty(GraphicsProperties.offsetY)).getValue();
        int x2 = ((IntProperty)element.getProperty(GraphicsProperties.widthEmu)).getValue();
        int y2 = ((IntProperty)element.getProperty(GraphicsProperties.heightEmu)).getValue();
        RectF bounds = new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
        matrix.reset();
        // Each box is rotated about its own centre and replaced by the axis-aligned box around the
        // result. A 100 by 50 box at (0, 0) turned 90 degrees becomes x 25 to 75 and y -25 to 75.
        matrix.preRotate((float)rotation, bounds.left + bounds.width() / 2.0F, bounds.top + bounds.height() / 2.0F);
        matrix.mapRect(bounds);
        maxX = Math.max(Math.max(maxX, bounds.left), bounds.right);
        maxY = Math.max(Math.max(maxY, bounds.top), bounds.bottom);
        minX = Math.min(Math.min(minX, bounds.left), bounds.right);
        minY = Math.min(Math.min(minY, bounds.top), bounds.bottom);
      }
      else
      {
        // Other children are widened by their stroke weight, half on each side. They supply their
        // absolute position and size, which applyShapeStyleProperties and applyCustomPath store
        // when an element list exists.
        int lineWidth = UnitConverter.toShapeUnits(((IntProperty)element.getProperty(GraphicsProperties.strokeWeight)).getValue());
        int left = ((IntProperty)element.getProperty(ShapeStyleProperties.absoluteLeft)).getValue() - lineWidth / 2;
        int top = ((IntProperty)element.getProperty(ShapeStyleProperties.absoluteTop)).getValue() - lineWidth / 2;
        int width = ((IntProperty)element.getProperty(ShapeStyleProperties.width)).getValue() + lineWidth;
        int height = ((IntProperty)element.getProperty(ShapeStyleProperties.height)).getValue() + lineWidth;
        RectF bounds = new RectF(left, top, width + left, height + top);
        matrix.reset();
        matrix.preRotate((float)rotation, bounds.left + bounds.width() / 2.0F, bounds.top + bounds.height() / 2.0F);
        matrix.mapRect(bounds);
        maxX = Math.max(Math.max(maxX, bounds.left), bounds.right);
        maxY = Math.max(Math.max(maxY, bounds.top), bounds.bottom);
        minX = Math.min(Math.min(minX, bounds.left), bounds.right);
        minY = Math.min(Math.min(minY, bounds.top), bounds.bottom);
      }
    }
    // The union is converted with UnitConverter.fromShapeUnits, and the extent and origin below
    // convert it back with toShapeUnits.
    int groupWidth = UnitConverter.fromShapeUnits((int)(maxX - minX));
    int groupHeight = UnitConverter.fromShapeUnits((int)(maxY - minY));
    int groupLeft = UnitConverter.fromShapeUnits((int)minX);
    int groupTop = UnitConverter.fromShapeUnits((int)minY);
    HashMapElementProperties groupProperties = (HashMapElementProperties)group.getProperties();
    groupProperties.putProperty(GraphicsProperties.extent, new SizeProperty(UnitConverter.toShapeUnits(groupWidth), UnitConverter.toShapeUnits(groupHeight)));
    groupProperties.putProperty(GraphicsProperties.origin, new PointProperty(UnitConverter.toShapeUnits(groupLeft), UnitConverter.toShapeUnits(groupTop)));
    // The filled flag set by applyShapeStyle is removed from the group.
    groupProperties.removeProperty(GraphicsProperties.filled);
    HashMapElementProperties shapeStyle = (HashMapElementProperties)((ContainerProperty)groupProperties.getPropertyIfSet(GraphicsProperties.shadowProps)).getProperties();
    // Inside an element list, size and position are stored in shape units as absolute values.
    // Otherwise they are stored unconverted as positionX and positionY.
    if (styleStack.hasElementList())
    {
      shapeStyle.putProperty(ShapeStyleProperties.width, IntProperty.create(UnitConverter.toShapeUnits(groupWidth)));
      shapeStyle.putProperty(ShapeStyleProperties.height, IntProperty.create(UnitConverter.toShapeUnits(groupHeight)));
      shapeStyle.putProperty(ShapeStyleProperties.absoluteLeft, IntProperty.create(UnitConverter.toShapeUnits(groupLeft)));
      shapeStyle.putProperty(ShapeStyleProperties.absoluteTop, IntProperty.create(UnitConverter.toShapeUnits(groupTop)));
    }
    else
    {
      shapeStyle.putProperty(ShapeStyleProperties.width, IntProperty.create(groupWidth));
      shapeStyle.putProperty(ShapeStyleProperties.height, IntProperty.create(groupHeight));
      shapeStyle.putProperty(ShapeStyleProperties.positionY, IntProperty.create(groupTop));
      shapeStyle.putProperty(ShapeStyleProperties.positionX, IntProperty.create(groupLeft));
    }
  }

  /**
   * Fills the keyword tables and the operator table once, when the class is loaded.
   */
  static
  {
    verticalRelativeMap.put("baseline", Integer.valueOf(3));
    verticalRelativeMap.put("char", Integer.valueOf(3));
    verticalRelativeMap.put("line", Integer.valueOf(3));
    verticalRelativeMap.put("page", Integer.valueOf(1));
    verticalRelativeMap.put("text", Integer.valueOf(2));
    verticalRelativeMap.put("page-content", Integer.valueOf(2));
    verticalRelativeMap.put("page-start-margin", Integer.valueOf(6));
    verticalRelativeMap.put("page-end-margin", Integer.valueOf(5));
    verticalRelativeMap.put("frame", Integer.valueOf(2));
    verticalRelativeMap.put("frame-content", Integer.valueOf(0));
    verticalRelativeMap.put("frame-start-margin", Integer.valueOf(6));
    verticalRelativeMap.put("frame-end-margin", Integer.valueOf(5));
    verticalRelativeMap.put("paragraph", Integer.valueOf(2));
    verticalRelativeMap.put("paragraph-content", Integer.valueOf(0));
    verticalRelativeMap.put("paragraph-start-margin", Integer.valueOf(6));
    verticalRelativeMap.put("paragraph-end-margin", Integer.valueOf(5));
    horizontalAlignMap.put("center", Integer.valueOf(2));
    horizontalAlignMap.put("from-inside", Integer.valueOf(4));
    horizontalAlignMap.put("inside", Integer.valueOf(4));
    horizontalAlignMap.put("from-left", Integer.valueOf(0));
    horizontalAlignMap.put("left", Integer.valueOf(0));
    horizontalAlignMap.put("outside", Integer.valueOf(5));
    horizontalAlignMap.put("right", Integer.valueOf(3));
    // These are the only two horizontal positions that let the X attribute shift the left offset.
    leftSideKeys.add("from-left");
    leftSideKeys.add("inside");
    verticalAlignMap.put("below", Integer.valueOf(5));
    verticalAlignMap.put("bottom", Integer.valueOf(3));
    verticalAlignMap.put("middle", Integer.valueOf(2));
    verticalAlignMap.put("from-top", Integer.valueOf(0));
    verticalAlignMap.put("top", Integer.valueOf(0));
    topSideKeys.add("from-top");
    // The wrap side is 3 for "biggest" and "dynamic", 1 for "left" and 2 for "right". "none",
    // "parallel" and "run-through" carry no side and store 0.
    wrapTypeMap.put("biggest", new WrapType(2, 3));
    wrapTypeMap.put("dynamic", new WrapType(2, 3));
    wrapTypeMap.put("left", new WrapType(2, 1));
    wrapTypeMap.put("none", new WrapType(1));
    wrapTypeMap.put("parallel", new WrapType(4));
    wrapTypeMap.put("right", new WrapType(2, 2));
    wrapTypeMap.put("run-through", new WrapType(3));
    horizontalRelativeMap.put("baseline", Integer.valueOf(3));
    horizontalRelativeMap.put("char", Integer.valueOf(3));
    horizontalRelativeMap.put("frame", Integer.valueOf(2));
    horizontalRelativeMap.put("frame-content", Integer.valueOf(2));
    horizontalRelativeMap.put("line", Integer.valueOf(2));
    horizontalRelativeMap.put("page", Integer.valueOf(1));
    horizontalRelativeMap.put("page-content", Integer.valueOf(0));
    horizontalRelativeMap.put("paragraph", Integer.valueOf(2));
    horizontalRelativeMap.put("paragraph-content", Integer.valueOf(2));
    horizontalRelativeMap.put("text", Integer.valueOf(3));
    relativeMap = new HashMap<String, Integer>();
    relativeMap.put("char", Integer.valueOf(3));
    relativeMap.put("page", Integer.valueOf(1));
    relativeMap.put("page-content", Integer.valueOf(0));
    relativeMap.put("page-start-margin", Integer.valueOf(0));
    relativeMap.put("page-end-margin", Integer.valueOf(0));
    relativeMap.put("frame", Integer.valueOf(2));
    relativeMap.put("frame-content", Integer.valueOf(2));
    relativeMap.put("frame-end-margin", Integer.valueOf(2));
    relativeMap.put("frame-start-margin", Integer.valueOf(2));
    relativeMap.put("paragraph", Integer.valueOf(2));
    relativeMap.put("paragraph-content", Integer.valueOf(2));
    relativeMap.put("paragraph-end-margin", Integer.valueOf(2));
    relativeMap.put("paragraph-start-margin", Integer.valueOf(2));
    // The operators with a count of 0 (Z, N, F and S) take no values. All others repeat, with
    // groups of 2, 4, 6 or 8 values.
    pathOperatorTable = new HashMap<String, PathOperator>();
    pathOperatorTable.put(new String("M"), new PathOperator(Byte.valueOf((byte)0), 2, true));
    pathOperatorTable.put(new String("L"), new PathOperator(Byte.valueOf((byte)1), 2, true));
    pathOperatorTable.put(new String("C"), new PathOperator(Byte.valueOf((byte)2), 6, true));
    pathOperatorTable.put(new String("Z"), new PathOperator(Byte.valueOf((byte)3), 0, false));
    pathOperatorTable.put(new String("N"), new PathOperator(Byte.valueOf((byte)4), 0, false));
    pathOperatorTable.put(new String("F"), new PathOperator(Byte.valueOf((byte)8), 0, false));
    pathOperatorTable.put(new String("S"), new PathOperator(Byte.valueOf((byte)9), 0, false));
    pathOperatorTable.put(new String("T"), new PathOperator(Byte.valueOf((byte)10), 6, true));
    pathOperatorTable.put(new String("U"), new PathOperator(Byte.valueOf((byte)11), 6, true));
    pathOperatorTable.put(new String("A"), new PathOperator(Byte.valueOf((byte)12), 8, true));
    pathOperatorTable.put(new String("B"), new PathOperator(Byte.valueOf((byte)13), 8, true));
    pathOperatorTable.put(new String("V"), new PathOperator(Byte.valueOf((byte)14), 8, true));
    pathOperatorTable.put(new String("W"), new PathOperator(Byte.valueOf((byte)15), 8, true));
    pathOperatorTable.put(new String("X"), new PathOperator(Byte.valueOf((byte)16), 2, true));
    pathOperatorTable.put(new String("Y"), new PathOperator(Byte.valueOf((byte)17), 2, true));
    pathOperatorTable.put(new String("Q"), new PathOperator(Byte.valueOf((byte)18), 4, true));
  }

  /**
   * A path operator entry: its opcode, the number of values in one group, and whether groups may
   * repeat. parsePathData rewrites opcode only on its own copy.
   */
  protected static class PathOperator
  {
    protected Byte opcode;
    protected int paramCount;
    protected boolean repeating;

    public PathOperator(Byte opcode, int paramCount, boolean repeating)
    {
      this.opcode = opcode;
      this.paramCount = paramCount;
      this.repeating = repeating;
    }

    /**
     * This copy constructor lets parsePathData rewrite the opcode without touching the table
     * entry.
     */
    public PathOperator(PathOperator operator)
    {
      this.opcode = operator.opcode;
      this.paramCount = operator.paramCount;
      this.repeating = operator.repeating;
    }
  }

  /**
   * A wrap type code with an optional side. The one-argument constructor leaves the side at 0,
   * which callers still store.
   */
  public static class WrapType
  {
    int type;
    int side;

    public WrapType(int type)
    {
      this.type = type;
    }

    public WrapType(int type, int side)
    {
      this.type = type;
      this.side = side;
    }

    public int getSide()
    {
      return this.side;
    }

    public int getType()
    {
      return this.type;
    }
  }
}
