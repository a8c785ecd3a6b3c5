/*
 * Collects the text of a creator element and, when the element ends, stores it on the writer as a
 * StringProperty under key 1400.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

import org.xml.sax.Attributes;

public class CreatorHandler extends ElementHandler
{
    protected String _value = null;

    public CreatorHandler(String name)
    {
        super(name);
    }

    @Override
    public void startElement(String uri, Attributes atts, BaseOoxmlHandler context)
    {
        super.startElement(uri, atts, context);
        // Reset on each start so that text from an earlier element is not carried over.
        _value = null;
    }

    public void characters(BaseOoxmlHandler context, char[] ch, int start, int length)
    {
        String chunk = String.valueOf(ch, start, length);
        // The parser may deliver the text in several chunks, and they are joined here; for
        // example, "ab" followed by "cd" gives "abcd".
        _value = (_value == null) ? chunk : _value + chunk;
    }

    @Override
    public void endElement(BaseOoxmlHandler context)
    {
        super.endElement(context);
        // An element with no text leaves _value null, and no property is set.
        if (_value != null)
        {
            ((OdtDocumentWriter) context.getConsumer()).setProperty(1400, new StringProperty(_value));
        }
    }
}
