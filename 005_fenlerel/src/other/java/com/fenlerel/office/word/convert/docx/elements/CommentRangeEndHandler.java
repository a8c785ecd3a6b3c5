/*
 * Ends a comment range in the document context for each commentRangeEnd element, matched to its
 * start by the id attribute.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseContext;
import com.fenlerel.office.word.convert.docx.DocxContext;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class CommentRangeEndHandler extends ElementHandler {
    /**
     * Held weakly; the context must stay reachable elsewhere during parsing.
     */
    protected WeakReference<DocxContext> document;

    public CommentRangeEndHandler(DocxContext document) {
        super("commentRangeEnd");
        assert document != null;
        this.document = new WeakReference<>(document);
    }

    @Override
    public void startElement(String uri, Attributes attributes, ParseContext ctx) {
        super.startElement(uri, attributes, ctx);
        String id = getAttribute(attributes, "id", ctx);
        // id is required; without it OOXMLException is thrown and endCommentRange is not called.
        if (id == null) {
            throw new OOXMLException();
        }
        this.document.get().endCommentRange(id);
    }
}
