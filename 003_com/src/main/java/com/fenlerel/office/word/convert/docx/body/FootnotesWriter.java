/*
 * Writes the footnotes part by supplying the model's footnotes and a footnote-specific note-type
 * hook to the shared notes writer.
 */
package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.DocumentHost;

public class FootnotesWriter extends NotesWriter
{
    /**
     * Creates the footnote writer.
     * @param context the export context
     */
    public FootnotesWriter(DocxExportContext context)
    {
        // "footnotes" names the part's root element, and footnoteTag names each note inside it.
        super(context, "footnotes".getBytes(), DocxTagNames.footnoteTag);
    }

    @Override
    protected DocumentHost getNotes()
    {
        return context.getDocumentModel().getFootnotes();
    }

    @Override
    protected void setNoteType(int noteType, int index)
    {
        // Forwards the note type and the note's index to the context's setRunEnd.
        context.setRunEnd(noteType, index);
    }
}
