/*
 * Reports the font choices carried by an rFonts element's attributes to a FontsListener. The
 * attributes come in four pairs, one for each script slot: ascii, hAnsi, eastAsia and cs. Each
 * pair has a direct font name and a theme name. For each slot, startElement calls at most one
 * listener setter. It runs once per element, after the base ElementHandler handling, and keeps no
 * state besides the listener.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import org.xml.sax.Attributes;

public class FontsHandler extends ElementHandler
{
    public interface FontsListener
    {
        public void setAscii(String value);
        public void setAsciiTheme(String value);
        public void setHAnsi(String value);
        public void setHAnsiTheme(String value);
        public void setEastAsia(String value);
        public void setEastAsiaTheme(String value);
        public void setCs(String value);
        public void setCsTheme(String value);
    }

    protected FontsListener fontListener;

    /**
     * Leaves fontListener null, so startElement still runs the base handling but reports no
     * attributes.
     */
    FontsHandler()
    {
    	super("rFonts");
    }
    
    FontsHandler(FontsListener fl)
    {
        super("rFonts");
        fontListener = fl;
    }

    @Override
    public void startElement(String uri, Attributes attrs, BaseOoxmlHandler parser)
            throws OOXMLException
    {
        super.startElement(uri, attrs, parser);


        // Without a listener, no attribute is read at all, so a handler made with the no-argument
        // constructor reports nothing.
        if (fontListener != null)
        {
            // ascii
            String ascii = getAttribute(attrs, "ascii", parser);
            String asciiTheme = getAttribute(attrs, "asciiTheme", parser);
            // The theme attribute wins: when both asciiTheme and ascii are present, only
            // setAsciiTheme is called, and when neither is present no setter runs for the slot.
            // The three blocks below follow the same rule for their own pairs.
            if (asciiTheme != null)
            {
                fontListener.setAsciiTheme(asciiTheme);
            }
            else if (ascii != null)
            {
                fontListener.setAscii(ascii);
            }

            // hAnsi
            String hAnsi = getAttribute(attrs, "hAnsi", parser);
            String hAnsiTheme = getAttribute(attrs, "hAnsiTheme", parser);
            if (hAnsiTheme != null)
            {
                fontListener.setHAnsiTheme(hAnsiTheme);
            }
            else if (hAnsi != null)
            {
                fontListener.setHAnsi(hAnsi);
            }

            // eastAsia
            String eastAsia = getAttribute(attrs, "eastAsia", parser);
            String eastAsiaTheme = getAttribute(attrs, "eastAsiaTheme", parser);
            if (eastAsiaTheme != null)
            {
                fontListener.setEastAsiaTheme(eastAsiaTheme);
            }
            else if (eastAsia != null)
            {
                fontListener.setEastAsia(eastAsia);
            }

            // cs
            String cs = getAttribute(attrs, "cs", parser);
            String csTheme = getAttribute(attrs, "cstheme", parser);
            if (csTheme != null)
            {
                fontListener.setCsTheme(csTheme);
            }
            else if (cs != null)
            {
                fontListener.setCs(cs);
            }
        }
    }

}
