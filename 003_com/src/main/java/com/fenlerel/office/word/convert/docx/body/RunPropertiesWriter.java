/*
 * Writes a run's formatting as child elements of an rPr element, reading each value from the
 * ElementProperties set through setProperties and skipping any property that is absent.
 * writeContent emits the children in a fixed order: style, fonts, boolean toggles, strike, text
 * effects, snap-to-grid, hidden, color, spacing, width, position, size, highlight, underline,
 * border, shading, vertical alignment, right-to-left and language. Numeric codes become names
 * through the two lookup tables, through fixed tag choices or through
 * PropertyMappings.languageNames, and a code that no step handles produces no element. The
 * properties reference is cleared at the end, so setProperties must come before each write.
 */
package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.OoxmlAttributes;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.HighlightProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PropertyMappings;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.ThemeFontProperty;

import java.io.IOException;

/**
 * Writes a run's rPr element from an ElementProperties set. The helpers cast the writer to
 * DocumentView, so the writer passed in must be one.
 */
public class RunPropertiesWriter extends ElementWriter
{
    /**
     * Highlight names indexed by HighlightProperty.getHighlightColor, with valid indices 0 to 16.
     * For example, index 6 writes red and index 0 writes none, while an index outside that range
     * is skipped by the check in writeContent.
     */
    static protected final byte[][] colorNames = new byte[][]{
        "none".getBytes(), "black".getBytes(), "blue".getBytes(), "cyan".getBytes(),
        "green".getBytes(), "magenta".getBytes(), "red".getBytes(), "yellow".getBytes(),
        "white".getBytes(), "darkBlue".getBytes(), "darkCyan".getBytes(), "darkGreen".getBytes(),
        "darkMagenta".getBytes(), "darkRed".getBytes(), "darkYellow".getBytes(), "darkGray".getBytes(),
        "lightGray".getBytes()};

    /**
     * Line style names indexed by the underline value in writeUnderline, with valid indices 0 to
     * 17. For example, value 2 writes double and value 9 writes wave, and any value outside that
     * range writes no underline.
     */
    static protected final byte[][] borderStyleNames = new byte[][]{
        "none".getBytes(), "single".getBytes(), "double".getBytes(), "thick".getBytes(),
        "dotted".getBytes(), "dash".getBytes(), "dotDash".getBytes(), "dotDotDash".getBytes(),
        "dashLong".getBytes(), "wave".getBytes(), "wavyDouble".getBytes(), "wavyHeavy".getBytes(),
        "dashDotDotHeavy".getBytes(), "dashDotHeavy".getBytes(), "dashedHeavy".getBytes(),
        "dashLongHeavy".getBytes(), "dottedHeavy".getBytes(), "words".getBytes()};

    /**
     * The property set for the current write; it is required by every helper and cleared at the
     * end of writeContent.
     */
    protected ElementProperties properties;

    public RunPropertiesWriter(DocxExportContext context)
    {
        super("rPr".getBytes(), context);
    }

    /**
     * Writes one attribute of rFonts. A ThemeFontProperty whose theme type is 0 to 7 writes only
     * the theme attribute, set to the matching major or minor tag. Any other type, or a plain
     * IntProperty, writes the plain attribute with the value encoded by the context. For example,
     * theme type 6 on the ascii slot writes asciiThemeTag with minorAsciiTag and no ascii
     * attribute.
     */
    private void writeThemeOrValue(XmlWriter writer, byte[] name, byte[] themeName, IntProperty prop) throws IOException
    {
        if (prop instanceof ThemeFontProperty)
        {
            ThemeFontProperty themeFontProp = (ThemeFontProperty) prop;
            byte[] themeValue = null;
            switch (themeFontProp.getThemeFontType())
            {
                case 0:
                    themeValue = DocxTagNames.majorEastAsiaTag;
                    break;
                case 1:
                    themeValue = DocxTagNames.majorBidiTag;
                    break;
                case 2:
                    themeValue = DocxTagNames.majorAsciiTag;
                    break;
                case 3:
                    themeValue = DocxTagNames.majorHAnsiTag;
                    break;
                case 4:
                    themeValue = DocxTagNames.minorEastAsiaTag;
                    break;
                case 5:
                    themeValue = DocxTagNames.minorBidiTag;
                    break;
                case 6:
                    themeValue = DocxTagNames.minorAsciiTag;
                    break;
                case 7:
                    themeValue = DocxTagNames.minorHAnsiTag;
                    break;
            }
            // A theme type outside 0 to 7 leaves themeValue null, so control falls through to
            // writing the plain value.
            if (themeValue != null)
            {
                writer.writeRawAttr(themeName, themeValue);
                return;
            }
        }
        writer.writeRawAttr(name, context.getEncodedText(prop.getValue()));
    }
    
    public void setProperties(ElementProperties props)
    {
        this.properties = props;
    }

    /**
     * Opens rFonts only when at least one of the four font slots is set. It then adds one
     * attribute per present slot, in the order ascii, cs, eastAsia, hAnsi, before ending the empty
     * tag.
     */
    protected void writeFonts(XmlWriter writer) throws IOException
    {
        IntProperty prop0 = (IntProperty)properties.getProperty(SpanProperties.ASCII_FONT);
        IntProperty prop1 = (IntProperty)properties.getProperty(SpanProperties.CS_FONT);
        IntProperty prop2 = (IntProperty)properties.getProperty(SpanProperties.EAST_ASIA_FONT);
        IntProperty prop3 = (IntProperty)properties.getProperty(SpanProperties.H_ANSI_FONT);
        if (prop0 != null || prop1 != null || prop2 != null || prop3 != null)
        {
            writer.writeOpenTagName(DocxTagNames.rFontsTag);
            if (prop0 != null)
                writeThemeOrValue(writer, DocxTagNames.asciiTag, DocxTagNames.asciiThemeTag, prop0);
            if (prop1 != null)
                writeThemeOrValue(writer, DocxTagNames.csTag, DocxTagNames.csThemeTag, prop1);
            if (prop2 != null)
                writeThemeOrValue(writer, DocxTagNames.eastAsiaTag, DocxTagNames.eastAsiaThemeTag, prop2);
            if (prop3 != null)
                writeThemeOrValue(writer, DocxTagNames.hAnsiTag, DocxTagNames.hAnsiThemeTag, prop3);
            writer.writeEmptyTagEnd();
        }
    }

    public void writeUnderline(XmlWriter writer) throws IOException
    {
        // An out-of-range value writes no u element at all, even when an underline color is set.
        IntProperty p = (IntProperty)properties.getProperty(SpanProperties.UNDERLINE);
        if (p != null)
        {
            int lineType = p.getValue();
            if (lineType >= 0 && lineType < borderStyleNames.length)
            {
                ColorProperty lineColor = (ColorProperty)properties.getProperty(SpanProperties.UNDERLINE_COLOR);
                writer.writeOpenTagName(DocxTagNames.uTag);
                writer.writeRawAttr(OoxmlAttributes.val, borderStyleNames[lineType]);
                // The color attributes are added to the open u tag before the tag is ended.
                if (lineColor != null)
                    ((DocumentView)writer).writeColor(DocxTagNames.colorTag, DocxTagNames.themeColorTag, DocxTagNames.themeTintTag, DocxTagNames.themeShadeTag, lineColor);
                writer.writeEmptyTagEnd();
            }
        }
    }

    /**
     * All three shading parts are passed to writeShading without null checks, including when every
     * one of them is absent.
     */
    public void writeColorAndEffects(XmlWriter writer) throws IOException
    {
        ColorProperty foreColorProp = (ColorProperty)properties.getProperty(SpanProperties.SHADING_FORE_COLOR);
        ColorProperty backColorProp = (ColorProperty)properties.getProperty(SpanProperties.SHADING_BACK_COLOR);
        IntProperty patternProp = (IntProperty)properties.getProperty(SpanProperties.SHADING_PATTERN);
        ((DocumentView)writer).writeShading(DocxTagNames.shdTag, foreColorProp, backColorProp, patternProp);
    }

    @Override
    public void writeContent(XmlWriter writer) throws IOException
    {
        // setProperties must have been called since the last write, because the previous write
        // cleared the properties.
        assert this.properties != null;
        // property 0 holds the style id
        IntProperty styleProp = (IntProperty)properties.getProperty(0);
        if (styleProp != null)
        {
            // A style id that the context cannot resolve to a name writes no rStyle element.
            String styleName = context.getStyleNameById(styleProp.getValue());
            if (styleName != null)
                writer.writeEmptyStringElement(DocxTagNames.rStyleTag, styleName);
        }

        writeFonts(writer);

        ((DocumentView)writer).writeBooleanProperty(DocxTagNames.bTag, properties, SpanProperties.BOLD, true);
        ((DocumentView)writer).writeBooleanProperty(DocxTagNames.iTag, properties, SpanProperties.ITALIC, true);
        ((DocumentView)writer).writeBooleanProperty(DocxTagNames.capsTag, properties, SpanProperties.CAPS, true);
        ((DocumentView)writer).writeBooleanProperty(DocxTagNames.smallCapsTag, properties, SpanProperties.SMALL_CAPS, true);

        // Value 0 writes both strike and dstrike turned off, 1 writes a single strike and 2 writes
        // a double strike; any other value writes nothing.
        IntProperty strikeProp = (IntProperty)properties.getProperty(SpanProperties.STRIKETHROUGH);
        if (strikeProp != null)
        {
            if (strikeProp.getValue() == 0)
            {
                ((DocumentView)writer).writeEmptyBoolElement(DocxTagNames.strikeTag, false);
                ((DocumentView)writer).writeEmptyBoolElement(DocxTagNames.dstrikeTag, false);
            }
            else if (strikeProp.getValue() == 1)
                ((DocumentView)writer).writeEmptyBoolElement(DocxTagNames.strikeTag, true);
            else if (strikeProp.getValue() == 2)
                ((DocumentView)writer).writeEmptyBoolElement(DocxTagNames.dstrikeTag, true);
        }

        // Effect codes map as follows: 0 turns off outline, shadow, emboss and imprint; 1 is
        // shadow, 2 emboss, 3 imprint, 4 outline, and 5 outline together with shadow. Any other
        // value writes nothing.
        IntProperty oeProp = (IntProperty)properties.getProperty(SpanProperties.TEXT_EFFECT);
        if (oeProp != null)
        {
            if (oeProp.getValue() == 0)
            {
                ((DocumentView)writer).writeEmptyBoolElement(DocxTagNames.outlineTag, false);
                ((DocumentView)writer).writeEmptyBoolElement(DocxTagNames.shadowTag, false);
                ((DocumentView)writer).writeEmptyBoolElement(DocxTagNames.embossTag, false);
                ((DocumentView)writer).writeEmptyBoolElement(DocxTagNames.imprintTag, false);
            }
            else if (oeProp.getValue() == 4)
                ((DocumentView)writer).writeEmptyBoolElement(DocxTagNames.outlineTag, true);
            else if (oeProp.getValue() == 2)
                ((DocumentView)writer).writeEmptyBoolElement(DocxTagNames.embossTag, true);
            else if (oeProp.getValue() == 3)
                ((DocumentView)writer).writeEmptyBoolElement(DocxTagNames.imprintTag, true);
            else if (oeProp.getValue() == 1)
                ((DocumentView)writer).writeEmptyBoolElement(DocxTagNames.shadowTag, true);
            else if (oeProp.getValue() == 5)
            {
                ((DocumentView)writer).writeEmptyBoolElement(DocxTagNames.outlineTag, true);
                ((DocumentView)writer).writeEmptyBoolElement(DocxTagNames.shadowTag, true);
            }
        }

        // Unlike the toggles above, snapToGrid is passed to writeBooleanProperty only when the
        // property is present.
        if (properties.getProperty(SpanProperties.SNAP_TO_GRID) != null)
            ((DocumentView)writer).writeBooleanProperty(DocxTagNames.snapToGridTag, properties, SpanProperties.SNAP_TO_GRID, true);
        ((DocumentView)writer).writeBooleanProperty(DocxTagNames.vanishTag, properties, SpanProperties.HIDDEN, true);

        ColorProperty colorProp = (ColorProperty)properties.getProperty(SpanProperties.COLOR);
        if (colorProp != null)
        {
            // The color element is opened here, and writeColor adds its val and theme attributes
            // before the tag is ended.
            writer.writeOpenTagName(DocxTagNames.colorTag);
            ((DocumentView)writer).writeColor(DocxTagNames.valAttr, DocxTagNames.themeColorTag, DocxTagNames.themeTintTag, DocxTagNames.themeShadeTag, colorProp);
            writer.writeEmptyTagEnd();
        }

        // Spacing, width scale, position and size are each written as a single integer val element
        // when present, with no range check.
        IntProperty spacingProp = (IntProperty)properties.getProperty(SpanProperties.SPACING);
        if (spacingProp != null)
            writer.writeIntValueElement(DocxTagNames.spacingTag, spacingProp.getValue());

        IntProperty widthProp = (IntProperty)properties.getProperty(SpanProperties.WIDTH_SCALE);
        if (widthProp != null)
            writer.writeIntValueElement(DocxTagNames.wTag, widthProp.getValue());

        IntProperty positionProp = (IntProperty)properties.getProperty(SpanProperties.POSITION);
        if (positionProp != null)
            writer.writeIntValueElement(DocxTagNames.positionTag, positionProp.getValue());

        IntProperty szProp = (IntProperty)properties.getProperty(SpanProperties.FONT_SIZE);
        if (szProp != null)
            writer.writeIntValueElement(DocxTagNames.szTag, szProp.getValue());

        HighlightProperty highlightProp = (HighlightProperty)properties.getProperty(SpanProperties.HIGHLIGHT);
        if (highlightProp != null)
        {
            int colorIdx = highlightProp.getHighlightColor();
            // Indices outside the colorNames table are dropped silently rather than written.
            if (colorIdx >= 0 && colorIdx < colorNames.length)
                writer.writeEmptyBytesElement(DocxTagNames.highlightTag, colorNames[colorIdx]);
        }

        writeUnderline(writer);

        // The border property is passed to writeBorder even when it is null.
        BorderProperty borderProp = (BorderProperty)properties.getProperty(SpanProperties.BORDER);
        ((DocumentView)writer).writeBorder(DocxTagNames.bdrTag, borderProp);
        writeColorAndEffects(writer);

        IntProperty vaProp = (IntProperty)properties.getProperty(SpanProperties.VERTICAL_ALIGN);
        if (vaProp != null)
        {
            // Value 0 writes baseline, 1 superscript and 2 subscript; any other value writes no
            // vertAlign element.
            if (vaProp.getValue() == 0)
                writer.writeEmptyBytesElement(DocxTagNames.vertAlignTag, DocxTagNames.baselineTag);
            else if (vaProp.getValue() == 2)
                writer.writeEmptyBytesElement(DocxTagNames.vertAlignTag, DocxTagNames.subscriptTag);
            else if (vaProp.getValue() == 1)
                writer.writeEmptyBytesElement(DocxTagNames.vertAlignTag, DocxTagNames.superscriptTag);
        }

        ((DocumentView)writer).writeBooleanProperty(DocxTagNames.rtlTag, properties, SpanProperties.RTL, true);

        IntProperty langIdProp = (IntProperty)properties.getProperty(SpanProperties.LANGUAGE);
        IntProperty langBidiProp = (IntProperty)properties.getProperty(SpanProperties.BIDI_LANGUAGE);
        IntProperty langEastAsiaProp = (IntProperty)properties.getProperty(SpanProperties.EAST_ASIA_LANGUAGE);

        // Each language code is looked up in languageNames, and a code with no entry leaves its
        // name null so that its attribute is omitted. When all three names are null, no lang
        // element is written.
        String langIdName = null;
        if (langIdProp != null)
            langIdName = PropertyMappings.languageNames.get(langIdProp.getValue());
        String langBidiName = null;
        if (langBidiProp != null)
            langBidiName = PropertyMappings.languageNames.get(langBidiProp.getValue());
        String langEastAsiaName = null;
        if (langEastAsiaProp != null)
            langEastAsiaName = PropertyMappings.languageNames.get(langEastAsiaProp.getValue());
        if (langIdName != null || langBidiName != null || langEastAsiaName != null)
        {
            writer.writeOpenTagName(DocxTagNames.langTag);
            if (langIdName != null)
                writer.writeStringAttr(DocxTagNames.val, langIdName);
            if (langBidiName != null)
                writer.writeStringAttr(DocxTagNames.bidiTag, langBidiName);
            if (langEastAsiaName != null)
                writer.writeStringAttr(DocxTagNames.eastAsiaTag, langEastAsiaName);
            writer.writeEmptyTagEnd();
        }

        // Clearing the properties means the next write needs a fresh setProperties call, or the
        // assert at the top fails.
        properties = null;
    }
}
