/*
 * Closes a bookmark in the document context using the id attribute of each bookmarkEnd element.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.ParseContext;
import com.fenlerel.office.word.convert.docx.DocxContext;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class BookmarkEndHandler extends ElementHandler {
    protected WeakReference<DocxContext> document;

    public BookmarkEndHandler(DocxContext document) {
        super("bookmarkEnd");
        assert document != null;
        this.document = new WeakReference<>(document);
    }

    @Override
    public void startElement(String uri, Attributes attributes, ParseContext ctx) {
        super.startElement(uri, attributes, ctx);
        String id = getAttribute(attributes, "id", ctx);
        // A bookmarkEnd without id is ignored, unlike bookmarkStart, which throws OOXMLException
        // in that case.
        if (id != null) {
            this.document.get().endBookmark(id);
        }
    }
}
