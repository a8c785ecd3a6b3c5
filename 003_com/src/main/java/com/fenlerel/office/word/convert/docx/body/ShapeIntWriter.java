package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.DocumentHost;
import com.fenlerel.office.word.documentModel.DocumentModel;

import java.io.IOException;

/**
 * Writes the txbxContent of text box number index: one of the header and footer text boxes while
 * a header or footer part is written (isPreserveSpace), else one of the main text's.
 */
public class ShapeIntWriter extends AbstractTableWriter
{
    public ShapeIntWriter(DocxExportContext context, int index)
    {
        super(context, DocxTagNames.txbxContentTag);

        DocumentModel model = context.getDocumentModel();
        DocumentHost textBoxes = context.isPreserveSpace() ? model.getHeaderTextBoxes() : model.getTextBoxes();
        document = textBoxes.getSubDocument(index);

        // The text position of the box is the length of the boxes before it: lengths 10 and 25
        // put box 2 at 35.
        int offset = 0;
        for (int i = 0; i < index; ++i)
            offset += textBoxes.getSubDocument(i).getLength();

        bodyWriter.setDocument(document);
        bodyWriter.setOffset(offset);
    }

    // writes the box's text inside the v:textbox element being written
    @Override
    public void writeChildren(XmlWriter writer)
        throws OOXMLCanceledException, IOException
    {
        writer.writeStartTag(DocxTagNames.txbxContentTag);
        writeRange(writer, 0, document.getLength());
        writer.writeClosingTag(DocxTagNames.txbxContentTag);
    }
}
