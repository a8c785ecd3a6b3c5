/*
 * Answers style and font queries from the docx style conversion by reading a DocumentModel.
 * getStyleIdByName looks names up in the model and reports the model's -1 "not found" as 0. The
 * inner FontNameProvider gives one answer to every font-name query. It follows the document's
 * default span properties to their character style id, then reads string property 1700 from the
 * font properties for that id. When either step finds nothing, it falls back to a fixed name.
 * Because the document is read on each call, font answers follow the model as it changes.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.drawing.ColorValue;
import com.fenlerel.office.OOXML.drawing.numbering.ListLevel;
import com.fenlerel.office.OOXML.drawing.numbering.ListLevelOverride;
import com.fenlerel.office.OOXML.drawing.numbering.XmlContextSource;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.convert.docx.StyleResolver;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

public class StyleProvider implements StyleResolver
{
    /**
     * Created with the provider and handed out by getFontNames; as an inner-class instance it
     * reaches the document field of this provider.
     */
    private FontNameProvider fontNames = new FontNameProvider();
    private DocumentModel document;

    public StyleProvider(DocumentModel doc)
    {
        document = doc;
    }

    @Override
    public XmlContextSource getFontNames()
    {
        return fontNames;
    }

    @Override
    public int getParagraphStyleId(String styleName)
    {
        return 0;
    }

    @Override
    public int getTableStyleId(String styleName)
    {
        return 0;
    }
    
    @Override
    public int getStyleIdByName(String s)
    {
        int id = document.findStyleId(s);
        // A missing name becomes 0, so a caller sees the same value for an unknown name as for
        // style id 0.
        return id == -1 ? 0 : id;
    }

    @Override
    public String getThemeFontName(int id, String lang, IntRef keepInline)
    {
        return null;
    }

    @Override
    public String getDefaultFontName(int id, String lang, IntRef keepInline)
    {
        return null;
    }

    @Override
    public int getLevelStyleId(int nStyleReference)
    {
        return 0;
    }

    class FontNameProvider implements XmlContextSource
    {
        @Override
        public ColorValue getNumbering(String numId, int level, int findStart)
        {
            return null;
        }

        public ColorValue getAbstractNumbering(String abstractNumId)
        {
            return null;
        }

        public ListLevel getListLevel(int level)
        {
            return null;
        }

        public ListLevelOverride getListLevelOverride(int level)
        {
            return null;
        }

        public String getEastAsiaFontName()
        {
            return getFontName();
        }

        public String getComplexScriptFontName()
        {
            return getFontName();
        }

        public String getFontName()
        {
            ElementProperties dfp = document.getStyles().getDefaultSpanProperties();

            // With no default span properties, or no character style id in them, style id 0 is
            // used for the font lookup.
            int defaultFontStyleId = dfp != null ? dfp.getIntProperty(SpanProperties.charStyleId, 0) : 0;

            ElementProperties sp = document.getFontProperties(defaultFontStyleId);

            if (sp != null)
            {
                String fontName = sp.getStringProperty(1700, null);

                if (fontName != null)
                {
                    return fontName;
                }
            }

            // Reached when the document has no font properties for that style id or they lack
            // property 1700.
            return "Cambria";
        }

        @Override
        public String getFontNameFor(String ascii)
        {
            return getFontName();
        }
    }
}
