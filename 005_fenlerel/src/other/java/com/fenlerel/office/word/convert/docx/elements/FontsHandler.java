/*
 * Reads the font attributes of an rFonts element and forwards them to a listener, one slot at a
 * time: ASCII, high ANSI, East Asian and complex script. For each slot the theme attribute takes
 * precedence over the plain font name, so at most one setter fires per slot. A slot with neither
 * attribute present gets no call.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ParseContext;

import org.xml.sax.Attributes;

public class FontsHandler extends com.fenlerel.office.OOXML.ElementHandler
{

    /**
     * Receives the chosen font for each slot; a slot whose attributes are both absent gets no call
     * at all, so earlier values stay as they were.
     */
    static public interface FontsListener {
         void setAsciiFont (String font);
         void setAsciiThemeFont (String font);
         void setHAnsiFont (String font);
         void setHAnsiThemeFont (String font);
         void setEastAsiaFont (String font);
         void setEastAsiaThemeFont (String font);
         void setCsFont (String font);
         void setCsThemeFont (String font);
    }

    protected FontsListener listener;

    /**
     * Without a listener the base element handling still runs, but no fonts are reported.
     */
    FontsHandler ()
    {
        super ("rFonts");
        // no listener
    }

    FontsHandler (FontsListener listener)
    {
        super ("rFonts");
        this.listener = listener;
    }

    @Override
    public void startElement(String uri, Attributes atts, ParseContext context) 
    {
        super.startElement(uri, atts, context);
        
        if (listener == null)
            return;

        // For example, if both ascii and asciiTheme are present only setAsciiThemeFont is called,
        // and if only ascii is present setAsciiFont is called with its value.
        String fontName;
        fontName = getAttributeValue(atts, "ascii", context);
        String fontThemeName = getAttributeValue(atts, "asciiTheme", context);
        if (fontThemeName != null)
            listener.setAsciiThemeFont(fontThemeName);
        else if (fontName != null)
            listener.setAsciiFont(fontName);

        fontName = getAttributeValue(atts, "hAnsi", context);
        fontThemeName = getAttributeValue(atts, "hAnsiTheme", context);
        if (fontThemeName != null)
            listener.setHAnsiThemeFont(fontThemeName);
        else if (fontName != null)
            listener.setHAnsiFont(fontName);

        fontName = getAttributeValue(atts, "eastAsia", context);
        fontThemeName = getAttributeValue(atts, "eastAsiaTheme", context);
        if (fontThemeName != null)
            listener.setEastAsiaThemeFont(fontThemeName);
        else if (fontName != null)
            listener.setEastAsiaFont(fontName);

        fontName = getAttributeValue(atts, "cs", context);
        fontThemeName = getAttributeValue(atts, "cstheme", context);
        if (fontThemeName != null)
            listener.setCsThemeFont(fontThemeName);
        else if (fontName != null)
            listener.setCsFont(fontName);
    }
}
