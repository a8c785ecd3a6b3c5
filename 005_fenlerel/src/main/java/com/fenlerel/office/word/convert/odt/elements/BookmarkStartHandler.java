/*
 * Reads a bookmark name when its element starts and passes it to the writer's setNoteText. When
 * the handler is built with emitEnd set, it also passes the same name to setFootnoteRef once the
 * element ends, which matches what BookmarkEndHandler does for a separate end element. The name is
 * kept in a field between the two calls.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;

import org.xml.sax.Attributes;

public class BookmarkStartHandler extends FieldHandler
{
    /**
     * When true, endElement also sends the stored name to setFootnoteRef.
     */
    private boolean emitEnd;
    private String bookmarkName;

    public BookmarkStartHandler(String name, boolean emitEnd)
    {
        super(name);
        this.emitEnd = emitEnd;
    }

    @Override
    public void startElement(String uri, Attributes atts, BaseOoxmlHandler context)
    {
        super.startElement(uri, atts, context);

        // Overwritten on every start, so a missing name also clears the value left over from an
        // earlier element.
        bookmarkName = getAttribute(atts, "name", -600, context);

        OdtDocumentWriter writer = (OdtDocumentWriter) context.getConsumer();
        
        if (bookmarkName != null)
        {
            writer.setNoteText(bookmarkName);
        }
    }
    
    
    @Override
    protected void endElement(BaseOoxmlHandler context)
    {
        super.endElement(context);
        if (emitEnd)
        {
            OdtDocumentWriter writer = (OdtDocumentWriter) context.getConsumer();
            
            if (bookmarkName != null)
            {
                writer.setFootnoteRef(bookmarkName);
            }
        }
        
    }
    

}
