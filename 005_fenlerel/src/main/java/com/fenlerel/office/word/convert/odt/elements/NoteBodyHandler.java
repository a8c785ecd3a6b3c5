/*
 * Handles a note body as a block with no direct text; after the block's start processing it writes
 * a tab to the writer, so the tab comes before any child content.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;

import org.xml.sax.Attributes;

public class NoteBodyHandler extends BlockHandler
{
    public NoteBodyHandler()
    {
        super("note-body");
        textAllowed = false;
    }

    @Override
    public void startElement(String uri, Attributes atts, BaseOoxmlHandler context)
    {
        super.startElement(uri, atts, context);
        
        OdtDocumentWriter writer = (OdtDocumentWriter) context.getConsumer();
        writer.writeText("\t");
    }
}
