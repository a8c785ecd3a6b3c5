/*
 * For a bookmark-end element, reads the name attribute under key -600 after the field base start
 * processing and passes it to the writer's setFootnoteRef.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;

import org.xml.sax.Attributes;

public class BookmarkEndHandler extends FieldHandler
{
    public BookmarkEndHandler()
    {
        super("bookmark-end");
    }

    @Override
    public void startElement(String uri, Attributes atts, BaseOoxmlHandler context)
    {
        super.startElement(uri, atts, context);

        String name = getAttribute(atts, "name", -600, context);

        OdtDocumentWriter writer = (OdtDocumentWriter) context.getConsumer();
        
        // If the element has no name attribute, the writer is left untouched.
        if (name != null)
        {
            writer.setFootnoteRef(name);
        }
    }
}
