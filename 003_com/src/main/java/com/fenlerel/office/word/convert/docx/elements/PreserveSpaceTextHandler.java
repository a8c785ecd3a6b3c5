/*
 * Forwards the character data of one text element to a listener, first turning each newline and
 * tab into a space unless the element's start tag carried xml:space="preserve". startElement
 * records that flag and characters reads it, so characters always applies the setting of the most
 * recent start tag.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class PreserveSpaceTextHandler extends ElementHandler
{
    /**
     * Held weakly, so the caller must keep the listener reachable; once it is collected, get()
     * returns null and characters throws NullPointerException.
     */
    protected WeakReference<TextCharsListener> listener;
    protected boolean preserveSpace = false;

    public interface TextCharsListener
    {
        void onChars(char[] chars, int start, int length);
    }

    public PreserveSpaceTextHandler(String elementName, TextCharsListener listener) {
        super(elementName);
        assert listener != null;
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void characters(BaseOoxmlHandler parser, char[] buffer, int start, int length) {
        // Without xml:space="preserve", newlines and tabs are turned into spaces
        if (!this.preserveSpace) {
            // Rewrites the parser's own buffer in place, only between start and start+length:
            // "a\tb\nc" reaches the listener as "a b c". Carriage returns are left as they are.
            int end = start + length;
            for (int j = start; j < end; j++) {
                if (buffer[j] == '\n' || buffer[j] == '\t') {
                    buffer[j] = ' ';
                }
            }
        }
        this.listener.get().onChars(buffer, start, length);
    }

    @Override
    public void startElement(String elementName, Attributes atts, BaseOoxmlHandler parser) throws OOXMLException {
        String vpreseve = getAttributeValue(atts, "xml:space", parser);
        // Surrounding whitespace is trimmed, so " preserve " still counts; a missing attribute or
        // any other value turns collapsing back on for this element.
        this.preserveSpace = vpreseve != null && vpreseve.trim().equals("preserve");
        super.startElement(elementName, atts, parser);
    }
}
