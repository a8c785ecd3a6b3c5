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
 * Converts ODF style values into the document model. The static caches are plain HashMaps that are
 * never cleared here, so entries outlast one conversion, and callers must not use them from
 * several threads at once.
 */
public class OdtStyleConverter
{
  public static final HashMap<String, Integer> verticalRelativeMap = new HashMap<String, Integer>();
  public static final HashMap<String, Integer> horizontalAlignMap = new HashMap<String, Integer>();
  public static final HashMap<String, Integer> verticalAlignMap = new HashMap<String, Integer>();
  public static final HashSet<String> leftSideKeys = new HashSet<String>();
  public static final HashSet<String> topSideKeys = new HashSet<String>();
  public static final HashMap<String, WrapType> wrapTypeMap = new HashMap<String, WrapType>();
  public static final HashMap<String, Integer> horizontalRelativeMap = new HashMap<String, Integer>();
  public static final HashMap<String, Integer> relativeMap;
  static final HashMap<String, PathOperator> pathOperatorTable;
  /**
   * List properties are cached by style name alone, so two documents that use the same list style
   * name share one entry.
   */
  private static HashMap<String, ListProperties> listPropertiesCache = new HashMap<String, ListProperties>();
  private static HashMap<String, BorderProperty> borderCache = new HashMap<String, BorderProperty>();

  public static final SimpleDateFormat[] dateFormats = { new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSZ"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SZ"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm") };
  private static HashMap<String, ColorProperty> colorCache = new HashMap<String, ColorProperty>();
  private static HashMap<String, VMLColorProperty> vmlColorCache = new HashMap<String, VMLColorProperty>();

  // Six-digit colours get an opaque alpha channel prepended.
  public static int parseHexColor(String paramString)
  {
    return ColorUtils.parseColor(paramString.length() == 6 ? "ff" + paramString : paramString);
  }

  /**
   * Properties absent from the reader are left untouched, so inherited values survive. A value of
   * "none" is written explicitly to clear them.
   */
  public static void applyTextStyle(OdtPropertyReader paramOdtPropertyReader, SpanProperties paramSpanProperties, OdtDocumentWriter paramOdtDocumentWriter)
  {
    int i1 = 0;
    String str1 = paramOdtPropertyReader.getTextProperty(StyleProperty.FONT_SIZE);
    if (str1 != null)
    {
      String str2 = str1.substring(str1.length() - 2, str1.length());
      // Only "pt" sizes are stored, as whole points doubled: "12pt" becomes 24. The fraction is
      // dropped before doubling, so "10.5pt" becomes 20. A value under two characters or with a
      // non-numeric prefix throws.
      float f = Float.parseFloat(str1.substring(0, str1.length() - 2));
      if ("pt".equals(str2))
        paramSpanProperties.putProperty(SpanProperties.fontSize, IntProperty.create((int)f * 2));
    }
    String str2 = paramOdtPropertyReader.getTextProperty(StyleProperty.FONT_STYLE);
    if (str2 != null)
    {
      // Both "italic" and "oblique" count as italic; anything else writes false.
      boolean bool = "italic".equals(str2) || "oblique".equals(str2);
      paramSpanProperties.putProperty(SpanProperties.italic, BooleanProperty.valueOf(bool));
    }
    String str3 = paramOdtPropertyReader.getTextProperty(StyleProperty.FONT_WEIGHT);
    if (str3 != null)
    {
      // Only "bold", 700, 800 and 900 count as bold; "600" writes false.
      boolean bool = "bold".equals(str3) || "700".equals(str3) || "800".equals(str3) || "900".equals(str3);
      paramSpanProperties.putProperty(SpanProperties.bold, BooleanProperty.valueOf(bool));
    }
    ColorProperty localColorProperty = parseColorProperty(paramOdtPropertyReader.getTextProperty(StyleProperty.COLOR));
    if (localColorProperty != null)
      paramSpanProperties.putProperty(SpanProperties.fontColor, localColorProperty);
    // The background colour is read as a paragraph property and applied as span shading.
    // Background and foreground get the same colour with pattern 2.
    ColorProperty localColorProperty1 = parseColorProperty(paramOdtPropertyReader.getParagraphProperty(StyleProperty.BACKGROUND_COLOR));
    if (localColorProperty1 != null)
    {
      paramSpanProperties.putProperty(SpanProperties.backgroundColor, localColorProperty1);
      paramSpanProperties.putProperty(SpanProperties.shadingColor, localColorProperty1);
      paramSpanProperties.putProperty(SpanProperties.shadingPattern, IntProperty.create(2));
    }
    String str4 = paramOdtPropertyReader.getTextProperty(StyleProperty.FONT_NAME);
    if (str4 != null)
    {
      // applyDefinedProperty stores the id even when it is negative; its return value is not
      // checked here.
      applyDefinedProperty(paramSpanProperties, SpanProperties.fontId, str4, paramOdtDocumentWriter);
      applyDefinedProperty(paramSpanProperties, SpanProperties.fontHAnsi, str4, paramOdtDocumentWriter);
    }
    String str5 = paramOdtPropertyReader.getTextProperty(StyleProperty.FONT_NAME_COMPLEX);
    if (str5 != null)
      applyDefinedProperty(paramSpanProperties, SpanProperties.fontComplex, str5, paramOdtDocumentWriter);
    String str6 = paramOdtPropertyReader.getTextProperty(StyleProperty.FONT_NAME_ASIAN);
    if (str6 != null)
      applyDefinedProperty(paramSpanProperties, SpanProperties.fontEastAsia, str6, paramOdtDocumentWriter);
    String str7 = paramOdtPropertyReader.getTextProperty(StyleProperty.TEXT_UNDERLINE_STYLE);
    if (str7 != null)
    {
      if ("double".equals(paramOdtPropertyReader.getTextProperty(StyleProperty.TEXT_UNDERLINE_TYPE))) {}
      if ("bold".equals(paramOdtPropertyReader.getTextProperty(StyleProperty.TEXT_UNDERLINE_WIDTH))) {}
      int m;
      if ("none".equals(str7))
      {
        m = 0;
      }
      else if ("dash".equals(str7))
      {
        if (0 != 0)
          m = 14;
        else
          m = 5;
      }
      else if ("dot-dash".equals(str7))
      {
        if (0 != 0)
          m = 13;
        else
          m = 6;
      }
      else if ("dot-dot-dash".equals(str7))
      {
        if (0 != 0)
          m = 12;
        else
          m = 7;
      }
      else if ("dotted".equals(str7))
      {
        if (0 != 0)
          m = 16;
        else
          m = 4;
      }
      else if ("long-dash".equals(str7))
      {
        if (0 != 0)
          m = 15;
        else
          m = 8;
      }
      else if ("solid".equals(str7))
      {
        if (0 != 0)
          m = 2;
        else if (0 != 0)
          m = 3;
        else
          m = 1;
      }
      else if ("wave".equals(str7))
      {
        if (0 != 0)
          m = 10;
        else if (0 != 0)
          m = 11;
        else
          m = 9;
      }
      else
      {
        m = -1;
      }
      // Unknown underline styles leave the underline untouched; "none" writes 0.
      if (m != -1)
        paramSpanProperties.putProperty(SpanProperties.underlineType, IntProperty.create(m));
    }
    String str10 = paramOdtPropertyReader.getTextProperty(StyleProperty.TEXT_UNDERLINE_COLOR);
    // "font-color" means the underline follows the text colour, so no separate colour is stored.
    if ((str10 != null) && (!"font-color".equals(str10)))
    {
      ColorProperty localColorProperty7 = parseColorProperty(str10);
      if (localColorProperty7 != null)
        paramSpanProperties.putProperty(SpanProperties.underlineColor, localColorProperty7);
    }
    String str11 = paramOdtPropertyReader.getTextProperty(StyleProperty.TEXT_POSITION);
    if (str11 != null)
    {
      // Matching is by prefix, so "super 58%" counts as superscript; a percentage alone, such as
      // "33%", sets nothing.
      if (str11.startsWith("sub"))
        paramSpanProperties.putProperty(SpanProperties.verticalAlign, IntProperty.create(2));
      else if (str11.startsWith("super"))
        paramSpanProperties.putProperty(SpanProperties.verticalAlign, IntProperty.create(1));
    }
    String str17 = paramOdtPropertyReader.getTextProperty(StyleProperty.TEXT_OVERLINE_STYLE);
    if (str17 != null)
    {
      String str18 = paramOdtPropertyReader.getTextProperty(StyleProperty.TEXT_OVERLINE_TYPE);
      int k;
      if ((!"none".equals(str18)) && (str17 != null))
      {
        if ("double".equals(str18))
          k = 2;
        else if ("single".equals(str18))
          k = 1;
        else
          k = 1;
      }
      else
      {
        k = 0;
      }
      if (k != -1)
        paramSpanProperties.putProperty(SpanProperties.strikeType, IntProperty.create(k));
    }
    String str19 = paramOdtPropertyReader.getTextProperty(StyleProperty.TEXT_LINE_THROUGH_STYLE);
    if (str19 != null)
    {
      int n;
      if ("none".equals(str19))
        n = 0;
      else if ("solid".equals(str19))
        n = 1;
      else
        n = -1;
      // The line-through type overrides the style: style "solid" with type "double" gives 2. Style
      // "dotted" with no type gives -1, and nothing is written.
      String str20 = paramOdtPropertyReader.getTextProperty(StyleProperty.TEXT_LINE_THROUGH_TYPE);
      if ("none".equals(str20))
        n = 0;
      else if ("double".equals(str20))
        n = 2;
      else if ("single".equals(str20))
        n = 1;
      if (n != -1)
        paramSpanProperties.putProperty(SpanProperties.strikeType, IntProperty.create(n));
    }
    String str12 = paramOdtPropertyReader.getTextProperty(StyleProperty.LANGUAGE);
    String str13 = paramOdtPropertyReader.getTextProperty(StyleProperty.COUNTRY);
    if (str12 != null)
    {
      // The country is appended as "en-US"; an unknown pair stores nothing.
      int i = lookupEnumValue(str12, str13);
      if (i != -1)
        paramSpanProperties.putProperty(SpanProperties.language, IntProperty.create(i));
    }
    String str14 = paramOdtPropertyReader.getTextProperty(StyleProperty.FONT_RELIEF);
    String str15 = paramOdtPropertyReader.getTextProperty(StyleProperty.TEXT_SHADOW);
    String str16 = paramOdtPropertyReader.getTextProperty(StyleProperty.TEXT_OUTLINE);
    boolean bool1 = (str16 != null) && (str16.equals("true"));
    boolean bool2 = (str15 != null) && (!str15.equals("none"));
    // Shadow plus outline gives 5, shadow alone 1, outline alone 4; with neither the value is -1.
    int j = bool2 && bool1 ? 5 : bool2 ? 1 : bool1 ? 4 : -1;
    if (str14 != null)
    {
      // A relief of "none" writes 0 even when a shadow or outline is set. Embossed and engraved
      // override both.
      if (!"none".equals(str14))
      {
        if ("embossed".equals(str14))
          i1 = 2;
        else if ("engraved".equals(str14))
          i1 = 3;
        else
          i1 = j;
      }
    }
    else
    {
      i1 = j;
    }
    if (i1 != -1)
      paramSpanProperties.putProperty(SpanProperties.textEffect, IntProperty.create(i1));
    // Lowercase also clears small caps; the font variant below runs later and can set it again.
    String str21 = paramOdtPropertyReader.getTextProperty(StyleProperty.TEXT_TRANSFORM);
    if ("none".equals(str21))
    {
      paramSpanProperties.putProperty(SpanProperties.allCaps, BooleanProperty.FALSE);
    }
    else if ("lowercase".equals(str21))
    {
      paramSpanProperties.putProperty(SpanProperties.smallCaps, BooleanProperty.FALSE);
      paramSpanProperties.putProperty(SpanProperties.allCaps, BooleanProperty.FALSE);
    }
    else if ("uppercase".equals(str21))
    {
      paramSpanProperties.putProperty(SpanProperties.allCaps, BooleanProperty.TRUE);
    }
    else if ("capitalize".equals(str21))
    {
      paramSpanProperties.putProperty(SpanProperties.allCaps, BooleanProperty.FALSE);
    }
    String str22 = paramOdtPropertyReader.getTextProperty(StyleProperty.FONT_VARIANT);
    if ("normal".equals(str22))
      paramSpanProperties.putProperty(SpanProperties.smallCaps, BooleanProperty.FALSE);
    else if ("small-caps".equals(str22))
      paramSpanProperties.putProperty(SpanProperties.smallCaps, BooleanProperty.TRUE);
  }

  public static void applyParagraphStyle(OdtPropertyReader paramOdtPropertyReader, ParagraphProperties paramParagraphProperties, OdtDocumentWriter paramOdtDocumentWriter)
  {
    BorderProperty localBorderProperty4 = null;
    String str1 = paramOdtPropertyReader.getParagraphProperty(StyleProperty.TEXT_ALIGN);
    if (str1 != null)
    {
      // Start and left share one value, end and right another; unknown values fall back to the
      // start value.
      int i = "start".equals(str1) ? 0
          : "end".equals(str1) ? 2
          : "left".equals(str1) ? 0
          : "right".equals(str1) ? 2 : "center".equals(str1) ? 1 : "justify".equals(str1) ? 3 : 0;
      paramParagraphProperties.putProperty(208, IntProperty.create(i));
    }
    String str2 = paramOdtPropertyReader.getParagraphProperty(StyleProperty.MARGIN);
    String str3 = paramOdtPropertyReader.getParagraphProperty(StyleProperty.MARGIN_LEFT);
    String str4 = paramOdtPropertyReader.getParagraphProperty(StyleProperty.MARGIN_RIGHT);
    String str5 = paramOdtPropertyReader.getParagraphProperty(StyleProperty.MARGIN_BOTTOM);
    String str6 = paramOdtPropertyReader.getParagraphProperty(StyleProperty.MARGIN_TOP);
    // The shorthand margin fills in any missing left, right or bottom margin; an explicit top
    // margin replaces it as the top.
    if (str3 == null)
      str3 = str2;
    if (str4 == null)
      str4 = str2;
    if (str5 == null)
      str5 = str2;
    if (str6 != null)
      str2 = str6;
    if (str3 != null)
      paramParagraphProperties.putProperty(200, IntProperty.create((int)parseLength(str3)));
    if (str4 != null)
      paramParagraphProperties.putProperty(201, IntProperty.create((int)parseLength(str4)));
    if (str5 != null)
      paramParagraphProperties.putProperty(204, IntProperty.create((int)parseLength(str5)));
    if (str2 != null)
      paramParagraphProperties.putProperty(203, IntProperty.create((int)parseLength(str2)));
    String str7 = paramOdtPropertyReader.getParagraphProperty(StyleProperty.TEXT_INDENT);
    if (str7 != null)
      paramParagraphProperties.putProperty(202, IntProperty.create((int)parseLength(str7)));
    String str8 = paramOdtPropertyReader.getParagraphProperty(StyleProperty.BORDER);
    BorderProperty localBorderProperty1;
    BorderProperty localBorderProperty2;
    BorderProperty localBorderProperty3;
    // The shorthand border fills every side, and each explicit side border then replaces its own
    // side.
    if (str8 != null)
    {
      localBorderProperty1 = parseBorder(str8);
      localBorderProperty4 = localBorderProperty1;
      localBorderProperty3 = localBorderProperty1;
      localBorderProperty2 = localBorderProperty1;
    }
    else
    {
      localBorderProperty1 = null;
      localBorderProperty2 = null;
      localBorderProperty3 = null;
    }
    String str9 = paramOdtPropertyReader.getParagraphProperty(StyleProperty.BORDER_BOTTOM);
    if (str9 != null)
      localBorderProperty1 = parseBorder(str9);
    String str10 = paramOdtPropertyReader.getParagraphProperty(StyleProperty.BORDER_LEFT);
    if (str10 != null)
      localBorderProperty2 = parseBorder(str10);
    String str11 = paramOdtPropertyReader.getParagraphProperty(StyleProperty.BORDER_RIGHT);
    if (str11 != null)
      localBorderProperty3 = parseBorder(str11);
    String str12 = paramOdtPropertyReader.getParagraphProperty(StyleProperty.BORDER_TOP);
    if (str12 != null)
      localBorderProperty4 = parseBorder(str12);
    if (localBorderProperty1 != null)
      paramParagraphProperties.putProperty(215, localBorderProperty1);
    if (localBorderProperty4 != null)
      paramParagraphProperties.putProperty(214, localBorderProperty4);
    if (localBorderProperty2 != null)
      paramParagraphProperties.putProperty(216, localBorderProperty2);
    if (localBorderProperty3 != null)
      paramParagraphProperties.putProperty(217, localBorderProperty3);
    // parseLength returns 0 for percentages because "0%" is not a known unit. "150%" therefore
    // reaches the branch below: 150 × 240 / 100 = 360. A zero absolute height, such as "0cm",
    // writes nothing.
    String str13 = paramOdtPropertyReader.getParagraphProperty(StyleProperty.LINE_HEIGHT);
    if (str13 != null)
    {
      int k = (int)parseLength(str13);
      if (k != 0)
      {
        paramParagraphProperties.putProperty(205, IntProperty.create(2));
        paramParagraphProperties.putProperty(206, IntProperty.create(k));
      }
      else if (str13.endsWith("%"))
      {
        try
        {
          int n = (int)(Float.parseFloat(str13.substring(0, str13.length() - 1)) * 240.0F / 100.0F);
          paramParagraphProperties.putProperty(205, IntProperty.create(0));
          paramParagraphProperties.putProperty(206, IntProperty.create(n));
        }
        catch (Exception localException)
        {
          if (DebugFlags.DEBUG)
            localException.printStackTrace();
        }
      }
    }
    // An at-least height runs after line-height and replaces both keys when it is non-zero.
    String str14 = paramOdtPropertyReader.getParagraphProperty(StyleProperty.LINE_HEIGHT_AT_LEAST);
    if (str14 != null)
    {
      int j = (int)parseLength(str14);
      if (j != 0)
      {
        paramParagraphProperties.putProperty(205, IntProperty.create(1));
        paramParagraphProperties.putProperty(206, IntProperty.create(j));
      }
    }
    // Each child container is one tab stop, added in document order.
    List<PropertySet> localList = paramOdtPropertyReader.getChildContainers();
    if ((localList != null) && (localList.size() > 0))
    {
      ArrayList<TabElement> localArrayList = new ArrayList<TabElement>();
      for (PropertySet localPropertySet : localList)
      {
        String str15 = localPropertySet.getProperty(StyleProperty.TAB_TYPE);
        // "center" maps to 2 and "right" to 3; every other type maps to 1.
        int m = "center".equals(str15) ? 2 : "right".equals(str15) ? 3 : 1;
        String str16 = localPropertySet.getProperty(StyleProperty.TAB_POSITION);
        // A tab without a position is placed at 0.
        int n = str16 != null ? (int)parseLength(str16) : 0;
        localArrayList.add(new TabElement(m, n, 1));
      }
      paramParagraphProperties.putProperty(221, new TabsProperty(localArrayList));
    }
  }

  // Converts an ODF length with a two-letter unit suffix to twips.
  public static float parseLength(String paramString)
  {
    // Examples: "2.54cm" gives 1440, "12pt" gives 240, "1pc" gives 240, "0.5in" gives 720. An
    // unknown unit such as "px" or "%" returns 0. A non-numeric number returns 0 as well, and a
    // string under two characters throws from substring.
    float f1 = 0.0F;
    String str = paramString.substring(paramString.length() - 2, paramString.length());
    float f2;
    try
    {
      f2 = Float.parseFloat(paramString.substring(0, paramString.length() - 2));
    }
    catch (NumberFormatException localNumberFormatException)
    {
      if (DebugFlags.DEBUG)
        localNumberFormatException.printStackTrace();
      return f1;
    }
    if ("cm".equals(str))
      f1 = 566.92914F * f2;
    else if ("mm".equals(str))
      f1 = 5.6692915F * f2;
    else if ("in".equals(str))
      f1 = 1440.0F * f2;
    else if ("pt".equals(str))
      f1 = 20.0F * f2;
    else if ("pc".equals(str))
      f1 = 240.0F * f2;
    return f1;
  }

  /**
   * This runs once per open element: the top entry is closed at once, so later calls for the same
   * element do nothing.
   */
  public static void applyListStyle(ParagraphProperties paramParagraphProperties, StyleStack paramStyleStack, ListStyle paramListStyle, int paramInt, OdtDocumentWriter paramOdtDocumentWriter)
  {
    ElementStack localElementStack = paramOdtDocumentWriter.getElementStack();
    ElementStack.Entry localEntry = localElementStack.peek();
    // When the stack is empty or its top is already closed, the paragraph gets no list keys at
    // all.
    if ((localEntry != null) && (!localEntry.isClosed()))
    {
      localEntry.close();
      String str1 = localElementStack.getElementName();
      String str8 = paramListStyle.getName();
      int i = paramOdtDocumentWriter.getNoteId(str8);
      String str2 = localEntry.getValue();
      String str7 = localElementStack.getPrefix();
      String str4 = localElementStack.getNamespaceUri();
      // A namespace URI clears the prefix, so in that case only the URI takes part in the test
      // below.
      if (str4 != null)
        str7 = null;
      // A fresh list is registered whenever there is no existing id, an explicit value, a "false"
      // prefix or a namespace URI. Otherwise the id from getNoteId is reused unchanged.
      if ((i == -1) || (str2 != null) || ("false".equals(str7)) || (str4 != null))
      {
        ListProperties localListProperties = buildListProperties(paramListStyle, paramOdtDocumentWriter);
        if (str2 != null)
        {
          // A non-numeric value makes Integer.valueOf throw. The value overrides key 900 only at
          // this paragraph's level.
          int j = Integer.valueOf(str2);
          LvlDefinitionProperty localLvlDefinitionProperty = (LvlDefinitionProperty)localListProperties.getPropertyIfSet(ListProperties.levelIds[paramInt]);
          if (localLvlDefinitionProperty == null)
          {
            LvlProperties localLvlProperties = new LvlProperties();
            localLvlProperties.putProperty(900, IntProperty.create(j));
            LvlDefinitionProperty localLvlDefinitionProperty2 = new LvlDefinitionProperty(localLvlProperties);
            localListProperties.putProperty(ListProperties.levelIds[paramInt], localLvlDefinitionProperty2);
          }
          else
          {
            ((LvlProperties)localLvlDefinitionProperty.getProperties()).putProperty(900, IntProperty.create(j));
          }
        }
        if (str4 != null)
          localListProperties.putProperty(800, IntProperty.create(paramOdtDocumentWriter.getMarkId(str4)));
        // Two lists are registered: the full definition under the name plus "_abstract", then a
        // thin list whose only key, 800, points at that first id. Its id is the one the paragraph
        // uses.
        int m = paramOdtDocumentWriter.registerListStyle(localListProperties, str8 + "_abstract", str1 + "_abstract");
        ListProperties localListProperties2 = new ListProperties();
        localListProperties2.putProperty(800, IntProperty.create(m));
        i = paramOdtDocumentWriter.registerListStyle(localListProperties2, str8, str1);
      }
      // Keys 209 and 210 hold the list id and the 0-based level.
      paramParagraphProperties.putProperty(209, IntProperty.create(i));
      paramParagraphProperties.putProperty(210, IntProperty.create(paramInt));
    }
  }

  private static ListProperties buildListProperties(ListStyle paramListStyle, OdtDocumentWriter paramOdtDocumentWriter)
  {
    // The cache is keyed by style name alone. The instance returned is the cached one, so whatever
    // a caller writes into it stays for every later lookup of that name.
    ListProperties localListProperties1 = listPropertiesCache.get(paramListStyle.getName());
    if (localListProperties1 == null)
    {
      localListProperties1 = new ListProperties();
      for (ListLevelStyle localListLevelStyle : (List<ListLevelStyle>) (List) paramListStyle.getLevelStyles())
      {
        LvlProperties localLvlProperties1 = new LvlProperties();
        // LIST_LEVEL is 1-based and becomes 0-based here; values of 0 or below map to level 0. A
        // missing or non-numeric level makes Integer.valueOf throw.
        int i = Integer.valueOf(localListLevelStyle.getProperty(StyleProperty.LIST_LEVEL));
        if (i < 0)
          i = 0;
        if (i > 0)
          i--;
        // Levels beyond levelIds are skipped entirely, so nothing is stored for them.
        if (i < ListProperties.levelIds.length)
        {
          switch (localListLevelStyle.getType())
          {
          case BULLET:
          {
            // Every bullet level is stored with format 23 in key 902, whatever bullet character is
            // given.
            localLvlProperties1.putProperty(902, IntProperty.create(23));
            String str6 = localListLevelStyle.getProperty(StyleProperty.BULLET_CHAR);
            if (str6 != null)
              localLvlProperties1.putProperty(907, new StringProperty(str6));
            if (localListLevelStyle.getTextProperties() != null)
            {
              String str2 = localListLevelStyle.getTextProperties().getProperty(StyleProperty.FONT_NAME);
              if (str2 != null)
              {
                SpanProperties localSpanProperties = new SpanProperties();
                // The bullet font container is stored only when the font name resolves to an id of
                // 0 or more.
                if (applyDefinedProperty(localSpanProperties, SpanProperties.fontId, str2, paramOdtDocumentWriter))
                  localLvlProperties1.putProperty(910, new ContainerProperty(localSpanProperties));
              }
            }
            break;
          }
          case NUMBER:
          {
            String str1 = localListLevelStyle.getProperty(StyleProperty.NUM_PREFIX);
            String str2 = localListLevelStyle.getProperty(StyleProperty.NUM_SUFFIX);
            // parseNumberFormat maps unknown and null formats to 0, the same as "1".
            localLvlProperties1.putProperty(902, parseNumberFormat(localListLevelStyle.getProperty(StyleProperty.NUM_FORMAT)));
            String str3 = str1 == null ? "" : str1;
            if (str2 == null)
              str2 = "";
            // Display-levels and start value both default to 1. A non-numeric value for either
            // makes Integer.valueOf throw.
            int k = 1;
            String str4 = localListLevelStyle.getProperty(StyleProperty.DISPLAY_LEVELS);
            if (str4 != null)
              k = Integer.valueOf(str4);
            int m = 1;
            String str5 = localListLevelStyle.getProperty(StyleProperty.START_VALUE);
            if (str5 != null)
              m = Integer.valueOf(str5);
            localLvlProperties1.putProperty(900, IntProperty.create(m));
            StringBuilder localStringBuilder = new StringBuilder();
            localStringBuilder.append(str3);
            // Only the last "display-levels" levels appear in the label text.
            int n = i + 1 - k + 1;
            // Example at the third level (i = 2) with display-levels 2, no prefix and suffix ".":
            // n runs from 2 to 3 and the text becomes "%2.%3.". The suffix follows every number,
            // not only the last. A display-levels value larger than the depth is clamped to start
            // at 1.
            if (n < 1)
              n = 1;
            for (; n <= i + 1; n++)
            {
              localStringBuilder.append("%");
              localStringBuilder.append(n);
              localStringBuilder.append(str2);
            }
            localLvlProperties1.putProperty(907, new StringProperty(localStringBuilder.toString()));
            break;
          }
          default:
            break;
          }
          ListPropertySet localListPropertySet = (ListPropertySet) localListLevelStyle.getLevelProperties();
          if (localListPropertySet != null)
          {
            ParagraphProperties localParagraphProperties = new ParagraphProperties();
            ListPropertySet.LabelAlignment localLabelAlignment = localListPropertySet.getLabelAlignment();
            if (localLabelAlignment != null)
            {
              String str7 = localLabelAlignment.getMarginLeft();
              if (str7 != null)
                localParagraphProperties.putProperty(200, IntProperty.create((int)parseLength(str7)));
              String str8 = localLabelAlignment.getTextIndent();
              if (str8 != null)
                localParagraphProperties.putProperty(202, IntProperty.create((int)parseLength(str8)));
              String str9 = localLabelAlignment.getLabelFollowedBy();
              // Only these three keywords set key 906; any other value leaves it unset.
              if ("listtab".equals(str9))
                localLvlProperties1.putProperty(906, IntProperty.create(0));
              else if ("nothing".equals(str9))
                localLvlProperties1.putProperty(906, IntProperty.create(2));
              else if ("space".equals(str9))
                localLvlProperties1.putProperty(906, IntProperty.create(1));
              String str10 = localLabelAlignment.getTabStopPosition();
              if (str10 != null)
              {
                float f = parseLength(str10);
                ArrayList<TabElement> localArrayList2 = new ArrayList<TabElement>();
                // The label's tab stop is stored as type 6, a type the paragraph tab code never
                // produces.
                localArrayList2.add(new TabElement(6, (int)f, 1));
                localParagraphProperties.putProperty(221, new TabsProperty(localArrayList2));
              }
            }
            String str11 = localListPropertySet.getProperty(StyleProperty.TEXT_ALIGN);
            if (str11 != null)
            {
              // Unknown alignment values keep 0, the same as start and left.
              int i1 = 0;
              if ("start".equals(str11))
                i1 = 0;
              else if ("end".equals(str11))
                i1 = 2;
              else if ("left".equals(str11))
                i1 = 0;
              else if ("right".equals(str11))
                i1 = 2;
              else if ("center".equals(str11))
                i1 = 1;
              else if ("justify".equals(str11))
                i1 = 3;
              localLvlProperties1.putProperty(908, IntProperty.create(i1));
            }
            localLvlProperties1.putProperty(909, new ContainerProperty(localParagraphProperties));
          }
          localListProperties1.putProperty(ListProperties.levelIds[i], new LvlDefinitionProperty(localLvlProperties1));
        }
      }
      // Key 801 is set to 2 on every list built here, before caching.
      localListProperties1.putProperty(801, IntProperty.create(2));
      listPropertiesCache.put(paramListStyle.getName(), localListProperties1);
    }
    return localListProperties1;
  }

  /**
   * A background colour gives white in key 1015 and the colour in 1014 with pattern 2, the same
   * layout used for cell shading.
   */
  public static void applyTableStyle(OdtPropertyReader paramOdtPropertyReader, TableProperties paramTableProperties, OdtDocumentWriter paramOdtDocumentWriter)
  {
    int i = 0;
    ColorProperty localColorProperty = parseColorProperty(paramOdtPropertyReader.getTableProperty(StyleProperty.BACKGROUND_COLOR));
    if (localColorProperty != null)
    {
      paramTableProperties.putProperty(1015, ColorProperty.white);
      paramTableProperties.putProperty(1014, localColorProperty);
      paramTableProperties.putProperty(1016, IntProperty.create(2));
    }
    String str1 = paramOdtPropertyReader.getTableProperty(StyleProperty.TABLE_WIDTH);
    if (str1 != null)
    {
      float f = parseLength(str1);
      paramTableProperties.putProperty(1000, new WidthProperty(2, (int)f));
    }
    String str2 = paramOdtPropertyReader.getTableProperty(StyleProperty.TABLE_ALIGN);
    if (str2 != null)
    {
      // Start, left and unknown values keep 0; end and right give 2.
      if (!"start".equals(str2))
      {
        if ("end".equals(str2))
        {
          i = 2;
        }
        else if (!"left".equals(str2))
        {
          if ("right".equals(str2))
            i = 2;
          else if ("center".equals(str2))
            i = 1;
          else if ("justify".equals(str2))
            i = 3;
        }
      }
      paramTableProperties.putProperty(1013, IntProperty.create(i));
    }
  }

  public static void applyTableRowStyle(OdtPropertyReader paramOdtPropertyReader, TableRowProperties paramTableRowProperties, OdtDocumentWriter paramOdtDocumentWriter)
  {
    String str1 = paramOdtPropertyReader.getTableRowProperty(StyleProperty.MIN_ROW_HEIGHT);
    String str2 = paramOdtPropertyReader.getTableRowProperty(StyleProperty.ROW_HEIGHT);
    // A minimum height takes precedence over a fixed height. Key 1103 records which one was used:
    // 1 for minimum, 2 for fixed.
    if (str1 != null)
    {
      paramTableRowProperties.putProperty(1102, IntProperty.create((int)parseLength(str1)));
      paramTableRowProperties.putProperty(1103, IntProperty.create(1));
    }
    else if (str2 != null)
    {
      paramTableRowProperties.putProperty(1102, IntProperty.create((int)parseLength(str2)));
      paramTableRowProperties.putProperty(1103, IntProperty.create(2));
    }
  }

  public static void applyCellStyle(OdtPropertyReader paramOdtPropertyReader, CellProperties paramCellProperties, OdtDocumentWriter paramOdtDocumentWriter)
  {
    WidthProperty localWidthProperty5 = null;
    ColorProperty localColorProperty = parseColorProperty(paramOdtPropertyReader.getTableCellProperty(StyleProperty.BACKGROUND_COLOR));
    if (localColorProperty != null)
    {
      paramCellProperties.putProperty(516, ColorProperty.white);
      paramCellProperties.putProperty(515, localColorProperty);
      paramCellProperties.putProperty(517, IntProperty.create(2));
    }
    String str1 = paramOdtPropertyReader.getTableCellProperty(StyleProperty.BORDER);
    BorderProperty localBorderProperty2;
    BorderProperty localBorderProperty3;
    BorderProperty localBorderProperty4;
    BorderProperty localBorderProperty5;
    // As for paragraphs, the shorthand border fills all four sides before the side-specific values
    // replace them.
    if (str1 != null)
    {
      BorderProperty localBorderProperty1 = parseBorder(str1);
      localBorderProperty5 = localBorderProperty1;
      localBorderProperty4 = localBorderProperty1;
      localBorderProperty3 = localBorderProperty1;
      localBorderProperty2 = localBorderProperty1;
    }
    else
    {
      localBorderProperty2 = null;
      localBorderProperty3 = null;
      localBorderProperty4 = null;
      localBorderProperty5 = null;
    }
    String str2 = paramOdtPropertyReader.getTableCellProperty(StyleProperty.DIAGONAL_BL_TR);
    if (str2 != null)
      paramCellProperties.putProperty(521, parseBorder(str2));
    String str3 = paramOdtPropertyReader.getTableCellProperty(StyleProperty.DIAGONAL_TL_BR);
    if (str3 != null)
      paramCellProperties.putProperty(520, parseBorder(str3));
    String str4 = paramOdtPropertyReader.getTableCellProperty(StyleProperty.BORDER_BOTTOM);
    if (str4 != null)
      localBorderProperty2 = parseBorder(str4);
    String str6 = paramOdtPropertyReader.getTableCellProperty(StyleProperty.BORDER_LEFT);
    if (str6 != null)
      localBorderProperty3 = parseBorder(str6);
    String str8 = paramOdtPropertyReader.getTableCellProperty(StyleProperty.BORDER_RIGHT);
    if (str8 != null)
      localBorderProperty4 = parseBorder(str8);
    String str10 = paramOdtPropertyReader.getTableCellProperty(StyleProperty.BORDER_TOP);
    if (str10 != null)
      localBorderProperty5 = parseBorder(str10);
    if (localBorderProperty2 != null)
      paramCellProperties.putProperty(509, localBorderProperty2);
    if (localBorderProperty5 != null)
      paramCellProperties.putProperty(508, localBorderProperty5);
    if (localBorderProperty3 != null)
      paramCellProperties.putProperty(510, localBorderProperty3);
    if (localBorderProperty4 != null)
      paramCellProperties.putProperty(511, localBorderProperty4);
    String str12 = paramOdtPropertyReader.getTableCellProperty(StyleProperty.PADDING);
    WidthProperty localWidthProperty4;
    WidthProperty localWidthProperty6;
    WidthProperty localWidthProperty7;
    // The shorthand padding is the fallback for each side.
    if (str12 != null)
    {
      localWidthProperty5 = new WidthProperty(2, (int)parseLength(str12));
      localWidthProperty4 = localWidthProperty5;
      localWidthProperty7 = localWidthProperty5;
      localWidthProperty6 = localWidthProperty5;
    }
    else
    {
      localWidthProperty4 = null;
      localWidthProperty7 = null;
      localWidthProperty6 = null;
    }
    String str13 = paramOdtPropertyReader.getTableCellProperty(StyleProperty.PADDING_BOTTOM);
    if (str13 != null)
      localWidthProperty5 = new WidthProperty(2, (int)parseLength(str13));
    String str14 = paramOdtPropertyReader.getTableCellProperty(StyleProperty.PADDING_LEFT);
    if (str14 != null)
      localWidthProperty6 = new WidthProperty(2, (int)parseLength(str14));
    String str15 = paramOdtPropertyReader.getTableCellProperty(StyleProperty.PADDING_RIGHT);
    if (str15 != null)
      localWidthProperty7 = new WidthProperty(2, (int)parseLength(str15));
    String str16 = paramOdtPropertyReader.getTableCellProperty(StyleProperty.PADDING_TOP);
    if (str16 != null)
      localWidthProperty4 = new WidthProperty(2, (int)parseLength(str16));
    if (localWidthProperty5 != null)
      paramCellProperties.putProperty(506, localWidthProperty5);
    if (localWidthProperty4 != null)
      paramCellProperties.putProperty(504, localWidthProperty4);
    if (localWidthProperty6 != null)
      paramCellProperties.putProperty(506, localWidthProperty6);
    if (localWidthProperty7 != null)
      paramCellProperties.putProperty(507, localWidthProperty7);
    String str17 = paramOdtPropertyReader.getTableCellProperty(StyleProperty.VERTICAL_ALIGN);
    if (str17 != null)
    {
      // "top" and unknown values give 0, "middle" 1 and "bottom" 3.
      paramCellProperties.putProperty(514,
          "top".equals(str17) ? IntProperty.create(0)
          : "middle".equals(str17) ? IntProperty.create(1)
          : "bottom".equals(str17) ? IntProperty.create(3) : IntProperty.create(0));
    }
  }

  public static Drawing createDrawing(int paramInt, OdtStyleContainer paramOdtStyleContainer, StyleStack paramStyleStack, OdtDocumentWriter paramOdtDocumentWriter)
  {
    Drawing localDrawing = new Drawing();
    DrawingProperties localDrawingProperties = new DrawingProperties();
    applyDrawingProperties(localDrawingProperties, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter);
    if (paramInt >= 0)
      localDrawingProperties.putProperty(DrawingProperties.IMAGE_ID, IntProperty.create(paramInt));
    localDrawing.setProperties(localDrawingProperties);
    return localDrawing;
  }

  public static VectorGraphic createFreeformGraphic(int paramInt, OdtStyleContainer paramOdtStyleContainer, StyleStack paramStyleStack, OdtDocumentWriter paramOdtDocumentWriter)
  {
    GraphicsProperties localGraphicsProperties = new GraphicsProperties();
    Shape localShape = new Shape(6);
    // An index of -1 keeps relativeHeight unset, while objectId is still set below when the index
    // is 0 or more.
    applyShapeStyle(-1, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter, localGraphicsProperties);
    applyCommonGraphicsProperties(localGraphicsProperties, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter);
    if (paramInt >= 0)
      localGraphicsProperties.putProperty(GraphicsProperties.zOrder, IntProperty.create(paramInt));
    localShape.setProperties(localGraphicsProperties);
    return new VectorGraphic(localShape, 1);
  }

  /**
   * An explicit width of -1, meaning none, makes the shape take the section text width: page width
   * minus left and right margins. For example, 12240 - 1440 - 1440 = 9360. Without a page width
   * the start is Integer.MAX_VALUE.
   */
  private static void applyShapeStyle(int paramInt, OdtStyleContainer paramOdtStyleContainer, StyleStack paramStyleStack, OdtDocumentWriter paramOdtDocumentWriter, GraphicsProperties paramGraphicsProperties)
  {
    ShapeStyleProperties localShapeStyleProperties = new ShapeStyleProperties();
    applyShapeStyleProperties(localShapeStyleProperties, paramOdtStyleContainer, paramStyleStack);
    if (-1 == localShapeStyleProperties.getIntProperty(ShapeStyleProperties.width, -1))
    {
      // Without an explicit width the shape spans the text area of the section.
      SectionProperties localSectionProperties = paramOdtDocumentWriter.getSectionProperties();
      int i = localSectionProperties.getIntProperty(303, Integer.MAX_VALUE);
      int j = localSectionProperties.getIntProperty(306, 0);
      int k = localSectionProperties.getIntProperty(307, 0);
      // The shape takes the text width of the section (twips, stored as EMU like other widths).
      if (i != Integer.MAX_VALUE)
        localShapeStyleProperties.putProperty(ShapeStyleProperties.width, IntProperty.create(UnitConverter.fromTwips(i - j - k)));
      paramGraphicsProperties.putProperty(GraphicsProperties.filled, BooleanProperty.TRUE);
      String str2 = paramOdtStyleContainer.getProperty(StyleProperty.MIN_HEIGHT);
      if (str2 != null)
        localShapeStyleProperties.putProperty(ShapeStyleProperties.height, IntProperty.create(UnitConverter.parseLength(str2)));
    }
    else if (-1 == localShapeStyleProperties.getIntProperty(ShapeStyleProperties.height, -1))
    {
      // With a width but no height, only the aspect lock and the minimum height are applied.
      paramGraphicsProperties.putProperty(GraphicsProperties.filled, BooleanProperty.TRUE);
      String str1 = paramOdtStyleContainer.getProperty(StyleProperty.MIN_HEIGHT);
      if (str1 != null)
        localShapeStyleProperties.putProperty(ShapeStyleProperties.height, IntProperty.create(UnitConverter.parseLength(str1)));
    }
    // The ShapeStyleProperties are stored under shadowProps. Later steps such as applyCustomPath
    // and applyGroupBounds read them back from there.
    paramGraphicsProperties.putProperty(GraphicsProperties.shadowProps, new ContainerProperty(localShapeStyleProperties));
    // A negative index leaves relativeHeight unset, which is what the freeform and group builders
    // rely on by passing -1.
    if (paramInt >= 0)
      paramGraphicsProperties.putProperty(GraphicsProperties.shapeId, IntProperty.create(paramInt));
  }

  public static VectorGraphic createConnectorGraphic(int paramInt, OdtStyleContainer paramOdtStyleContainer, StyleStack paramStyleStack, OdtDocumentWriter paramOdtDocumentWriter)
  {
    GraphicsProperties localGraphicsProperties = new GraphicsProperties();
    Shape localShape = new Shape(6);
    applyShapeStyle(paramInt, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter, localGraphicsProperties);
    // Passing false skips the default fill and stroke colours.
    applyShapeProperties(localGraphicsProperties, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter, false);
    localShape.setProperties(localGraphicsProperties);
    return new VectorGraphic(localShape, 1);
  }

  public static VectorGraphic createPolylineGraphic(int paramInt, OdtStyleContainer paramOdtStyleContainer, StyleStack paramStyleStack, OdtDocumentWriter paramOdtDocumentWriter)
  {
    GraphicsProperties localGraphicsProperties = new GraphicsProperties();
    Shape localShape = new Shape(6);
    applyShapeStyle(paramInt, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter, localGraphicsProperties);
    applyCommonGraphicsProperties(localGraphicsProperties, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter);
    localShape.setProperties(localGraphicsProperties);
    return new VectorGraphic(localShape, 1);
  }

  public static VectorGraphic createRectGraphic(int paramInt, OdtStyleContainer paramOdtStyleContainer, StyleStack paramStyleStack, OdtDocumentWriter paramOdtDocumentWriter)
  {
    GraphicsProperties localGraphicsProperties = new GraphicsProperties();
    Shape localShape = new Shape(4);
    applyShapeStyle(paramInt, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter, localGraphicsProperties);
    applyCommonGraphicsProperties(localGraphicsProperties, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter);
    String str1 = paramOdtStyleContainer.getProperty(StyleProperty.X1);
    String str2 = paramOdtStyleContainer.getProperty(StyleProperty.Y1);
    String str3 = paramOdtStyleContainer.getProperty(StyleProperty.X2);
    String str4 = paramOdtStyleContainer.getProperty(StyleProperty.Y2);
    // All four endpoints are needed; with any missing, the shape keeps only the common properties.
    if ((str1 != null) && (str2 != null) && (str3 != null) && (str4 != null))
    {
      int i = UnitConverter.parseLength(str1);
      int j = UnitConverter.parseLength(str3);
      int k = UnitConverter.parseLength(str2);
      int m = UnitConverter.parseLength(str4);
      // Inside an element list, endpoints are converted to shape units before being stored.
      if (paramStyleStack.hasElementList())
      {
        i = UnitConverter.toShapeUnits(i);
        j = UnitConverter.toShapeUnits(j);
        k = UnitConverter.toShapeUnits(k);
        m = UnitConverter.toShapeUnits(m);
      }
      // The start point goes in offsetX and offsetY, and the end point in the shadow offset keys;
      // applyGroupBounds reads them from there.
      localGraphicsProperties.putProperty(GraphicsProperties.offsetX, IntProperty.create(i));
      localGraphicsProperties.putProperty(GraphicsProperties.offsetY, IntProperty.create(k));
      localGraphicsProperties.putProperty(GraphicsProperties.widthEmu, IntProperty.create(j));
      localGraphicsProperties.putProperty(GraphicsProperties.heightEmu, IntProperty.create(m));
      localGraphicsProperties.putProperty(GraphicsProperties.fillEnabled, BooleanProperty.FALSE);
      // The view box spans from the origin to the larger of each coordinate pair and is read back
      // at once by applyViewBox.
      paramOdtStyleContainer.setProperty(StyleProperty.VIEW_BOX, "0 0 " + Math.max(i, j) + " " + Math.max(k, m));
      applyViewBox(paramOdtStyleContainer, localGraphicsProperties);
    }
    localShape.setProperties(localGraphicsProperties);
    return new VectorGraphic(localShape, 1);
  }

  public static VectorGraphic createArcGraphic(int paramInt, OdtStyleContainer paramOdtStyleContainer, StyleStack paramStyleStack, OdtDocumentWriter paramOdtDocumentWriter)
  {
    GraphicsProperties localGraphicsProperties = new GraphicsProperties();
    applyShapeStyle(paramInt, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter, localGraphicsProperties);
    applyCommonGraphicsProperties(localGraphicsProperties, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter);
    String str = paramOdtStyleContainer.getProperty(StyleProperty.KIND);
    Shape localShape;
    // Arc, cut and section use shape type 0; any other kind uses type 3. The arc alone is forced
    // unfilled.
    if ("arc".equals(str))
    {
      localShape = new Shape(0);
      applyArcPath(paramOdtStyleContainer, localGraphicsProperties, str, paramStyleStack);
      localGraphicsProperties.putProperty(GraphicsProperties.fillEnabled, BooleanProperty.FALSE);
    }
    else if ("cut".equals(str))
    {
      localShape = new Shape(0);
      applyArcPath(paramOdtStyleContainer, localGraphicsProperties, str, paramStyleStack);
    }
    else if ("section".equals(str))
    {
      localShape = new Shape(0);
      applyArcPath(paramOdtStyleContainer, localGraphicsProperties, str, paramStyleStack);
    }
    else
    {
      localShape = new Shape(3);
      applyArcPath(paramOdtStyleContainer, localGraphicsProperties, str, paramStyleStack);
    }
    localShape.setProperties(localGraphicsProperties);
    return new VectorGraphic(localShape, 1);
  }

  public static VectorGraphic createFilledPathGraphic(int paramInt, OdtStyleContainer paramOdtStyleContainer, StyleStack paramStyleStack, OdtDocumentWriter paramOdtDocumentWriter)
  {
    GraphicsProperties localGraphicsProperties = new GraphicsProperties();
    Shape localShape = new Shape(0);
    applyShapeStyle(paramInt, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter, localGraphicsProperties);
    applyPolyPath(paramOdtStyleContainer, localGraphicsProperties, true);
    applyCommonGraphicsProperties(localGraphicsProperties, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter);
    localShape.setProperties(localGraphicsProperties);
    return new VectorGraphic(localShape, 1);
  }

  public static VectorGraphic createPolyPathGraphic(int paramInt, OdtStyleContainer paramOdtStyleContainer, StyleStack paramStyleStack, OdtDocumentWriter paramOdtDocumentWriter)
  {
    GraphicsProperties localGraphicsProperties = new GraphicsProperties();
    Shape localShape = new Shape(0);
    applyShapeStyle(paramInt, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter, localGraphicsProperties);
    applyFillPath(paramOdtStyleContainer, localGraphicsProperties);
    applyCommonGraphicsProperties(localGraphicsProperties, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter);
    localShape.setProperties(localGraphicsProperties);
    return new VectorGraphic(localShape, 1);
  }

  public static VectorGraphic createGroupGraphic(OdtStyleContainer paramOdtStyleContainer, StyleStack paramStyleStack, OdtDocumentWriter paramOdtDocumentWriter, ArrayList<Element> paramArrayList)
  {
    GraphicsProperties localGraphicsProperties = new GraphicsProperties();
    Group localGroup = new Group();
    applyShapeStyle(-1, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter, localGraphicsProperties);
    applyCommonGraphicsProperties(localGraphicsProperties, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter);
    // The stroke and fill flags are removed so the group itself is neither stroked nor filled;
    // only its children are drawn.
    localGraphicsProperties.removeProperty(GraphicsProperties.strokeEnabled);
    localGraphicsProperties.removeProperty(GraphicsProperties.fillEnabled);
    localGroup.setProperties(localGraphicsProperties);
    if (paramArrayList != null)
    {
      for (Element localElement : paramArrayList)
        localGroup.addElement(localElement);
    }
    // These are placeholders; applyGroupBounds replaces them when the group has no explicit width.
    localGraphicsProperties.putProperty(GraphicsProperties.origin, new PointProperty(0, 0));
    localGraphicsProperties.putProperty(GraphicsProperties.extent, new SizeProperty(1000, 1000));
    ContainerProperty localContainerProperty = (ContainerProperty)localGraphicsProperties.getPropertyIfSet(GraphicsProperties.shadowProps);
    // Bounds come from the children only when no explicit width was given.
    if ((localContainerProperty != null) && (((ShapeStyleProperties)localContainerProperty.getProperties()).getIntProperty(ShapeStyleProperties.width, -1) == -1))
      applyGroupBounds(localGroup, paramStyleStack);
    return new VectorGraphic(localGroup, 1);
  }

  public static VectorGraphic createOpenPathGraphic(int paramInt, OdtStyleContainer paramOdtStyleContainer, StyleStack paramStyleStack, OdtDocumentWriter paramOdtDocumentWriter)
  {
    GraphicsProperties localGraphicsProperties = new GraphicsProperties();
    Shape localShape = new Shape(0);
    applyShapeStyle(paramInt, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter, localGraphicsProperties);
    applyPolyPath(paramOdtStyleContainer, localGraphicsProperties, false);
    applyCommonGraphicsProperties(localGraphicsProperties, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter);
    // This overrides the fill flag set by the common properties, so open paths are never filled.
    localGraphicsProperties.putProperty(GraphicsProperties.fillEnabled, BooleanProperty.FALSE);
    localShape.setProperties(localGraphicsProperties);
    return new VectorGraphic(localShape, 1);
  }

  public static VectorGraphic createCustomShapeGraphic(int paramInt, OdtStyleContainer paramOdtStyleContainer, StyleStack paramStyleStack, OdtDocumentWriter paramOdtDocumentWriter)
  {
    GraphicsProperties localGraphicsProperties = new GraphicsProperties();
    Shape localShape = new Shape(0);
    applyShapeStyle(paramInt, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter, localGraphicsProperties);
    boolean bool = applyCustomPath(paramOdtStyleContainer, localGraphicsProperties, paramStyleStack);
    applyCommonGraphicsProperties(localGraphicsProperties, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter);
    // This runs after the common properties so that whether the path was closed decides the fill.
    localGraphicsProperties.putProperty(GraphicsProperties.fillEnabled, BooleanProperty.valueOf(bool));
    // Removing fillProps leaves only the filled flag for custom shapes.
    localGraphicsProperties.removeProperty(GraphicsProperties.textPath);
    localShape.setProperties(localGraphicsProperties);
    return new VectorGraphic(localShape, 1);
  }

  private static void applyPolyPath(OdtStyleContainer paramOdtStyleContainer, GraphicsProperties paramGraphicsProperties, boolean paramBoolean)
  {
    String str1 = paramOdtStyleContainer.getProperty(StyleProperty.POINTS);
    if (str1 != null)
    {
      String[] arrayOfString1 = str1.split(" ");
      ArrayList<PathCommand> localArrayList = new ArrayList<PathCommand>();
      ArrayList<ReferenceValue> localArrayList2 = new ArrayList<ReferenceValue>();
      // An empty POINTS string still splits into one empty element, which fails the pair check and
      // returns early.
      if (arrayOfString1.length > 0)
      {
        String[] arrayOfString3 = arrayOfString1[0].split(",");
        // A first point without exactly one comma ends the method with nothing stored, and the
        // view box is skipped too. The same happens for any later point.
        if (arrayOfString3.length != 2)
          return;
        // Coordinates must be integers; "1.5,2" makes Integer.parseInt throw.
        localArrayList2.add(new ReferenceValue(Integer.parseInt(arrayOfString3[0])));
        localArrayList2.add(new ReferenceValue(Integer.parseInt(arrayOfString3[1])));
        localArrayList.add(new PathCommand((byte)0, localArrayList2));
      }
      for (int k = 1; k < arrayOfString1.length; k++)
      {
        String[] arrayOfString2 = arrayOfString1[k].split(",");
        ArrayList<ReferenceValue> localArrayList3 = new ArrayList<ReferenceValue>();
        if (arrayOfString2.length != 2)
          return;
        localArrayList3.add(new ReferenceValue(Integer.parseInt(arrayOfString2[0])));
        localArrayList3.add(new ReferenceValue(Integer.parseInt(arrayOfString2[1])));
        localArrayList.add(new PathCommand((byte)1, localArrayList3));
      }
      // "0,0 100,0 100,100" becomes a move, two lines, a close when closed is requested, and end
      // command 4.
      if (paramBoolean)
        localArrayList.add(new PathCommand((byte)3, null));
      localArrayList.add(new PathCommand((byte)4, null));
      paramGraphicsProperties.putProperty(GraphicsProperties.pathList, new ArrayProperty<>(localArrayList));
    }
    // This is reached only when every point parsed or when POINTS is absent.
    applyViewBox(paramOdtStyleContainer, paramGraphicsProperties);
  }

  private static void applyViewBox(OdtStyleContainer paramOdtStyleContainer, GraphicsProperties paramGraphicsProperties)
  {
    String str1 = paramOdtStyleContainer.getProperty(StyleProperty.VIEW_BOX);
    if (str1 != null)
    {
      String[] arrayOfString = str1.split(" ");
      // A box without exactly four parts sets no position or size, but text areas are still read
      // below.
      if (arrayOfString.length == 4)
      {
        int i1;
        int i2;
        int m;
        int n;
        try
        {
          i1 = Integer.parseInt(arrayOfString[0]);
          i2 = Integer.parseInt(arrayOfString[1]);
          m = Integer.parseInt(arrayOfString[2]);
          n = Integer.parseInt(arrayOfString[3]);
        }
        catch (Exception localException)
        {
          if (DebugFlags.DEBUG)
            localException.printStackTrace();
          // A part that is not an integer ends the method here, so text areas are skipped as well.
          return;
        }
        // The third and fourth numbers are taken as the far corner, not as a width and height.
        // "100 100 500 500" gives position (100,100) and size 400 by 400.
        paramGraphicsProperties.putProperty(GraphicsProperties.origin, new PointProperty(i1, i2));
        paramGraphicsProperties.putProperty(GraphicsProperties.extent, new SizeProperty(m - i1, n - i2));
      }
      String str2 = paramOdtStyleContainer.getProperty(StyleProperty.TEXT_AREAS);
      if (str2 != null)
      {
        ArrayList<Token> localArrayList1 = Token.tokenize(str2);
        // Text areas hold one rectangle (4 tokens) or two (8 tokens). Any other count stores
        // nothing.
        if ((localArrayList1.size() == 4) || (localArrayList1.size() == 8))
        {
          ArrayList<ReferenceValue> localArrayList2 = new ArrayList<ReferenceValue>();
          FormulaBuilder localFormulaBuilder = paramOdtStyleContainer.getStyleHandler();
          for (Token localToken : localArrayList1)
          {
            if (localToken instanceof NumberLiteral)
            {
              localArrayList2.add(new ReferenceValue(((NumberLiteral)localToken).getIntValue()));
              continue;
            }
            if ((localToken instanceof ArgumentReference) && (localFormulaBuilder != null))
            {
              // Argument and named references become indices into the FormulaBuilder with the
              // reference flag set. References that cannot be resolved are dropped.
              int i = localFormulaBuilder.addConstantValue(((ArgumentReference)localToken).getValue());
              if (i >= 0)
                localArrayList2.add(new ReferenceValue(i, true));
              continue;
            }
            if ((localToken instanceof NamedReference) && (localFormulaBuilder != null))
            {
              int j = localFormulaBuilder.indexOfName(((NamedReference)localToken).getValue());
              if (j >= 0)
                localArrayList2.add(new ReferenceValue(j, true));
            }
          }
          // The count is checked again after resolving, since dropped references can leave an
          // incomplete rectangle. Nothing is stored in that case.
          if ((localArrayList2.size() == 4) || (localArrayList2.size() == 8))
          {
            PathProperties localPathProperties = new PathProperties();
            ArrayList<RectElement> localArrayList3 = new ArrayList<RectElement>();
            localArrayList3.add(new RectElement(localArrayList2.get(0), localArrayList2.get(1), localArrayList2.get(2), localArrayList2.get(3)));
            if (localArrayList2.size() == 8)
              localArrayList3.add(new RectElement(localArrayList2.get(4), localArrayList2.get(5), localArrayList2.get(6), localArrayList2.get(7)));
            localPathProperties.putProperty(2110, new ArrayProperty<>(localArrayList3));
            paramGraphicsProperties.putProperty(GraphicsProperties.path3d, new ContainerProperty(localPathProperties));
          }
        }
      }
    }
  }

  private static void applyFillPath(OdtStyleContainer paramOdtStyleContainer, GraphicsProperties paramGraphicsProperties)
  {
    // Modifiers, formulas and handles must reach the builder before the path is parsed, because
    // parsePathData resolves "?name" parameters through it.
    FormulaBuilder localFormulaBuilder = paramOdtStyleContainer.getStyleHandler();
    if (localFormulaBuilder != null)
    {
      String str2 = paramOdtStyleContainer.getProperty(StyleProperty.MODIFIERS);
      if (str2 != null)
        localFormulaBuilder.addAdjustments(str2);
      String str3 = paramOdtStyleContainer.getProperty(StyleProperty.FORMULAS);
      if (str3 != null)
        localFormulaBuilder.addFormula(StyleProperty.FORMULAS.getLocalName(), str3);
      String str4 = paramOdtStyleContainer.getProperty(StyleProperty.HANDLES);
      if (str4 != null)
        localFormulaBuilder.addFormula(StyleProperty.HANDLES.getLocalName(), str4);
      paramGraphicsProperties.putProperty(GraphicsProperties.formulas, localFormulaBuilder.toArrayProperty());
      paramGraphicsProperties.putProperty(GraphicsProperties.adjustments, localFormulaBuilder.toAdjustmentProperty());
    }
    String str1 = paramOdtStyleContainer.getProperty(StyleProperty.ENHANCED_PATH);
    if (str1 != null)
    {
      ArrayList<PathCommand> localArrayList = parsePathData(str1, paramOdtStyleContainer);
      paramGraphicsProperties.putProperty(GraphicsProperties.pathList, new ArrayProperty<>(localArrayList));
    }
    applyViewBox(paramOdtStyleContainer, paramGraphicsProperties);
  }

  // Converts relative SVG path data into absolute path commands; returns true if the path was closed.
  private static boolean applyCustomPath(OdtStyleContainer paramOdtStyleContainer, GraphicsProperties paramGraphicsProperties, StyleStack paramStyleStack)
  {
    String str1 = paramOdtStyleContainer.getProperty(StyleProperty.PATH_DATA);
    boolean bool = false;
    if (str1 != null)
    {
      ArrayList<PathCommand> localArrayList1 = new ArrayList<PathCommand>();
      ArrayList<Token> localArrayList2 = PathTokenizer.tokenize(str1);
      PathCommand2 localPathCommand2 = null;
      ArrayList<NumberLiteral> localArrayList4 = null;
      int x = 0;
      int y = 0;
      // The start of the current sub-path, where a close returns the current point.
      int startX = 0;
      int startY = 0;
      int controlX = 0;
      int controlY = 0;
      int maxX = 0;
      int maxY = 0;
      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      int active = 0;
      int paramCount = 0;
      for (Token localToken : localArrayList2)
      {
        if (localToken instanceof PathCommand2)
        {
          localPathCommand2 = (PathCommand2)localToken;
          switch (localPathCommand2.getCommand())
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
            // Closing the path makes the method return true, so the caller marks the shape as
            // filled.
            localArrayList1.add(new PathCommand((byte)3, null));
            bool = true;
            x = startX;
            y = startY;
            localPathCommand2 = null;
            paramCount = 0;
            active = 1;
            break;
          default:
            // Letters outside the c, h, v, l, m, s and z cases, including every upper-case
            // absolute command, switch collection off. Their numbers are ignored until the next
            // handled letter.
            paramCount = 0;
            active = 0;
            break;
          }
          if (paramCount > 0)
            localArrayList4 = new ArrayList<NumberLiteral>();
        }
        else if ((active != 0) && (localArrayList4 != null) && (localToken instanceof NumberLiteral))
        {
          localArrayList4.add((NumberLiteral)localToken);
          // Numbers build up until a full parameter set is present; then one command is emitted
          // and the buffer is cleared. Numbers that repeat after one letter therefore repeat the
          // command: "l 10 0 0 10" gives two line commands.
          if (localArrayList4.size() % paramCount == 0)
          {
            ArrayList<ReferenceValue> localArrayList5 = new ArrayList<ReferenceValue>();
            int i13;
            switch (localPathCommand2.getCommand())
            {
            case 'c':
              for (int i9 = 0; i9 < 6; i9++)
              {
                // Even indices are x and odd indices are y. All three points of a "c" segment are
                // offsets from the segment's start point, not from the previous control point.
                int i10 = i9 % 2 == 0 ? x : y;
                int i12 = localArrayList4.get(i9).getIntValue() + i10;
                localArrayList5.add(new ReferenceValue(i12));
              }
              // The second control point is kept so that a following "s" segment can use it as its
              // first control point.
              controlX = x + localArrayList4.get(2).getIntValue();
              controlY = y + localArrayList4.get(3).getIntValue();
              x += localArrayList4.get(4).getIntValue();
              y += localArrayList4.get(5).getIntValue();
              i13 = 2;
              break;
            case 'h':
              i13 = 1;
              x += localArrayList4.get(0).getIntValue();
              localArrayList5.add(new ReferenceValue(x));
              localArrayList5.add(new ReferenceValue(y));
              break;
            case 'l':
              x += localArrayList4.get(0).getIntValue();
              y += localArrayList4.get(1).getIntValue();
              localArrayList5.add(new ReferenceValue(x));
              localArrayList5.add(new ReferenceValue(y));
              i13 = 1;
              break;
            case 'm':
              x += localArrayList4.get(0).getIntValue();
              y += localArrayList4.get(1).getIntValue();
              startX = x;
              startY = y;
              localArrayList5.add(new ReferenceValue(x));
              localArrayList5.add(new ReferenceValue(y));
              i13 = 0;
              break;
            case 's':
              // The first control point of an "s" segment is the stored second control point of
              // the previous "c" or "s", used as stored. Before any curve it is (0,0).
              localArrayList5.add(new ReferenceValue(controlX));
              localArrayList5.add(new ReferenceValue(controlY));
              for (int i9 = 0; i9 < 4; i9++)
              {
                int i10 = i9 % 2 == 0 ? x : y;
                int i12 = localArrayList4.get(i9).getIntValue() + i10;
                localArrayList5.add(new ReferenceValue(i12));
              }
              controlX = x + localArrayList4.get(0).getIntValue();
              controlY = y + localArrayList4.get(1).getIntValue();
              x += localArrayList4.get(2).getIntValue();
              y += localArrayList4.get(3).getIntValue();
              i13 = 2;
              break;
            case 'v':
              y += localArrayList4.get(0).getIntValue();
              localArrayList5.add(new ReferenceValue(x));
              localArrayList5.add(new ReferenceValue(y));
              i13 = 1;
              break;
            default:
              i13 = 0;
              break;
            }
            // Bounds follow end points only; control points are not included. The maximum starts
            // at 0 and the minimum at Integer.MAX_VALUE. With "m 10 20 l 5 -5" the points are
            // (10,20) and (15,15), giving position (10,15) and size 5 by 5. A path whose x values
            // are all negative still gets a maximum x of 0.
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            if (localArrayList5.size() > 0)
              localArrayList1.add(new PathCommand((byte)i13, localArrayList5));
            localArrayList4.clear();
          }
        }
      }
      // Only a path that produced at least one command gets the end marker, position and size. An
      // unreadable path leaves those properties as they were.
      if (!localArrayList1.isEmpty())
      {
        localArrayList1.add(new PathCommand((byte)4, null));
        paramGraphicsProperties.putProperty(GraphicsProperties.pathList, new ArrayProperty<>(localArrayList1));
        paramGraphicsProperties.putProperty(GraphicsProperties.origin, new PointProperty(minX, minY));
        paramGraphicsProperties.putProperty(GraphicsProperties.extent, new SizeProperty(maxX - minX, maxY - minY));
        String str2 = paramOdtStyleContainer.getProperty(StyleProperty.X1);
        String str3 = paramOdtStyleContainer.getProperty(StyleProperty.Y1);
        String str4 = paramOdtStyleContainer.getProperty(StyleProperty.X2);
        String str5 = paramOdtStyleContainer.getProperty(StyleProperty.Y2);
        // Explicit endpoints replace the size taken from the path. Width and height are the
        // absolute differences; the position is the smaller of each pair.
        if ((str2 != null) && (str3 != null) && (str4 != null) && (str5 != null))
        {
          int i16 = UnitConverter.parseLength(str2);
          int i17 = UnitConverter.parseLength(str4);
          int i18 = UnitConverter.parseLength(str3);
          int i19 = UnitConverter.parseLength(str5);
          // This cast needs shadowProps to be present. applyShapeStyle writes it, so it has to run
          // before this method, as createCustomShapeGraphic does.
          ShapeStyleProperties localShapeStyleProperties = (ShapeStyleProperties)((ContainerProperty)paramGraphicsProperties.getPropertyIfSet(GraphicsProperties.shadowProps)).getProperties();
          int i20 = Math.abs(i16 - i17);
          int i21 = Math.abs(i18 - i19);
          int i22 = Math.min(i16, i17);
          int i23 = Math.min(i18, i19);
          // The aspect lock set by applyShapeStyle is removed because the width and height are now
          // both explicit.
          paramGraphicsProperties.removeProperty(GraphicsProperties.filled);
          // Inside an element list the values go to the absolute keys in shape units. Otherwise
          // they go to the plain position keys unconverted.
          if (paramStyleStack.hasElementList())
          {
            localShapeStyleProperties.putProperty(ShapeStyleProperties.width, IntProperty.create(UnitConverter.toShapeUnits(i20)));
            localShapeStyleProperties.putProperty(ShapeStyleProperties.height, IntProperty.create(UnitConverter.toShapeUnits(i21)));
            localShapeStyleProperties.putProperty(ShapeStyleProperties.absoluteLeft, IntProperty.create(UnitConverter.toShapeUnits(i22)));
            localShapeStyleProperties.putProperty(ShapeStyleProperties.absoluteTop, IntProperty.create(UnitConverter.toShapeUnits(i23)));
          }
          else
          {
            localShapeStyleProperties.putProperty(ShapeStyleProperties.width, IntProperty.create(i20));
            localShapeStyleProperties.putProperty(ShapeStyleProperties.height, IntProperty.create(i21));
            localShapeStyleProperties.putProperty(ShapeStyleProperties.positionY, IntProperty.create(i23));
            localShapeStyleProperties.putProperty(ShapeStyleProperties.positionX, IntProperty.create(i22));
          }
        }
      }
    }
    applyViewBox(paramOdtStyleContainer, paramGraphicsProperties);
    return bool;
  }

  private static void applyArcPath(OdtStyleContainer paramOdtStyleContainer, GraphicsProperties paramGraphicsProperties, String paramString, StyleStack paramStyleStack)
  {
    String str1 = paramOdtStyleContainer.getProperty(StyleProperty.WIDTH);
    String str2 = paramOdtStyleContainer.getProperty(StyleProperty.HEIGHT);
    // Lengths become twips and are then scaled by 1000 and truncated: "2cm" is 1133.858 twips,
    // which gives 1133858.
    int i = (int)(parseLength(str1) * 1000.0F);
    int j = (int)(parseLength(str2) * 1000.0F);
    // With a null kind, only the view box is applied, and no path is built.
    if (paramString != null)
    {
      String str3 = paramOdtStyleContainer.getProperty(StyleProperty.START_ANGLE);
      String str4 = paramOdtStyleContainer.getProperty(StyleProperty.END_ANGLE);
      double d1 = Double.parseDouble(str3);
      double d2 = Double.parseDouble(str4) - d1;
      // The sweep is end minus start, wrapped once into the positive range. Start 300 and end 60
      // give -240, then 120.
      double d3 = d2 < 0.0D ? d2 + 360.0D : d2;
      ArrayList<PathCommand> localArrayList1 = new ArrayList<PathCommand>();
      // The view box is written into the container before applyViewBox reads it back at the end of
      // this method.
      paramOdtStyleContainer.setProperty(StyleProperty.VIEW_BOX, "0 0 " + i + " " + j);
      ArrayList<ReferenceValue> localArrayList2 = new ArrayList<ReferenceValue>();
      localArrayList2.add(new ReferenceValue(i / 2));
      localArrayList2.add(new ReferenceValue(j / 2));
      localArrayList2.add(new ReferenceValue(i / 2));
      localArrayList2.add(new ReferenceValue(j / 2));
      // Angles are stored in 16.16 fixed point: 90 degrees becomes 5898240. A missing start or end
      // angle makes Double.parseDouble throw.
      localArrayList2.add(new ReferenceValue((int)(d1 * 65536.0D)));
      localArrayList2.add(new ReferenceValue((int)(d3 * 65536.0D)));
      localArrayList1.add(new PathCommand((byte)10, localArrayList2));
      // A "section" adds a line back to the centre before closing.
      if (paramString.equals("section"))
      {
        ArrayList<ReferenceValue> localArrayList3 = new ArrayList<ReferenceValue>();
        localArrayList3.add(new ReferenceValue(i / 2));
        localArrayList3.add(new ReferenceValue(j / 2));
        localArrayList1.add(new PathCommand((byte)1, localArrayList3));
      }
      // Every kind except "arc" closes the path; command 4 always ends it.
      if (!paramString.equals("arc"))
        localArrayList1.add(new PathCommand((byte)3, null));
      localArrayList1.add(new PathCommand((byte)4, null));
      paramGraphicsProperties.putProperty(GraphicsProperties.pathList, new ArrayProperty<>(localArrayList1));
      paramGraphicsProperties.putProperty(GraphicsProperties.origin, new PointProperty(0, 0));
      // Inside an element list the size is converted to shape units; the view box keeps the
      // unconverted numbers.
      paramGraphicsProperties.putProperty(GraphicsProperties.extent,
          paramStyleStack.hasElementList()
          ? new SizeProperty(UnitConverter.toShapeUnits(i), UnitConverter.toShapeUnits(j))
          : new SizeProperty(i, j));
    }
    applyViewBox(paramOdtStyleContainer, paramGraphicsProperties);
  }

  public static void applyCommonGraphicsProperties(GraphicsProperties paramGraphicsProperties, OdtStyleContainer paramOdtStyleContainer, StyleStack paramStyleStack, OdtDocumentWriter paramOdtDocumentWriter)
  {
    applyShapeProperties(paramGraphicsProperties, paramOdtStyleContainer, paramStyleStack, paramOdtDocumentWriter, true);
  }

  /**
   * When the flag is false, as for connectors, no fill or stroke defaults are applied. A connector
   * with no fill and no stroke in its styles comes out unfilled and unstroked.
   */
  public static void applyShapeProperties(GraphicsProperties paramGraphicsProperties, OdtStyleContainer paramOdtStyleContainer, StyleStack paramStyleStack, OdtDocumentWriter paramOdtDocumentWriter, boolean paramBoolean)
  {
    // Anchoring "as-char" forces wrap type 0, and the wrap setting is ignored.
    if ("as-char".equals(paramOdtStyleContainer.getProperty(StyleProperty.ANCHOR_TYPE)))
    {
      paramGraphicsProperties.putProperty(GraphicsProperties.lineJoin, IntProperty.create(0));
    }
    else
    {
      String str0 = paramStyleStack.getProperty(StyleProperty.WRAP);
      WrapType localWrapType = wrapTypeMap.get(str0);
      // An unknown or missing wrap value gives wrap type 1 with no side.
      if (localWrapType == null)
      {
        paramGraphicsProperties.putProperty(GraphicsProperties.lineJoin, IntProperty.create(1));
      }
      else
      {
        paramGraphicsProperties.putProperty(GraphicsProperties.lineJoin, IntProperty.create(localWrapType.getType()));
        paramGraphicsProperties.putProperty(GraphicsProperties.rotation, IntProperty.create(localWrapType.getSide()));
      }
    }
    String str1 = paramStyleStack.getProperty(StyleProperty.VERTICAL_REL);
    Integer localInteger = horizontalRelativeMap.get(str1);
    if (localInteger != null)
      paramGraphicsProperties.putProperty(GraphicsProperties.wrapDistance, IntProperty.create(localInteger));
    String str4 = paramStyleStack.getProperty(StyleProperty.HORIZONTAL_REL);
    Integer localInteger1 = relativeMap.get(str4);
    if (localInteger1 != null)
      paramGraphicsProperties.putProperty(GraphicsProperties.wrapMode, IntProperty.create(localInteger1));
    FillProperties localFillProperties = new FillProperties();
    String str7 = paramStyleStack.getProperty(StyleProperty.FILL_COLOR);
    String str8 = paramStyleStack.getProperty(StyleProperty.FILL);
    // Defaults for ordinary shapes: a solid "#cfe7f5" fill.
    if ((str7 == null) && (paramBoolean))
      str7 = "#cfe7f5";
    if ((str8 == null) && (paramBoolean))
      str8 = "solid";
    VMLColorProperty localVMLColorProperty1 = parseVmlColor(str7);
    if (localVMLColorProperty1 != null)
    {
      localFillProperties.putProperty(2203, localVMLColorProperty1);
      localFillProperties.putProperty(2204, VMLColorProperty.WHITE);
    }
    boolean bool1 = false;
    boolean bool2;
    if ("solid".equals(str8))
    {
      localFillProperties.putProperty(2217, IntProperty.create(7));
      bool2 = true;
    }
    else if ("gradient".equals(str8))
    {
      localFillProperties.putProperty(2217, IntProperty.create(2));
      bool2 = true;
    }
    else if ("hatch".equals(str8))
    {
      localFillProperties.putProperty(2217, IntProperty.create(6));
      bool2 = true;
    }
    else if ("bitmap".equals(str8))
    {
      // A "stretch" repeat gives fill type 1; any other repeat gives 8.
      localFillProperties.putProperty(2217, IntProperty.create("stretch".equals(paramStyleStack.getProperty(StyleProperty.REPEAT)) ? 1 : 8));
      String str2 = paramStyleStack.getProperty(StyleProperty.FILL_IMAGE_NAME);
      FillImage localFillImage;
      int i;
      // The image is used only if the fill image name resolves and its URL has an id of 0 or more.
      // Otherwise the fill type is kept, but no image id is set.
      if ((str2 != null) && ((localFillImage = paramOdtDocumentWriter.getStateManager().getFillImage(str2)) != null) && ((i = paramOdtDocumentWriter.getBookmarkId(localFillImage.getUrl())) >= 0))
      {
        localFillProperties.putProperty(2219, IntProperty.create(i));
        bool1 = true;
        localFillProperties.putProperty(2209, IntProperty.zero);
        localFillProperties.putProperty(2210, IntProperty.zero);
        localFillProperties.putProperty(2218, BooleanProperty.TRUE);
      }
      else
      {
        bool1 = false;
      }
      bool2 = true;
    }
    else
    {
      bool2 = false;
    }
    // This runs after the fill-type branch, so a background colour overrides both the fill colour
    // and the fill type, and forces a fill.
    VMLColorProperty localVMLColorProperty4 = parseVmlColor(paramStyleStack.getProperty(StyleProperty.BACKGROUND_COLOR));
    if (localVMLColorProperty4 != null)
    {
      localFillProperties.putProperty(2217, IntProperty.create(7));
      localFillProperties.putProperty(2203, localVMLColorProperty4);
      bool2 = true;
    }
    String str18 = paramStyleStack.getProperty(StyleProperty.OPACITY);
    boolean bool3;
    if ((str18 != null) && (str18.endsWith("%")))
    {
      // The stored value is one minus the percentage: "30%" stores 0.7. Values without "%" are
      // ignored.
      localFillProperties.putProperty(2213, DoubleProperty.fromDouble(1.0D - Double.parseDouble(str18.substring(0, str18.length() - 1)) / 100.0D));
      bool3 = true;
      bool2 = true;
    }
    else
    {
      bool3 = false;
    }
    String str19 = paramStyleStack.getProperty(StyleProperty.BACKGROUND_TRANSPARENCY);
    if ((str19 != null) && (str19.endsWith("%")))
    {
      // Background transparency runs after opacity and replaces its value when both are present.
      localFillProperties.putProperty(2213, DoubleProperty.fromDouble(1.0D - Double.parseDouble(str19.substring(0, str19.length() - 1)) / 100.0D));
      bool3 = true;
      bool2 = true;
    }
    if (bool2)
    {
      // Colour-based fills get fixed defaults; key 2213 stays 1.0 unless a percentage above set
      // it.
      if (!bool1)
      {
        localFillProperties.putProperty(2207, DoubleProperty.zero);
        localFillProperties.putProperty(2208, DoubleProperty.zero);
        localFillProperties.putProperty(2201, DoubleProperty.zero);
        if (!bool3)
          localFillProperties.putProperty(2213, DoubleProperty.fromDouble(1.0D));
        localFillProperties.putProperty(2214, DoubleProperty.fromDouble(1.0D));
        localFillProperties.putProperty(2215, BooleanProperty.FALSE);
      }
      else
      {
        // Image fills drop both colour keys, so the image id alone describes the fill.
        localFillProperties.removeProperty(2203);
        localFillProperties.removeProperty(2204);
      }
      paramGraphicsProperties.putProperty(GraphicsProperties.textPath, new ContainerProperty(localFillProperties));
      paramGraphicsProperties.putProperty(GraphicsProperties.fillEnabled, BooleanProperty.TRUE);
    }
    else
    {
      paramGraphicsProperties.putProperty(GraphicsProperties.fillEnabled, BooleanProperty.FALSE);
    }
    StrokeProperties localStrokeProperties = new StrokeProperties();
    boolean bool5 = false;
    String str9 = paramStyleStack.getProperty(StyleProperty.STROKE_COLOR);
    String str10 = paramStyleStack.getProperty(StyleProperty.STROKE);
    String str11 = paramStyleStack.getProperty(StyleProperty.STROKE_WIDTH);
    String str12 = paramStyleStack.getProperty(StyleProperty.STROKE_LINEJOIN);
    String str13 = paramStyleStack.getProperty(StyleProperty.STROKE_LINECAP);
    // Stroke defaults for ordinary shapes: "#808080", solid, "0cm" width, round join and butt cap.
    if ((str9 == null) && (paramBoolean))
      str9 = "#808080";
    if ((str10 == null) && (paramBoolean))
      str10 = "solid";
    if ((str11 == null) && (paramBoolean))
      str11 = "0cm";
    if ((str12 == null) && (paramBoolean))
      str12 = "round";
    if ((str13 == null) && (paramBoolean))
      str13 = "butt";
    // Only "solid" and "dash" count as a stroke; "none" or any other value leaves the shape
    // unstroked unless BORDER applies below.
    if ("solid".equals(str10))
    {
      localStrokeProperties.putProperty(2002, new DashStyleProperty(0));
      localStrokeProperties.putProperty(2015, IntProperty.create(0));
      bool5 = true;
    }
    else if ("dash".equals(str10))
    {
      localStrokeProperties.putProperty(2002, new DashStyleProperty(6));
      localStrokeProperties.putProperty(2015, IntProperty.create(0));
      bool5 = true;
    }
    int k = UnitConverter.parseLength(str11);
    if (k != 0)
      localStrokeProperties.putProperty(2024, IntProperty.create(k));
    VMLColorProperty localVMLColorProperty2 = parseVmlColor(str9);
    if (localVMLColorProperty2 != null)
      localStrokeProperties.putProperty(2000, localVMLColorProperty2);
    if ("bevel".equals(str12))
      localStrokeProperties.putProperty(2014, IntProperty.create(0));
    else if ("round".equals(str12))
      localStrokeProperties.putProperty(2014, IntProperty.create(2));
    else if ("miter".equals(str12))
      localStrokeProperties.putProperty(2014, IntProperty.create(1));
    else
      localStrokeProperties.putProperty(2014, IntProperty.create(2));
    if ("round".equals(str13))
      localStrokeProperties.putProperty(2006, IntProperty.create(0));
    else if ("square".equals(str13))
      localStrokeProperties.putProperty(2006, IntProperty.create(1));
    else
      localStrokeProperties.putProperty(2006, IntProperty.create(2));
    String str14 = paramStyleStack.getProperty(StyleProperty.MARKER_START);
    if ((str14 != null) && (str14.length() != 0))
      applyLineEnds(str14, localStrokeProperties, true);
    String str15 = paramStyleStack.getProperty(StyleProperty.MARKER_END);
    if ((str15 != null) && (str15.length() != 0))
      applyLineEnds(str15, localStrokeProperties, false);
    // A three-part BORDER value replaces the colour, width, dash, cap and join chosen above. An
    // unreadable colour becomes black.
    String str16 = paramStyleStack.getProperty(StyleProperty.BORDER);
    if (str16 != null)
    {
      String[] arrayOfString = str16.split(" ");
      if (arrayOfString.length == 3)
      {
        String str17 = arrayOfString[0];
        String str20 = arrayOfString[2];
        int j = UnitConverter.parseLength(str17);
        VMLColorProperty localVMLColorProperty3 = parseVmlColor(str20);
        localStrokeProperties.putProperty(2000, localVMLColorProperty3 == null ? VMLColorProperty.BLACK : localVMLColorProperty3);
        if (j != 0)
          localStrokeProperties.putProperty(2024, IntProperty.create(j));
        localStrokeProperties.putProperty(2002, new DashStyleProperty(0));
        localStrokeProperties.putProperty(2006, IntProperty.create(2));
        localStrokeProperties.putProperty(2014, IntProperty.create(2));
        localStrokeProperties.putProperty(2015, IntProperty.create(0));
        bool5 = true;
      }
    }
    if (bool5)
    {
      // A width of 0, which is the default "0cm", still stores a reduced stroke container: colour,
      // width, dash and cap are removed, and key 2016 is set to 8. The stroked flag is left unset.
      int i = localStrokeProperties.getIntProperty(2024, 0);
      if (i != 0)
      {
        // A non-zero width moves from the stroke container to lineWidth, and the stroke colour is
        // copied out beside it.
        paramGraphicsProperties.putProperty(GraphicsProperties.strokeWeight, IntProperty.create(i));
        localStrokeProperties.removeProperty(2024);
        paramGraphicsProperties.putProperty(GraphicsProperties.textBox, new ContainerProperty(localStrokeProperties));
        paramGraphicsProperties.putProperty(GraphicsProperties.strokeEnabled, BooleanProperty.TRUE);
        paramGraphicsProperties.putProperty(GraphicsProperties.strokeColor, localStrokeProperties.getPropertyIfSet(2000));
      }
      else
      {
        localStrokeProperties.removeProperty(2000);
        localStrokeProperties.removeProperty(2024);
        localStrokeProperties.removeProperty(2015);
        localStrokeProperties.removeProperty(2002);
        localStrokeProperties.removeProperty(2006);
        localStrokeProperties.putProperty(2016, IntProperty.create(8));
        paramGraphicsProperties.putProperty(GraphicsProperties.textBox, new ContainerProperty(localStrokeProperties));
      }
    }
    else
    {
      paramGraphicsProperties.putProperty(GraphicsProperties.strokeEnabled, BooleanProperty.FALSE);
    }
  }

  /**
   * Lengths here come from UnitConverter.parseLength, not from the twip parser in this class.
   */
  public static void applyDrawingProperties(DrawingProperties paramDrawingProperties, OdtStyleContainer paramOdtStyleContainer, StyleStack paramStyleStack, OdtDocumentWriter paramOdtDocumentWriter)
  {
    String str1 = paramOdtStyleContainer.getProperty(StyleProperty.WIDTH);
    if (str1 != null)
      paramDrawingProperties.putProperty(DrawingProperties.WIDTH, IntProperty.create(UnitConverter.parseLength(str1)));
    String str2 = paramOdtStyleContainer.getProperty(StyleProperty.HEIGHT);
    if (str2 != null)
      paramDrawingProperties.putProperty(DrawingProperties.HEIGHT, IntProperty.create(UnitConverter.parseLength(str2)));
    String str3 = paramOdtStyleContainer.getProperty(StyleProperty.Z_INDEX);
    if (str3 != null)
    {
      try
      {
        paramDrawingProperties.putProperty(DrawingProperties.Z_INDEX, IntProperty.create(Integer.valueOf(str3)));
      }
      catch (NumberFormatException localNumberFormatException)
      {
        if (DebugFlags.DEBUG)
          localNumberFormatException.printStackTrace();
      }
    }
    String str4 = paramStyleStack.getProperty(StyleProperty.HORIZONTAL_POS);
    Integer localInteger1 = horizontalAlignMap.get(str4);
    if (localInteger1 != null)
      paramDrawingProperties.putProperty(DrawingProperties.MSO_POS_HORIZONTAL, IntProperty.create(localInteger1));
    String str5 = paramStyleStack.getProperty(StyleProperty.VERTICAL_POS);
    Integer localInteger2 = verticalAlignMap.get(str5);
    if (localInteger2 != null)
      paramDrawingProperties.putProperty(DrawingProperties.MSO_POS_VERTICAL, IntProperty.create(localInteger2));
    String str6 = paramStyleStack.getProperty(StyleProperty.HORIZONTAL_REL);
    Integer localInteger3 = verticalRelativeMap.get(str6);
    if (localInteger3 != null)
      paramDrawingProperties.putProperty(DrawingProperties.MSO_POS_HORIZONTAL_RELATIVE, IntProperty.create(localInteger3));
    String str7 = paramStyleStack.getProperty(StyleProperty.VERTICAL_REL);
    Integer localInteger4 = verticalRelativeMap.get(str7);
    if (localInteger4 != null)
      paramDrawingProperties.putProperty(DrawingProperties.MSO_POS_VERTICAL_RELATIVE, IntProperty.create(localInteger4));
    // Inside a list, where the list level is not 0, a drawing is always given wrap type 0
    // regardless of its anchor.
    if (paramOdtDocumentWriter.getListLevel() == 0)
    {
      if ("as-char".equals(paramOdtStyleContainer.getProperty(StyleProperty.ANCHOR_TYPE)))
      {
        paramDrawingProperties.putProperty(DrawingProperties.WRAP_TYPE, IntProperty.create(0));
      }
      else
      {
        String str8 = paramStyleStack.getProperty(StyleProperty.WRAP);
        WrapType localWrapType = wrapTypeMap.get(str8);
        if (localWrapType == null)
        {
          paramDrawingProperties.putProperty(DrawingProperties.WRAP_TYPE, IntProperty.create(1));
        }
        else
        {
          paramDrawingProperties.putProperty(DrawingProperties.WRAP_TYPE, IntProperty.create(localWrapType.getType()));
          paramDrawingProperties.putProperty(DrawingProperties.WRAP_SIDE, IntProperty.create(localWrapType.getSide()));
        }
      }
    }
    else
    {
      paramDrawingProperties.putProperty(DrawingProperties.WRAP_TYPE, IntProperty.create(0));
    }
    // Each distance is margin plus padding on that side; missing parts count as 0.
    int i = 0;
    String str9 = paramStyleStack.getProperty(StyleProperty.MARGIN_LEFT);
    String str10 = paramStyleStack.getProperty(StyleProperty.PADDING_LEFT);
    if (str9 != null)
      i += UnitConverter.parseLength(str9);
    if (str10 != null)
      i += UnitConverter.parseLength(str10);
    paramDrawingProperties.putProperty(DrawingProperties.DIST_LEFT, IntProperty.create(i));
    int j = 0;
    String str11 = paramStyleStack.getProperty(StyleProperty.MARGIN_RIGHT);
    String str12 = paramStyleStack.getProperty(StyleProperty.PADDING_RIGHT);
    if (str11 != null)
      j += UnitConverter.parseLength(str11);
    if (str12 != null)
      j += UnitConverter.parseLength(str12);
    paramDrawingProperties.putProperty(DrawingProperties.DIST_RIGHT, IntProperty.create(j));
    int k = 0;
    String str13 = paramStyleStack.getProperty(StyleProperty.MARGIN_TOP);
    String str14 = paramStyleStack.getProperty(StyleProperty.PADDING_TOP);
    if (str13 != null)
      k += UnitConverter.parseLength(str13);
    if (str14 != null)
      k += UnitConverter.parseLength(str14);
    paramDrawingProperties.putProperty(DrawingProperties.DIST_TOP, IntProperty.create(k));
    int m = 0;
    String str15 = paramStyleStack.getProperty(StyleProperty.MARGIN_BOTTOM);
    String str16 = paramStyleStack.getProperty(StyleProperty.PADDING_BOTTOM);
    if (str15 != null)
      m += UnitConverter.parseLength(str15);
    if (str16 != null)
      m += UnitConverter.parseLength(str16);
    paramDrawingProperties.putProperty(DrawingProperties.DIST_BOTTOM, IntProperty.create(m));
    if ("background".equals(paramStyleStack.getProperty(StyleProperty.RUN_THROUGH)))
      paramDrawingProperties.putProperty(DrawingProperties.BEHIND_DOC, BooleanProperty.TRUE);
    else
      paramDrawingProperties.putProperty(DrawingProperties.BEHIND_DOC, BooleanProperty.FALSE);
    String str17 = paramOdtStyleContainer.getProperty(StyleProperty.TRANSFORM);
    // n is the vertical offset and i1 the horizontal offset. Translate values and X or Y below add
    // up into them.
    int n = 0;
    int i1 = 0;
    if (str17 != null)
    {
      // Parses "name(args)" pairs such as rotate(...) and translate(...).
      StringBuilder localStringBuilder1 = new StringBuilder();
      int i2 = 0;
      StringBuilder localStringBuilder2 = null;
      for (int i3 = 0; i3 < str17.length(); i3++)
      {
        char c = str17.charAt(i3);
        if (c == '(')
        {
          i2 = 1;
          localStringBuilder2 = new StringBuilder();
        }
        else if (c == ')')
        {
          i2 = 0;
          if ("rotate".equals(localStringBuilder1.toString()))
          {
            // The argument is read as radians and negated: rotate(0.5236) stores about -30.0
            // degrees.
            double d = -Double.parseDouble(localStringBuilder2.toString());
            paramDrawingProperties.putProperty(DrawingProperties.ROTATION, DoubleProperty.fromDouble(Math.toDegrees(d)));
          }
          else if ("translate".equals(localStringBuilder1.toString()))
          {
            // The first argument is the x shift and the second the y shift; "translate(1cm 2cm)"
            // adds both.
            String[] arrayOfString = localStringBuilder2.toString().split(" ");
            if (arrayOfString.length > 0)
              i1 += UnitConverter.parseLength(arrayOfString[0]);
            if (arrayOfString.length > 1)
              n += UnitConverter.parseLength(arrayOfString[1]);
          }
          localStringBuilder1 = new StringBuilder();
        }
        else if ((c == ' ') && (i2 != 0))
        {
          localStringBuilder2.append(c);
        }
        else if ((c != ' ') && (c != ','))
        {
          if (i2 != 0)
            localStringBuilder2.append(c);
          else
            localStringBuilder1.append(c);
        }
      }
    }
    else
    {
      // Rotation is reset to 0 only when there is no transform; a transform without rotate leaves
      // it unset.
      paramDrawingProperties.putProperty(DrawingProperties.ROTATION, DoubleProperty.zero);
    }
    String str18 = paramOdtStyleContainer.getProperty(StyleProperty.X);
    // X is added only for "from-left" and "inside" horizontal positions, and Y only for
    // "from-top". Other positions rely on the alignment key.
    if ((str18 != null) && (leftSideKeys.contains(str4)))
      i1 += UnitConverter.parseLength(str18);
    paramDrawingProperties.putProperty(DrawingProperties.LEFT, IntProperty.create(i1));
    String str19 = paramOdtStyleContainer.getProperty(StyleProperty.Y);
    if ((str19 != null) && (topSideKeys.contains(str5)))
      n += UnitConverter.parseLength(str19);
    paramDrawingProperties.putProperty(DrawingProperties.TOP, IntProperty.create(n));
  }

  public static void applyShapeStyleProperties(ShapeStyleProperties paramShapeStyleProperties, OdtStyleContainer paramOdtStyleContainer, StyleStack paramStyleStack)
  {
    String str1 = paramOdtStyleContainer.getProperty(StyleProperty.WIDTH);
    // Inside an element list the width is in twips from the local parser; otherwise it uses
    // UnitConverter.parseLength.
    if (str1 != null)
      paramShapeStyleProperties.putProperty(ShapeStyleProperties.width, IntProperty.create(paramStyleStack.hasElementList() ? (int)parseLength(str1) : UnitConverter.parseLength(str1)));
    String str2 = paramOdtStyleContainer.getProperty(StyleProperty.HEIGHT);
    if (str2 != null)
      paramShapeStyleProperties.putProperty(ShapeStyleProperties.height, IntProperty.create(paramStyleStack.hasElementList() ? (int)parseLength(str2) : UnitConverter.parseLength(str2)));
    String str3 = paramStyleStack.getProperty(StyleProperty.HORIZONTAL_POS);
    Integer localInteger1 = horizontalAlignMap.get(str3);
    if (localInteger1 != null)
      paramShapeStyleProperties.putProperty(ShapeStyleProperties.horizontalPosition, IntProperty.create(localInteger1));
    String str4 = paramStyleStack.getProperty(StyleProperty.VERTICAL_POS);
    Integer localInteger2 = verticalAlignMap.get(str4);
    if (localInteger2 != null)
      paramShapeStyleProperties.putProperty(ShapeStyleProperties.verticalPosition, IntProperty.create(localInteger2));
    String str5 = paramStyleStack.getProperty(StyleProperty.HORIZONTAL_REL);
    Integer localInteger3 = verticalRelativeMap.get(str5);
    if (localInteger3 != null)
      paramShapeStyleProperties.putProperty(ShapeStyleProperties.horizontalRelation, IntProperty.create(localInteger3));
    String str6 = paramStyleStack.getProperty(StyleProperty.VERTICAL_REL);
    Integer localInteger4 = verticalRelativeMap.get(str6);
    if (localInteger4 != null)
      paramShapeStyleProperties.putProperty(ShapeStyleProperties.verticalRelation, IntProperty.create(localInteger4));
    if ("as-char".equals(paramOdtStyleContainer.getProperty(StyleProperty.ANCHOR_TYPE)))
      paramShapeStyleProperties.putProperty(ShapeStyleProperties.inline, IntProperty.create(1));
    else
      paramShapeStyleProperties.putProperty(ShapeStyleProperties.inline, IntProperty.create(0));
    String str7 = paramOdtStyleContainer.getProperty(StyleProperty.TRANSFORM);
    int i1 = 0;
    int i2 = 0;
    if (str7 != null)
    {
      StringBuilder localStringBuilder1 = new StringBuilder();
      int i3 = 0;
      StringBuilder localStringBuilder2 = null;
      for (int i4 = 0; i4 < str7.length(); i4++)
      {
        char c = str7.charAt(i4);
        if (c == '(')
        {
          i3 = 1;
          localStringBuilder2 = new StringBuilder();
        }
        else if (c == ')')
        {
          i3 = 0;
          if ("rotate".equals(localStringBuilder1.toString()))
          {
            // This follows the same transform parsing as applyDrawingProperties, with the same
            // sign and unit rules.
            double d = -Double.parseDouble(localStringBuilder2.toString());
            paramShapeStyleProperties.putProperty(ShapeStyleProperties.rotation, DoubleProperty.fromDouble(Math.toDegrees(d)));
          }
          else if ("translate".equals(localStringBuilder1.toString()))
          {
            String[] arrayOfString = localStringBuilder2.toString().split(" ");
            if (arrayOfString.length > 0)
              i2 += UnitConverter.parseLength(arrayOfString[0]);
            if (arrayOfString.length > 1)
              i1 += UnitConverter.parseLength(arrayOfString[1]);
          }
          localStringBuilder1 = new StringBuilder();
        }
        else if ((c == ' ') && (i3 != 0))
        {
          localStringBuilder2.append(c);
        }
        else if ((c != ' ') && (c != ','))
        {
          if (i3 != 0)
            localStringBuilder2.append(c);
          else
            localStringBuilder1.append(c);
        }
      }
    }
    else
    {
      paramShapeStyleProperties.putProperty(ShapeStyleProperties.rotation, DoubleProperty.zero);
    }
    String str8 = paramOdtStyleContainer.getProperty(StyleProperty.X);
    if ((str8 != null) && (leftSideKeys.contains(str3)))
      i2 += UnitConverter.parseLength(str8);
    // Inside an element list, offsets go to the absolute keys in shape units; otherwise they go to
    // the plain position keys.
    if (paramStyleStack.hasElementList())
      paramShapeStyleProperties.putProperty(ShapeStyleProperties.absoluteLeft, IntProperty.create(UnitConverter.toShapeUnits(i2)));
    else
      paramShapeStyleProperties.putProperty(ShapeStyleProperties.positionX, IntProperty.create(i2));
    String str9 = paramOdtStyleContainer.getProperty(StyleProperty.Y);
    if ((str9 != null) && (topSideKeys.contains(str4)))
      i1 += UnitConverter.parseLength(str9);
    if (paramStyleStack.hasElementList())
      paramShapeStyleProperties.putProperty(ShapeStyleProperties.absoluteTop, IntProperty.create(UnitConverter.toShapeUnits(i1)));
    else
      paramShapeStyleProperties.putProperty(ShapeStyleProperties.positionY, IntProperty.create(i1));
    // The position mode is always 1, whatever the anchor.
    paramShapeStyleProperties.putProperty(ShapeStyleProperties.positionMode, IntProperty.create(1));
    // Only the literal strings "true" and "false" set the flip flags; any other value leaves them
    // unset.
    String str10 = paramOdtStyleContainer.getProperty(StyleProperty.MIRROR_VERTICAL);
    if ("true".equals(str10))
      paramShapeStyleProperties.putProperty(ShapeStyleProperties.flipVertical, BooleanProperty.TRUE);
    else if ("false".equals(str10))
      paramShapeStyleProperties.putProperty(ShapeStyleProperties.flipVertical, BooleanProperty.FALSE);
    String str11 = paramOdtStyleContainer.getProperty(StyleProperty.MIRROR_HORIZONTAL);
    if ("true".equals(str11))
      paramShapeStyleProperties.putProperty(ShapeStyleProperties.flipHorizontal, BooleanProperty.TRUE);
    else if ("false".equals(str11))
      paramShapeStyleProperties.putProperty(ShapeStyleProperties.flipHorizontal, BooleanProperty.FALSE);
  }

  /**
   * Results are cached by the full string, and malformed strings cache as SINGLE too. A value
   * without exactly three space-separated parts becomes BorderProperty.SINGLE.
   */
  private static BorderProperty parseBorder(String paramString)
  {
    BorderProperty localBorderProperty = borderCache.get(paramString);
    if (localBorderProperty == null)
    {
      String[] arrayOfString = paramString.split(" ");
      if (arrayOfString.length != 3)
      {
        localBorderProperty = BorderProperty.singleBorder;
      }
      else
      {
        String str1 = arrayOfString[0];
        String str2 = arrayOfString[1];
        String str3 = arrayOfString[2];
        // The width goes from twips to eighths of a point: "1pt" gives 20 × 8 / 20 = 8. Widths
        // under 1/8 pt truncate to 0.
        float f = parseLength(str1) * 8.0F / 20.0F;
        // "solid" gives 2, "double" 4, and every other style 1.
        int i = "solid".equals(str2) ? 2 : 1;
        int j = "double".equals(str2) ? 4 : i;
        ColorProperty localColorProperty = parseColorProperty(str3);
        localBorderProperty = BorderProperty.create(j, (int)f, localColorProperty == null ? ColorProperty.black : localColorProperty);
      }
      borderCache.put(paramString, localBorderProperty);
    }
    return localBorderProperty;
  }

  /**
   * The numeric margins are stored as given, while layout margins are parsed to twips. Page width
   * and margins are stored before applyColumns, which reads them.
   */
  public static SectionProperties createSectionProperties(OdtNumericProperties paramOdtNumericProperties)
  {
    SectionProperties localSectionProperties = new SectionProperties();
    if (paramOdtNumericProperties != null)
    {
      Integer localInteger1 = paramOdtNumericProperties.getLeftMargin();
      Integer localInteger2 = paramOdtNumericProperties.getTopMargin();
      Integer localInteger3 = paramOdtNumericProperties.getRightMargin();
      Integer localInteger4 = paramOdtNumericProperties.getBottomMargin();
      if (localInteger1 != null)
        localSectionProperties.putProperty(322, IntProperty.create(localInteger1));
      if (localInteger2 != null)
        localSectionProperties.putProperty(323, IntProperty.create(localInteger2));
      if (localInteger3 != null)
        localSectionProperties.putProperty(319, IntProperty.create(localInteger3));
      if (localInteger4 != null)
        localSectionProperties.putProperty(320, IntProperty.create(localInteger4));
      PageLayout localPageLayout = paramOdtNumericProperties.getPageLayout();
      if (localPageLayout != null)
      {
        PageLayoutProperties localPageLayoutProperties = localPageLayout.getPageLayoutProperties();
        if (localPageLayoutProperties != null)
        {
          String str1 = localPageLayoutProperties.getProperty(StyleProperty.PAGE_WIDTH);
          if (str1 != null)
            localSectionProperties.putProperty(303, IntProperty.create((int)parseLength(str1)));
          String str8 = localPageLayoutProperties.getProperty(StyleProperty.PAGE_HEIGHT);
          if (str8 != null)
            localSectionProperties.putProperty(302, IntProperty.create((int)parseLength(str8)));
          String str2 = localPageLayoutProperties.getProperty(StyleProperty.MARGIN);
          String str5 = localPageLayoutProperties.getProperty(StyleProperty.MARGIN_TOP);
          String str7 = localPageLayoutProperties.getProperty(StyleProperty.MARGIN_RIGHT);
          String str9 = localPageLayoutProperties.getProperty(StyleProperty.MARGIN_BOTTOM);
          String str3 = localPageLayoutProperties.getProperty(StyleProperty.MARGIN_LEFT);
          // The shorthand margin fills in top, right and bottom when they are missing; an explicit
          // left margin replaces it as the left.
          if (str5 == null)
            str5 = str2;
          if (str7 == null)
            str7 = str2;
          if (str9 == null)
            str9 = str2;
          if (str3 != null)
            str2 = str3;
          if (str5 != null)
            localSectionProperties.putProperty(304, IntProperty.create((int)parseLength(str5)));
          if (str7 != null)
            localSectionProperties.putProperty(307, IntProperty.create((int)parseLength(str7)));
          if (str9 != null)
            localSectionProperties.putProperty(305, IntProperty.create((int)parseLength(str9)));
          if (str2 != null)
            localSectionProperties.putProperty(306, IntProperty.create((int)parseLength(str2)));
          applyColumns(localPageLayoutProperties.getColumns(), localSectionProperties);
        }
        HeaderFooterProperties localHeaderFooterProperties1 = localPageLayout.getHeaderProperties();
        if (localHeaderFooterProperties1 != null)
        {
          String str16 = localHeaderFooterProperties1.getProperty(StyleProperty.MIN_HEIGHT);
          if (str16 != null)
            localSectionProperties.putProperty(310, IntProperty.create((int)parseLength(str16)));
        }
        HeaderFooterProperties localHeaderFooterProperties2 = localPageLayout.getFooterProperties();
        if (localHeaderFooterProperties2 != null)
        {
          String str15 = localHeaderFooterProperties2.getProperty(StyleProperty.MIN_HEIGHT);
          if (str15 != null)
            localSectionProperties.putProperty(309, IntProperty.create((int)parseLength(str15)));
        }
      }
    }
    return localSectionProperties;
  }

  public static void applyColumns(ColumnsStyle paramColumnsStyle, SectionProperties paramSectionProperties)
  {
    if (paramColumnsStyle != null)
    {
      String str1 = paramColumnsStyle.getProperty(StyleProperty.COLUMN_COUNT);
      if (str1 != null)
      {
        try
        {
          paramSectionProperties.putProperty(312, IntProperty.create(Integer.parseInt(str1)));
        }
        catch (NumberFormatException localNumberFormatException)
        {
          if (DebugFlags.DEBUG)
            localNumberFormatException.printStackTrace();
        }
      }
      if (paramColumnsStyle.getSeparator() != null)
        paramSectionProperties.putProperty(314, BooleanProperty.TRUE);
      ArrayList localArrayList1 = paramColumnsStyle.getColumnList();
      boolean bool;
      if ((localArrayList1 != null) && (localArrayList1.size() > 0))
      {
        try
        {
          // The text width is the page width minus the left and right margins. So keys 303, 306
          // and 307 must already be set, which is why createSectionProperties calls this method
          // last. Without key 303 the width starts from -1.
          int i = paramSectionProperties.getIntProperty(303, -1) - (paramSectionProperties.getIntProperty(306, 0) + paramSectionProperties.getIntProperty(307, 0));
          ArrayList<Integer> localArrayList2 = new ArrayList<Integer>();
          Iterator localIterator = localArrayList1.iterator();
          int j = 0;
          while (localIterator.hasNext())
          {
            String str5 = ((PropertySet)localIterator.next()).getProperty(StyleProperty.REL_WIDTH);
            // Only "n*" relative widths are collected. If fewer columns carry one than the column
            // list holds, the get in the width loop throws, and the catch below records key 318 as
            // true.
            if ((str5 != null) && (str5.endsWith("*")))
            {
              Integer localInteger2;
              try
              {
                localInteger2 = Integer.parseInt(str5.substring(0, str5.length() - 1));
              }
              catch (Exception localException4)
              {
                if (DebugFlags.DEBUG)
                  localException4.printStackTrace();
                // A relative width that cannot be parsed counts as 0. If every width is 0, j stays
                // 0, the division throws, and the same catch records key 318 as true.
                localInteger2 = 0;
              }
              localArrayList2.add(localInteger2);
              j = localInteger2.intValue() + j;
            }
          }
          // Relative widths are scaled to the text width; the gap between columns is the sum of adjacent indents.
          ArrayList<ColumnElement> localArrayList3 = new ArrayList<ColumnElement>();
          int i1 = 0;
          int k = 0;
          int n = -1;
          while (i1 < localArrayList1.size())
          {
            PropertySet localPropertySet = (PropertySet)localArrayList1.get(i1);
            String str6 = localPropertySet.getProperty(StyleProperty.START_INDENT);
            String str7 = localPropertySet.getProperty(StyleProperty.END_INDENT);
            int i2 = (int)parseLength(str6);
            int i3 = (int)parseLength(str7);
            // The first column's start indent is added here but dropped, because n is still -1.
            // The gap stored with a column is the previous column's end indent plus the next
            // column's start indent.
            int m = k + i2;
            if (n != -1)
              localArrayList3.add(new ColumnElement(n, m));
            // Worked example with a text width of 9000 and relative widths "1*" and "2*", so j is
            // 3. Column one has start indent 0 and end indent 144; column two has start 144 and
            // end 0. Column one is 3000 - 144 = 2856 wide, with a gap of 144 + 144 = 288. Column
            // two is 6000 - 144 = 5856 wide, with trailing space 0. These add up to 9000.
            n = localArrayList2.get(i1).intValue() * i / j - (i2 + i3);
            i1++;
            k = i3;
          }
          // The last column takes its own end indent as its trailing space.
          if (n != -1)
            localArrayList3.add(new ColumnElement(n, k));
          paramSectionProperties.putProperty(317, new ColumnsProperty(localArrayList3));
          bool = false;
        }
        catch (Exception localException3)
        {
          if (DebugFlags.DEBUG)
            localException3.printStackTrace();
          // On any failure, key 317 is left unset and key 318 is set to true. The same flag is set
          // when no column list is given.
          bool = true;
        }
      }
      else
      {
        bool = true;
      }
      paramSectionProperties.putProperty(318, BooleanProperty.valueOf(bool));
    }
  }

  /**
   * The formats are tried in order and the first that parses wins. SimpleDateFormat.parse may
   * ignore trailing text, so a longer pattern has to come before any pattern that is a prefix of
   * it.
   */
  public static GregorianCalendar parseDate(String paramString)
  {
    GregorianCalendar localGregorianCalendar = null;
    SimpleDateFormat[] arrayOfSimpleDateFormat = dateFormats;
    int i = arrayOfSimpleDateFormat.length;
    int j = 0;
    Date localDate;
    while (true)
    {
      if (j >= i)
      {
        localDate = null;
        break;
      }
      // SimpleDateFormat keeps state while parsing, so these shared instances must not be used
      // from several threads at once.
      SimpleDateFormat localSimpleDateFormat = arrayOfSimpleDateFormat[j];
      try
      {
        localDate = localSimpleDateFormat.parse(paramString);
      }
      catch (ParseException localParseException)
      {
        j++;
        continue;
      }
      break;
    }
    if (localDate != null)
    {
      localGregorianCalendar = new GregorianCalendar();
      localGregorianCalendar.setTime(localDate);
    }
    return localGregorianCalendar;
  }

  /**
   * "1" gives 0, "a" 4, "A" 3, "i" 2, "I" 1; null and every other format give 0.
   */
  protected static IntProperty parseNumberFormat(String paramString)
  {
    if ("1".equals(paramString))
      return IntProperty.create(0);
    if ("a".equals(paramString))
      return IntProperty.create(4);
    if ("A".equals(paramString))
      return IntProperty.create(3);
    if ("i".equals(paramString))
      return IntProperty.create(2);
    if ("I".equals(paramString))
      return IntProperty.create(1);
    if ("I".equals(paramString))
      return IntProperty.create(-1);
    return IntProperty.create(0);
  }

  public static void applyNoteProperties(SectionProperties paramSectionProperties, StyleValueSource paramStyleValueSource)
  {
    int k = 1;
    // Anchored values come from the style defaults and always restart with mode 3 into key 316.
    // Inline values below go to key 315.
    if (paramStyleValueSource.isAnchored())
    {
      IntProperty localIntProperty2 = parseNumberFormat(paramStyleValueSource.getStyleDefault(StyleProperty.NUM_FORMAT));
      String str3 = paramStyleValueSource.getStyleDefault(StyleProperty.START_VALUE);
      int j;
      if (str3 != null)
      {
        try
        {
          j = Integer.parseInt(str3);
        }
        catch (Exception localException)
        {
          if (DebugFlags.DEBUG)
            localException.printStackTrace();
          // A start value that cannot be parsed falls back to 1.
          j = 1;
        }
      }
      else
      {
        j = 1;
      }
      paramSectionProperties.putProperty(316, new NoteDefinitionProperty(3, localIntProperty2.getValue(), j, 0));
    }
    if (paramStyleValueSource.isInlineContent())
    {
      IntProperty localIntProperty1 = parseNumberFormat(paramStyleValueSource.getStyleValue(StyleProperty.NUM_FORMAT));
      String str2 = paramStyleValueSource.getStyleValue(StyleProperty.START_VALUE);
      int i;
      if (str2 != null)
      {
        try
        {
          i = Integer.parseInt(str2);
        }
        catch (Exception localException)
        {
          if (DebugFlags.DEBUG)
            localException.printStackTrace();
          i = 1;
        }
      }
      else
      {
        i = 1;
      }
      String str1 = paramStyleValueSource.getStyleValue(StyleProperty.START_NUMBERING_AT);
      // "document" gives 3, "page" 0 and "section" 2. "text" keeps 1, and any other or missing
      // value gives 3.
      if ("document".equals(str1))
        k = 3;
      else if ("page".equals(str1))
        k = 0;
      else if ("section".equals(str1))
        k = 2;
      else if (!"text".equals(str1))
        k = 3;
      paramSectionProperties.putProperty(315, new NoteDefinitionProperty(k, localIntProperty1.getValue(), i, 0));
    }
  }

  private static int lookupEnumValue(String paramString1, String paramString2)
  {
    int i = -1;
    if (paramString1 != null)
    {
      // The language and country are joined with a hyphen; without a country the language is
      // looked up alone.
      Integer localInteger = PropertyMappings.getLanguageId(paramString2 != null ? paramString1 + "-" + paramString2 : paramString1);
      if (localInteger != null)
        i = localInteger;
    }
    return i;
  }

  private static ColorProperty parseColorProperty(String paramString)
  {
    ColorProperty localColorProperty;
    if (paramString == null)
    {
      localColorProperty = null;
    }
    else
    {
      localColorProperty = colorCache.get(paramString);
      if (localColorProperty == null)
      {
        // Only values starting with "#" produce a colour. Named values yield null, and since a
        // null cache entry reads as a miss, they are looked at again on every call. An empty
        // string throws from substring.
        String str1 = paramString.substring(0, 1);
        String str2 = paramString.substring(1, paramString.length());
        if ("#".equals(str1))
          localColorProperty = new ColorProperty(parseHexColor(str2));
        colorCache.put(paramString, localColorProperty);
      }
    }
    return localColorProperty;
  }

  private static VMLColorProperty parseVmlColor(String paramString)
  {
    VMLColorProperty localVMLColorProperty;
    if (paramString == null)
    {
      localVMLColorProperty = null;
    }
    else
    {
      localVMLColorProperty = vmlColorCache.get(paramString);
      if (localVMLColorProperty == null)
      {
        String str1 = paramString.substring(0, 1);
        String str2 = paramString.substring(1, paramString.length());
        if ("#".equals(str1))
          localVMLColorProperty = new VMLColorProperty(parseHexColor(str2));
        vmlColorCache.put(paramString, localVMLColorProperty);
      }
    }
    return localVMLColorProperty;
  }

  public static ArrayList<PathCommand> parsePathData(String paramString, OdtStyleContainer paramOdtStyleContainer)
  {
    ArrayList<PathCommand> localArrayList1 = new ArrayList<PathCommand>();
    IntRef localIntHolder = new IntRef();
    localIntHolder._value = 0;
    char[] arrayOfChar = paramString.toCharArray();
    while (localIntHolder._value < arrayOfChar.length)
    {
      PathOperator localPathOperator1;
      try
      {
        PathOperator localPathOperator2 = readPathOperator(arrayOfChar, localIntHolder);
        // The operator is copied because the code below reassigns its opcode. Changing the shared
        // table entry instead would alter how every later path that uses the same letter is read.
        localPathOperator1 = localPathOperator2 != null ? new PathOperator(localPathOperator2) : null;
      }
      catch (Exception localException)
      {
        if (DebugFlags.DEBUG)
          localException.printStackTrace();
        localPathOperator1 = null;
      }
      if (localPathOperator1 != null)
      {
        if (localPathOperator1.paramCount != 0)
        {
          // Parameters run until the next token that is an operator letter. A paramCount of 0, as
          // for Z, N, F and S, skips this and emits a command with null parameters.
          ArrayList localArrayList2 = readPathParameters(arrayOfChar, localIntHolder, paramOdtStyleContainer);
          assert localArrayList2.size() > 0;
          if (localPathOperator1.paramCount == -1)
          {
            assert localPathOperator1.paramCount >= 4;
            localArrayList1.add(new PathCommand(localPathOperator1.opcode.byteValue(), localArrayList2));
            continue;
          }
          // When the count matches exactly, one command is emitted. When it does not match, the
          // parameters are split into repeated groups below.
          if (localPathOperator1.paramCount == localArrayList2.size())
          {
            if ((localPathOperator1.opcode.byteValue() == 11) || (localPathOperator1.opcode.byteValue() == 10))
            {
              FormulaBuilder localFormulaBuilder3 = paramOdtStyleContainer.getStyleHandler();
              if (localFormulaBuilder3 != null)
              {
                ReferenceValue localReferenceValue5 = (ReferenceValue)localArrayList2.get(4);
                ReferenceValue localReferenceValue6 = (ReferenceValue)localArrayList2.get(5);
                // A full ellipse starting at angle 0 is emitted as four quarter arcs.
                if ((!localReferenceValue5.isFormulaRef()) && (localReferenceValue5.getValue() == 0) && (!localReferenceValue6.isFormulaRef()) && (localReferenceValue6.getValue() > 0) && (localReferenceValue6.getValue() % 360 == 0))
                {
                  // This path needs literal angles: start 0 and a positive sweep that is a
                  // multiple of 360, such as 360 or 720. The ellipse then becomes a move to the
                  // first cross term at the centre y, followed by alternating Y and X quadrant
                  // segments through the other cross terms. Angles that are formula references
                  // never take this path.
                  ReferenceValue localReferenceValue7 = (ReferenceValue)localArrayList2.get(0);
                  ReferenceValue localReferenceValue8 = (ReferenceValue)localArrayList2.get(1);
                  ReferenceValue localReferenceValue9 = (ReferenceValue)localArrayList2.get(2);
                  ReferenceValue localReferenceValue10 = (ReferenceValue)localArrayList2.get(3);
                  localPathOperator1.opcode = localPathOperator1.opcode.byteValue() == 11 ? (byte)13 : (byte)12;
                  ArrayList localArrayList7 = localFormulaBuilder3.addCrossTerms(localReferenceValue7, localReferenceValue8, localReferenceValue9, localReferenceValue10);
                  ArrayList localArrayList8 = new ArrayList();
                  localArrayList8.add(localArrayList7.get(0));
                  localArrayList8.add(localReferenceValue8);
                  localArrayList1.add(new PathCommand((byte)0, localArrayList8));
                  ArrayList localArrayList9 = new ArrayList();
                  localArrayList9.add(localReferenceValue7);
                  localArrayList9.add(localArrayList7.get(3));
                  localArrayList1.add(new PathCommand((byte)17, localArrayList9));
                  ArrayList localArrayList10 = new ArrayList();
                  localArrayList10.add(localArrayList7.get(2));
                  localArrayList10.add(localReferenceValue8);
                  localArrayList1.add(new PathCommand((byte)16, localArrayList10));
                  ArrayList localArrayList11 = new ArrayList();
                  localArrayList11.add(localReferenceValue7);
                  localArrayList11.add(localArrayList7.get(1));
                  localArrayList1.add(new PathCommand((byte)17, localArrayList11));
                  ArrayList localArrayList12 = new ArrayList();
                  localArrayList12.add(localArrayList7.get(0));
                  localArrayList12.add(localReferenceValue8);
                  localArrayList1.add(new PathCommand((byte)16, localArrayList12));
                  continue;
                }
                // Angles that do not form a full ellipse are passed through degreeRef. Both
                // positions 4 and 5 are replaced in place before the command is stored.
                localArrayList2.set(4, localFormulaBuilder3.degreeRef((ReferenceValue)localArrayList2.get(4)));
                localArrayList2.set(5, localFormulaBuilder3.degreeRef((ReferenceValue)localArrayList2.get(5)));
              }
            }
            localArrayList1.add(new PathCommand(localPathOperator1.opcode.byteValue(), localArrayList2));
            continue;
          }
          assert localPathOperator1.repeating;
          assert localArrayList2.size() % localPathOperator1.paramCount == 0;
          // Groups are cut at paramCount, and any remainder is dropped because of integer
          // division. For example, "L 0 0 10 10 20" gives two line commands and ignores the last
          // number. The asserts above only run when assertions are enabled.
          int k = localArrayList2.size() / localPathOperator1.paramCount;
          for (int m = 0; m < k; m++)
          {
            ArrayList localArrayList3 = new ArrayList();
            for (int n = 0; n < localPathOperator1.paramCount; n++)
              localArrayList3.add(localArrayList2.get(localPathOperator1.paramCount * m + n));
            if ((localPathOperator1.opcode.byteValue() == 11) || (localPathOperator1.opcode.byteValue() == 10))
            {
              FormulaBuilder localFormulaBuilder2 = paramOdtStyleContainer.getStyleHandler();
              if (localFormulaBuilder2 != null)
              {
                ReferenceValue localReferenceValue3 = (ReferenceValue)localArrayList3.get(4);
                ReferenceValue localReferenceValue4 = (ReferenceValue)localArrayList3.get(5);
                if ((!localReferenceValue3.isFormulaRef()) && (localReferenceValue3.getValue() == 0) && (!localReferenceValue4.isFormulaRef()) && (localReferenceValue4.getValue() > 0) && (localReferenceValue4.getValue() % 360 == 0))
                {
                  ReferenceValue localReferenceValue5 = (ReferenceValue)localArrayList3.get(0);
                  ReferenceValue localReferenceValue6 = (ReferenceValue)localArrayList3.get(1);
                  ReferenceValue localReferenceValue7 = (ReferenceValue)localArrayList3.get(2);
                  ReferenceValue localReferenceValue8 = (ReferenceValue)localArrayList3.get(3);
                  localPathOperator1.opcode = localPathOperator1.opcode.byteValue() == 11 ? (byte)13 : (byte)12;
                  ArrayList localArrayList4 = localFormulaBuilder2.addCrossTerms(localReferenceValue5, localReferenceValue6, localReferenceValue7, localReferenceValue8);
                  ArrayList localArrayList5 = new ArrayList();
                  localArrayList5.add(localArrayList4.get(0));
                  localArrayList5.add(localReferenceValue6);
                  localArrayList1.add(new PathCommand((byte)0, localArrayList5));
                  ArrayList localArrayList6 = new ArrayList();
                  localArrayList6.add(localReferenceValue5);
                  localArrayList6.add(localArrayList4.get(3));
                  localArrayList1.add(new PathCommand((byte)17, localArrayList6));
                  ArrayList localArrayList7 = new ArrayList();
                  localArrayList7.add(localArrayList4.get(2));
                  localArrayList7.add(localReferenceValue6);
                  localArrayList1.add(new PathCommand((byte)16, localArrayList7));
                  ArrayList localArrayList8 = new ArrayList();
                  localArrayList8.add(localReferenceValue5);
                  localArrayList8.add(localArrayList4.get(1));
                  localArrayList1.add(new PathCommand((byte)17, localArrayList8));
                  ArrayList localArrayList9 = new ArrayList();
                  localArrayList9.add(localArrayList4.get(0));
                  localArrayList9.add(localReferenceValue6);
                  localArrayList1.add(new PathCommand((byte)16, localArrayList9));
                  continue;
                }
                localArrayList3.set(4, localFormulaBuilder2.degreeRef((ReferenceValue)localArrayList3.get(4)));
                localArrayList3.set(5, localFormulaBuilder2.degreeRef((ReferenceValue)localArrayList3.get(5)));
              }
            }
            // Repeated quadrant commands alternate between the x-first and y-first forms.
            if (m % 2 != 0)
            {
              // The opcode is reassigned on the copy. So once an odd-numbered group turns W, B or
              // U into V, A or T, every later group of this operator keeps the new opcode. X and Y
              // are swapped per group without reassigning, so they keep alternating: X, Y, X, Y.
              if (localPathOperator1.opcode.byteValue() == 16)
              {
                localArrayList1.add(new PathCommand((byte)17, localArrayList3));
              }
              else if (localPathOperator1.opcode.byteValue() == 17)
              {
                localArrayList1.add(new PathCommand((byte)16, localArrayList3));
              }
              else if (localPathOperator1.opcode.byteValue() == 15)
              {
                localPathOperator1.opcode = (byte)14;
                localArrayList1.add(new PathCommand(localPathOperator1.opcode.byteValue(), localArrayList3));
              }
              else if (localPathOperator1.opcode.byteValue() == 13)
              {
                localPathOperator1.opcode = (byte)12;
                localArrayList1.add(new PathCommand(localPathOperator1.opcode.byteValue(), localArrayList3));
              }
              else if (localPathOperator1.opcode.byteValue() == 11)
              {
                localPathOperator1.opcode = (byte)10;
                localArrayList1.add(new PathCommand(localPathOperator1.opcode.byteValue(), localArrayList3));
              }
              else
              {
                localArrayList1.add(new PathCommand(localPathOperator1.opcode.byteValue(), localArrayList3));
              }
            }
            else
            {
              localArrayList1.add(new PathCommand(localPathOperator1.opcode.byteValue(), localArrayList3));
            }
          }
          continue;
        }
        localArrayList1.add(new PathCommand(localPathOperator1.opcode.byteValue(), null));
      }
    }
    return localArrayList1;
  }

  protected static PathOperator readPathOperator(char[] paramArrayOfChar, IntRef paramIntHolder)
  {
    // This skips leading spaces. If only spaces remain, the read runs past the array and throws.
    // parsePathData catches that, and its loop ends because the index has already reached the
    // length.
    while (paramArrayOfChar[paramIntHolder._value] == ' ')
      paramIntHolder._value++;
    char[] arrayOfChar = new char[1];
    System.arraycopy(paramArrayOfChar, paramIntHolder._value, arrayOfChar, 0, 1);
    PathOperator localPathOperator = pathOperatorTable.get(new String(arrayOfChar));
    if (localPathOperator != null)
    {
      paramIntHolder._value++;
    }
    else
    {
      // An unknown character is still consumed, so the caller's loop always moves forward and
      // cannot spin on bad input.
      paramIntHolder._value++;
      assert false;
      localPathOperator = null;
    }
    return localPathOperator;
  }

  /**
   * Tokens are split on single spaces only. An operator must therefore be separated from its
   * numbers by spaces; a token like "0L10" is handed whole to addPathParameter.
   */
  protected static ArrayList<ReferenceValue> readPathParameters(char[] paramArrayOfChar, IntRef paramIntHolder, OdtStyleContainer paramOdtStyleContainer)
  {
    ArrayList<ReferenceValue> localArrayList = new ArrayList<ReferenceValue>();
    try
    {
      FormulaBuilder localFormulaBuilder = paramOdtStyleContainer.getStyleHandler();
      int j = 0;
      int i = -1;
      while (paramIntHolder._value < paramArrayOfChar.length)
      {
        if (paramArrayOfChar[paramIntHolder._value] == ' ')
        {
          if ((i != -1) && (j > 0))
          {
            char[] arrayOfChar2 = new char[j];
            System.arraycopy(paramArrayOfChar, i, arrayOfChar2, 0, j);
            if (!addPathParameter(localArrayList, new String(arrayOfChar2), localFormulaBuilder))
            {
              // The token that stopped the scan is an operator, and the index sits on the space
              // after it. Stepping back one puts the index on that token's last character.
              // Operators are single letters, so that character is the operator itself, and
              // readPathOperator reads it next. For example, in "M 0 0 L 10 10" the scan stops at
              // "L" and leaves the index on it.
              paramIntHolder._value--;
              return localArrayList;
            }
            j = 0;
            i = -1;
          }
        }
        else
        {
          if (i == -1)
            i = paramIntHolder._value;
          j++;
        }
        paramIntHolder._value++;
      }
      if (j > 0)
      {
        char[] arrayOfChar1 = new char[j];
        System.arraycopy(paramArrayOfChar, i, arrayOfChar1, 0, j);
        // A trailing operator at the very end of the buffer is handled the same way. The index
        // equals the array length here, so stepping back lands on the operator's only character.
        if (!addPathParameter(localArrayList, new String(arrayOfChar1), localFormulaBuilder))
          paramIntHolder._value--;
      }
    }
    catch (Exception localException)
    {
      if (DebugFlags.DEBUG)
      {
        Log.w("PathHandler", "parseParameters - buf: " + new String(paramArrayOfChar) + " pos:" + paramIntHolder);
        localException.printStackTrace();
      }
    }
    return localArrayList;
  }

  // Returns false when the token is a path operator rather than a parameter.
  protected static boolean addPathParameter(ArrayList<ReferenceValue> paramArrayList, String paramString, FormulaBuilder paramFormulaBuilder)
  {
    boolean bool = false;
    Integer localInteger = Integer.valueOf(0);
    if (!pathOperatorTable.containsKey(paramString))
    {
      // The "?name" and "$value" forms are recognised only when a FormulaBuilder exists. Without
      // one, they fall through to ValueParser like a plain number. Both recognised forms store an
      // index into the builder with the reference flag set.
      if ((paramFormulaBuilder != null) && (paramString.charAt(0) == '?'))
      {
        localInteger = paramFormulaBuilder.indexOfName(paramString.substring(1));
        bool = true;
      }
      else if ((paramFormulaBuilder != null) && (paramString.charAt(0) == '$'))
      {
        localInteger = paramFormulaBuilder.addConstantValue(Integer.decode(paramString.substring(1)));
        bool = true;
      }
      else
      {
        // A malformed number counts as 0.
        int parsed = 0;
        try
        {
          parsed = Integer.parseInt(paramString.trim());
        }
        catch (NumberFormatException e)
        {
          if (DebugFlags.DEBUG)
            e.printStackTrace();
        }
        localInteger = parsed;
      }
      paramArrayList.add(new ReferenceValue(localInteger.intValue(), bool));
      bool = true;
    }
    return bool;
  }

  protected static void applyLineEnds(String paramString, StrokeProperties paramStrokeProperties, boolean paramBoolean)
  {
    int j = 4;
    // Matching is by lower-case prefix. Start markers write keys 2020 to 2022 and end markers keys
    // 2003 to 2005, with the third key always 1.
    String str = paramString.toLowerCase();
    int i;
    if (str.startsWith("arrow"))
    {
      if (str.endsWith("concave"))
      {
        j = 2;
        i = 1;
      }
      else
      {
        i = 1;
        j = 1;
      }
    }
    else if (str.startsWith("square"))
    {
      if (str.endsWith("45"))
      {
        j = 3;
        i = 1;
      }
      else
      {
        j = 3;
        i = 1;
      }
    }
    else if (str.startsWith("small"))
    {
      i = 1;
      j = 1;
    }
    else if (str.startsWith("double"))
    {
      i = 1;
      j = 1;
    }
    else if (str.startsWith("dimension"))
    {
      // "dimension" keeps the initial value 4 and sets 0 for the second key.
      i = 0;
    }
    else if (str.startsWith("rounded"))
    {
      if (str.contains("short"))
      {
        i = 1;
        j = 1;
      }
      else
      {
        i = 1;
        j = 1;
      }
    }
    else if (str.startsWith("symmetric"))
    {
      i = 1;
      j = 1;
    }
    else if (str.startsWith("line"))
    {
      j = 5;
      i = 1;
    }
    else if (str.startsWith("circle"))
    {
      // "circle" keeps the initial value 4 with 1 for the second key.
      i = 1;
    }
    else
    {
      i = 1;
      j = 1;
    }
    if (paramBoolean)
    {
      paramStrokeProperties.putProperty(2020, IntProperty.create(j));
      paramStrokeProperties.putProperty(2021, IntProperty.create(i));
      paramStrokeProperties.putProperty(2022, IntProperty.create(1));
    }
    else
    {
      paramStrokeProperties.putProperty(2003, IntProperty.create(j));
      paramStrokeProperties.putProperty(2004, IntProperty.create(i));
      paramStrokeProperties.putProperty(2005, IntProperty.create(1));
    }
  }

  /**
   * The id is stored even when it is negative; the result is true only for ids of 0 or more.
   */
  private static boolean applyDefinedProperty(HashMapElementProperties paramHashMapElementProperties, int paramInt, String paramString, OdtDocumentWriter paramOdtDocumentWriter)
  {
    int i = paramOdtDocumentWriter.getImageId(paramString);
    paramHashMapElementProperties.putProperty(paramInt, IntProperty.create(i));
    return i >= 0;
  }

  public static DocumentProperties createDocumentProperties(OdtNumericProperties paramOdtNumericProperties)
  {
    DocumentProperties localDocumentProperties = new DocumentProperties();
    if (paramOdtNumericProperties != null)
    {
      PageLayout localPageLayout = paramOdtNumericProperties.getPageLayout();
      if (localPageLayout != null)
      {
        String str = localPageLayout.getPageLayoutProperties().getProperty(StyleProperty.BACKGROUND_COLOR);
        if (str != null)
        {
          VMLColorProperty localVMLColorProperty = parseVmlColor(str);
          if (localVMLColorProperty != null)
          {
            FillProperties localFillProperties = new FillProperties();
            // The page background uses the same colour-fill defaults as applyShapeProperties:
            // solid type 7, white secondary colour, and 1.0 for keys 2213 and 2214.
            localFillProperties.putProperty(2203, localVMLColorProperty);
            localFillProperties.putProperty(2204, VMLColorProperty.WHITE);
            localFillProperties.putProperty(2217, IntProperty.create(7));
            localFillProperties.putProperty(2207, DoubleProperty.zero);
            localFillProperties.putProperty(2208, DoubleProperty.zero);
            localFillProperties.putProperty(2201, DoubleProperty.zero);
            localFillProperties.putProperty(2213, DoubleProperty.fromDouble(1.0D));
            localFillProperties.putProperty(2214, DoubleProperty.fromDouble(1.0D));
            localFillProperties.putProperty(2215, BooleanProperty.FALSE);
            localDocumentProperties.putProperty(606, new ContainerProperty(localFillProperties));
          }
        }
      }
    }
    return localDocumentProperties;
  }

  // Computes the group's bounds as the union of its children's rotated bounds.
  private static void applyGroupBounds(Group paramGroup, StyleStack paramStyleStack)
  {
    Matrix localMatrix = new Matrix();
    float f1 = Float.MAX_VALUE;
    float f2 = -Float.MAX_VALUE;
    float f3 = -Float.MAX_VALUE;
    float f4 = Float.MAX_VALUE;
    for (Iterator localIterator = paramGroup.iterator(); localIterator.hasNext();)
    {
      Element localElement = (Element)localIterator.next();
      BooleanProperty localBooleanProperty1 = (BooleanProperty)localElement.getProperty(ShapeStyleProperties.flipVertical);
      BooleanProperty localBooleanProperty2 = (BooleanProperty)localElement.getProperty(ShapeStyleProperties.flipHorizontal);
      int i11 = (localBooleanProperty1 != null) && (localBooleanProperty1.getValue()) ? 1 : 0;
      // Exactly one flip negates the rotation; two flips cancel out.
      int i = (((localBooleanProperty2 != null) && (localBooleanProperty2.getValue()) ? 1 : 0) ^ i11) != 0 ? -1 : 1;
      double d = ((DoubleProperty)localElement.getProperty(ShapeStyleProperties.rotation)).getValue() * i;
      // Every child must be a Shape, and each must already carry rotation. Type 4 children are the
      // lines from createRectGraphic, whose endpoints sit in the offset keys.
      if (((Shape)localElement).getType() == 4)
      {
        int j = ((IntProperty)localElement.getProperty(GraphicsProperties.offsetX)).getValue();
        int k = ((IntProperty)localElement.getProperty(GraphicsProperties.offsetY)).getValue();
        int m = ((IntProperty)localElement.getProperty(GraphicsProperties.widthEmu)).getValue();
        int n = ((IntProperty)localElement.getProperty(GraphicsProperties.heightEmu)).getValue();
        RectF localRectF2 = new RectF(Math.min(j, m), Math.min(k, n), Math.max(j, m), Math.max(k, n));
        localMatrix.reset();
        // Each box is rotated about its own centre, and the group bounds are the union of the
        // rotated boxes.
        localMatrix.preRotate((float)d, localRectF2.left + localRectF2.width() / 2.0F, localRectF2.top + localRectF2.height() / 2.0F);
        localMatrix.mapRect(localRectF2);
        f3 = Math.max(Math.max(f3, localRectF2.left), localRectF2.right);
        f2 = Math.max(Math.max(f2, localRectF2.top), localRectF2.bottom);
        f1 = Math.min(Math.min(f1, localRectF2.left), localRectF2.right);
        f4 = Math.min(Math.min(f4, localRectF2.top), localRectF2.bottom);
      }
      else
      {
        // Other children are widened by half the line width on each side, so the stroke counts
        // toward the bounds.
        int i1 = UnitConverter.toShapeUnits(((IntProperty)localElement.getProperty(GraphicsProperties.strokeWeight)).getValue());
        int i2 = ((IntProperty)localElement.getProperty(ShapeStyleProperties.absoluteLeft)).getValue() - i1 / 2;
        int i3 = ((IntProperty)localElement.getProperty(ShapeStyleProperties.absoluteTop)).getValue() - i1 / 2;
        int i4 = ((IntProperty)localElement.getProperty(ShapeStyleProperties.width)).getValue() + i1;
        int i5 = ((IntProperty)localElement.getProperty(ShapeStyleProperties.height)).getValue() + i1;
        RectF localRectF1 = new RectF(i2, i3, i4 + i2, i5 + i3);
        localMatrix.reset();
        localMatrix.preRotate((float)d, localRectF1.left + localRectF1.width() / 2.0F, localRectF1.top + localRectF1.height() / 2.0F);
        localMatrix.mapRect(localRectF1);
        f3 = Math.max(Math.max(f3, localRectF1.left), localRectF1.right);
        f2 = Math.max(Math.max(f2, localRectF1.top), localRectF1.bottom);
        f1 = Math.min(Math.min(f1, localRectF1.left), localRectF1.right);
        f4 = Math.min(Math.min(f4, localRectF1.top), localRectF1.bottom);
      }
    }
    // Values go out of shape units and back in before storing, so they are rounded as that pair of
    // conversions dictates.
    int i6 = UnitConverter.fromShapeUnits((int)(f3 - f1));
    int i7 = UnitConverter.fromShapeUnits((int)(f2 - f4));
    int i8 = UnitConverter.fromShapeUnits((int)f1);
    int i9 = UnitConverter.fromShapeUnits((int)f4);
    HashMapElementProperties localHashMapElementProperties1 = (HashMapElementProperties)paramGroup.getProperties();
    localHashMapElementProperties1.putProperty(GraphicsProperties.extent, new SizeProperty(UnitConverter.toShapeUnits(i6), UnitConverter.toShapeUnits(i7)));
    localHashMapElementProperties1.putProperty(GraphicsProperties.origin, new PointProperty(UnitConverter.toShapeUnits(i8), UnitConverter.toShapeUnits(i9)));
    localHashMapElementProperties1.removeProperty(GraphicsProperties.filled);
    HashMapElementProperties localHashMapElementProperties2 = (HashMapElementProperties)((ContainerProperty)localHashMapElementProperties1.getPropertyIfSet(GraphicsProperties.shadowProps)).getProperties();
    if (paramStyleStack.hasElementList())
    {
      localHashMapElementProperties2.putProperty(ShapeStyleProperties.width, IntProperty.create(UnitConverter.toShapeUnits(i6)));
      localHashMapElementProperties2.putProperty(ShapeStyleProperties.height, IntProperty.create(UnitConverter.toShapeUnits(i7)));
      localHashMapElementProperties2.putProperty(ShapeStyleProperties.absoluteLeft, IntProperty.create(UnitConverter.toShapeUnits(i8)));
      localHashMapElementProperties2.putProperty(ShapeStyleProperties.absoluteTop, IntProperty.create(UnitConverter.toShapeUnits(i9)));
    }
    else
    {
      localHashMapElementProperties2.putProperty(ShapeStyleProperties.width, IntProperty.create(i6));
      localHashMapElementProperties2.putProperty(ShapeStyleProperties.height, IntProperty.create(i7));
      localHashMapElementProperties2.putProperty(ShapeStyleProperties.positionY, IntProperty.create(i9));
      localHashMapElementProperties2.putProperty(ShapeStyleProperties.positionX, IntProperty.create(i8));
    }
  }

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
    // Only these keys let an explicit X be added to the horizontal offset.
    leftSideKeys.add("from-left");
    leftSideKeys.add("inside");
    verticalAlignMap.put("below", Integer.valueOf(5));
    verticalAlignMap.put("bottom", Integer.valueOf(3));
    verticalAlignMap.put("middle", Integer.valueOf(2));
    verticalAlignMap.put("from-top", Integer.valueOf(0));
    verticalAlignMap.put("top", Integer.valueOf(0));
    // Only "from-top" lets an explicit Y be added to the vertical offset.
    topSideKeys.add("from-top");
    wrapTypeMap.put("biggest", new WrapType(2, 3));
    wrapTypeMap.put("dynamic", new WrapType(2, 3));
    wrapTypeMap.put("left", new WrapType(2, 1));
    // Single-argument entries leave the side at 0.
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
    // Keys are single letters, and the path readers depend on that. paramCount is the size of one
    // parameter group; 0 means the operator takes none.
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
   * A copy is made for each operator occurrence in parsePathData, so opcode changes there never
   * reach this table.
   */
  protected static class PathOperator
  {
    protected Byte opcode;
    protected int paramCount;
    protected boolean repeating;

    public PathOperator(Byte paramByte, int paramInt, boolean paramBoolean)
    {
      this.opcode = paramByte;
      this.paramCount = paramInt;
      this.repeating = paramBoolean;
    }

    public PathOperator(PathOperator paramPathOperator)
    {
      this.opcode = paramPathOperator.opcode;
      this.paramCount = paramPathOperator.paramCount;
      this.repeating = paramPathOperator.repeating;
    }
  }

  public static class WrapType
  {
    int type;
    int side;

    /**
     * The side stays 0 for wrap types created without one.
     */
    public WrapType(int paramInt)
    {
      this.type = paramInt;
    }

    public WrapType(int paramInt1, int paramInt2)
    {
      this.type = paramInt1;
      this.side = paramInt2;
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
