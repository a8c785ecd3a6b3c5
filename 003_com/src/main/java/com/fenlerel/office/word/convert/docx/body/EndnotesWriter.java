package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.DocumentHost;

/**
 * Writes the endnotes part. The root tag is endnotes, and each note is written with the endnote
 * tag.
 */
public class EndnotesWriter extends NotesWriter
{
    /**
     * Creates the endnote writer.
     * @param context the export context
     */
    public EndnotesWriter(DocxExportContext context)
    {
        super(context, "endnotes".getBytes(), DocxTagNames.endnoteTag);
    }

    @Override
    protected DocumentHost getNotes()
    {
        return context.getDocumentModel().getEndnotes();
    }

    @Override
    protected void setNoteType(int noteType, int index)
    {
        // The note type and the note's index are handed to the context through setRunStart, which
        // the endnotePr of the settings part reads.
        context.setRunStart(noteType, index);
    }
}
