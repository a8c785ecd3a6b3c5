/*
 * Reads a sym element's font and char attributes. When both are present, it reports the font name
 * together with the character code, parsed from hex, to the inline content listener through
 * setIntProperty; otherwise nothing is reported.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class SymHandler extends ElementHandler
{
    protected WeakReference<InlineContentListener> lref;

    public SymHandler(InlineContentListener listener)
    {
        super("sym");

        assert listener != null;
        lref = new WeakReference<InlineContentListener>(listener);
    }

    public void startElement(String tagName, Attributes attrs, BaseOoxmlHandler handler) throws OOXMLException
    {
        super.startElement(tagName, attrs, handler);

        String font = getAttribute(attrs, "font", handler);
        String hexChar = getAttribute(attrs, "char", handler);

        if (font != null && hexChar != null)
        {
            // char is read as base 16, so "F0B7" gives 61623; a value that is not hex throws
            // NumberFormatException out of startElement.
            int code = Integer.parseInt(hexChar, 16);
            InlineContentListener listener = lref.get();
            listener.setIntProperty(font, code);
        }
    }
}
