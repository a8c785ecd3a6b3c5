/*
 * Turns each comment sub-document of the model into one comment element of the comments part.
 * writeChildren walks the comments host in index order. For each comment it points the inherited
 * body writer and document at that sub-document and opens the element with its id and any
 * properties. It then writes the comment's whole content and closes the element. A running total
 * of the lengths of earlier comments is handed to the body writer as its offset before each
 * comment.
 */
package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.DocumentHost;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.DateProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes the comments part: every document of the comments host as one comment element, its id
 * the document's index (the id the comment ranges and references of the text carry), with the
 * author (1400), initials (1401) and date (1402) the reader keeps.
 */
public class CommentsWriter extends AbstractTableWriter
{
    /**
     * Attribute names as byte arrays, the form the XmlWriter attribute calls take.
     */
    static final byte[] authorTag = "author".getBytes();
    static final byte[] initialsTag = "initials".getBytes();
    static final byte[] dateTag = "date".getBytes();

    /**
     * Creates the comments writer.
     * @param context the export context
     */
    public CommentsWriter(DocxExportContext context)
    {
        super(context, "comments".getBytes());
    }

    // writes the comments
    @Override
    public void writeChildren(XmlWriter writer)
        throws OOXMLCanceledException, IOException
    {
        DocumentHost comments = context.getDocumentModel().getComments();

        int commentCount = comments.getDocumentCount();
        // Sum of the lengths of the comments already written. For example, comments of lengths 12
        // and 30 get offsets 0 and 12.
        int startLine = 0;
        for (int i = 0; i < commentCount; ++i)
        {
            ElementProperties commentProps = comments.getSubDocumentProperties(i);
            ElementRangeSink commentDoc = comments.getSubDocument(i);
            // The body writer and the inherited document field are both switched to this comment
            // before any of it is written.
            bodyWriter.setDocument(commentDoc);
            document = commentDoc;
            bodyWriter.setOffset(startLine);
            writer.writeOpenTagName(DocxTagNames.commentTag);
            writer.writeIntAttr(DocxTagNames.idTag, i);
            // When a comment has no properties, its element carries only the id.
            if (commentProps != null)
            {
                // The casts rely on properties 1400 and 1401 holding StringProperty and 1402
                // holding DateProperty. A missing property leaves its attribute out.
                StringProperty author = (StringProperty)commentProps.getProperty(1400);
                if (author != null)
                    writer.writeStringAttr(authorTag, author.getValue());
                StringProperty initials = (StringProperty)commentProps.getProperty(1401);
                if (initials != null)
                    writer.writeStringAttr(initialsTag, initials.getValue());
                DateProperty date = (DateProperty)commentProps.getProperty(1402);
                if (date != null)
                {
                    // W3C date and time in UTC, for example 2024-05-01T10:30:00Z.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    // Setting UTC makes the literal Z in the pattern true whatever the device's
                    // time zone.
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    writer.writeStringAttr(dateTag, format.format(date.getCalendar().getTime()));
                }
            }
            // Closes the start tag, so every attribute has to be written before this call.
            writer.writeTagEnd();
            int endLine = commentDoc.getLength();
            writeRange(writer, 0, endLine);
            // This comment's length is added only after its content is written, so the next
            // comment's offset follows on from it.
            startLine += endLine;
            writer.writeClosingTag(DocxTagNames.commentTag);
        }
    }
}
