package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;

import java.io.IOException;

/**
 * Writes the main document part: the text of the document inside body, section by section. The
 * paragraph that closes a section carries that section's properties; the last section's
 * properties close the body. The writer must be a DocumentView.
 */
public class MainDocumentWriter extends AbstractTableWriter
{
    static final byte[] bodyTag = "body".getBytes();

    /**
     * Creates the writer for the model's main text.
     * @param context the export context
     */
    public MainDocumentWriter(DocxExportContext context)
    {
        super(context, "document".getBytes());
        this.document = context.getDocumentModel().getTextDocument();
        this.bodyWriter.setDocument(document);
        this.bodyWriter.setOffset(0);
    }

    // writes the body
    @Override
    public void writeChildren(XmlWriter writer)
        throws OOXMLCanceledException, IOException
    {
        writer.writeStartTag(bodyTag);

        int length = document.getLength();
        int start = 0;
        while (start < length)
        {
            int sectionEnd = start + document.getElementLength(start, ElementPropertiesType.sectionProperties);
            // A section always moves on, and never past the text.
            if (sectionEnd <= start || sectionEnd > length)
                sectionEnd = length;
            bodyWriter.setSectionEnd(sectionEnd);
            writeRange(writer, start, sectionEnd);
            start = sectionEnd;
        }

        if (length > 0)
            ((DocumentView)writer).writeSectionProperties(
                document.getProperties(length - 1, ElementPropertiesType.sectionProperties));

        writer.writeClosingTag(bodyTag);
    }
}
