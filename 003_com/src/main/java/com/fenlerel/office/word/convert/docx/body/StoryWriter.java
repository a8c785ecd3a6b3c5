package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.documentModel.ElementRangeSink;

import java.io.IOException;

/**
 * Writer for a part that holds a single document.
 */
public class StoryWriter extends AbstractTableWriter
{
    /**
     * Creates the writer.
     * @param context the export context
     * @param tagName the part's tag
     * @param document the document of this part
     * @param startLine the starting line for this writer
     */
    public StoryWriter(DocxExportContext context, byte[] tagName,
        ElementRangeSink document, int startLine)
    {
        // The body writer is bound to the document and its starting line before any content is
        // written.
        super(context, tagName);
        this.document = document;
        this.bodyWriter.setDocument(document);
        this.bodyWriter.setOffset(startLine);
    }

    // writes the story's content
    @Override
    public void writeChildren(XmlWriter writer)
        throws OOXMLCanceledException, IOException
    {
        // Always writes the whole story, from position 0 to the document's text length.
        writeRange(writer, 0, document.getLength());
    }
}
