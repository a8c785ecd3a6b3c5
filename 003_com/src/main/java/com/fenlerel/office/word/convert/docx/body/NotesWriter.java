/*
 * Writes a notes part, such as footnotes, one note element per sub-document of the host returned
 * by the subclass. Each note points the shared body writer at its own sub-document and offset
 * before its content range is written. The offset is the sum of the lengths of all earlier notes,
 * so each note's content is located past the earlier notes. The optional type attribute is written
 * for separator-like notes, and the subclass's setNoteType hook is told about them. Each note's id
 * is its index in the host.
 */
package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.DocumentHost;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

import java.io.IOException;

public abstract class NotesWriter extends AbstractTableWriter
{
    /**
     * Creates the writer.
     * @param context the export context
     * @param tagName the notes' tag
     * @param tagName2 the note's tag
     */
    public NotesWriter(DocxExportContext context, byte[] tagName, byte[] tagName2)
    {
        // tagName is the root of the part and goes to the base writer; tagName2 is used for every
        // note element inside it.
        super(context, tagName);
        this.tagName2 = tagName2;
    }

    /**
     * Supplies the host whose sub-documents are the notes, in output order.
     */
    protected abstract DocumentHost getNotes();
    /**
     * Called with the type code (1 to 3) and the note's index whenever a note gets a type
     * attribute.
     */
    protected abstract void setNoteType(int noteType, int index);

    // writes the notes
    @Override
    public void writeChildren(XmlWriter writer)
        throws OOXMLCanceledException, IOException
    {
        DocumentHost notes = getNotes();

        int noteCount = notes.getDocumentCount();
        // Running total of the lengths of the notes already written; for example, with notes of
        // lengths 3 and 5, the second note starts at 3 and a third would start at 8.
        int startLine = 0;
        for (int i = 0; i < noteCount; ++i)
        {
            ElementProperties noteProps = notes.getSubDocumentProperties(i);
            ElementRangeSink noteDoc = notes.getSubDocument(i);
            // The body writer, the current document and the offset must all be set before
            // writeRange, because writeRange reads the note's content through them.
            bodyWriter.setDocument(noteDoc);
            document = noteDoc;
            bodyWriter.setOffset(startLine);
            writer.writeOpenTagName(tagName2);
            if (noteProps != null)
            {
                // note type
                IntProperty typeProp = (IntProperty)noteProps.getProperty(1500);
                if (typeProp != null)
                {
                    // 1 is a separator, 2 a continuation separator and 3 a continuation notice;
                    // any other value writes no type attribute and does not call setNoteType.
                    switch (typeProp.getValue())
                    {
                        case 1:
                            writer.writeRawAttr(DocxTagNames.typeTag, DocxTagNames.separatorTag);
                            setNoteType(1, i);
                            break;
                        case 2:
                            writer.writeRawAttr(DocxTagNames.typeTag,
                                DocxTagNames.continuationSeparatorTag);
                            setNoteType(2, i);
                            break;
                        case 3:
                            writer.writeRawAttr(DocxTagNames.typeTag,
                                DocxTagNames.continuationNoticeTag);
                            setNoteType(3, i);
                            break;
                    }
                }
            }
            // The id is the note's index in the host, written after any type attribute and before
            // the tag end that closes the attribute list.
            writer.writeIntAttr(DocxTagNames.idTag, i);
            writer.writeTagEnd();
            int endLine = noteDoc.getLength();
            writeRange(writer, 0, endLine);
            // Added after writing, so the next note's offset includes this note's full length.
            startLine += endLine;
            writer.writeClosingTag(tagName2);
        }
    }

    /** the name of the tag for a note */
    protected byte[] tagName2;
}
