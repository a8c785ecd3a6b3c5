/*
 * Opens a comment range in the document context for each commentRangeStart element, keyed by its
 * id attribute, which CommentRangeEndHandler later passes to endCommentRange.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseContext;
import com.fenlerel.office.word.convert.docx.DocxContext;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class CommentRangeStartHandler extends ElementHandler {
    protected WeakReference<DocxContext> document;

    public CommentRangeStartHandler(DocxContext document) {
        super("commentRangeStart");
        assert document != null;
        this.document = new WeakReference<>(document);
    }

    @Override
    public void startElement(String uri, Attributes attributes, ParseContext ctx) {
        super.startElement(uri, attributes, ctx);
        String id = getAttribute(attributes, "id", ctx);
        // A missing id throws OOXMLException before startCommentRange is called, so this handler
        // records no range for that element.
        if (id == null) {
            throw new OOXMLException();
        }
        this.document.get().startCommentRange(id);
    }
}
