/*
 * Opens a bookmark in the document context from each bookmarkStart element's id, name and optional
 * column range.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseContext;
import com.fenlerel.office.word.convert.docx.DocxContext;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class BookmarkStartHandler extends ElementHandler {
    protected WeakReference<DocxContext> document;

    public BookmarkStartHandler(DocxContext document) {
        super("bookmarkStart");
        assert document != null;
        this.document = new WeakReference<>(document);
    }

    @Override
    public void startElement(String uri, Attributes attributes, ParseContext ctx) {
        super.startElement(uri, attributes, ctx);
        String id = getAttribute(attributes, "id", ctx);
        String name = getAttribute(attributes, "name", ctx);
        // Both id and name are required; if either is missing, OOXMLException is thrown before the
        // context is called.
        if (id == null || name == null) {
            throw new OOXMLException();
        }
        String columnFirst = getAttribute(attributes, "colFirst", ctx);
        String columnLast = getAttribute(attributes, "colLast", ctx);
        // colFirst and colLast are passed on as raw strings and may each be null.
        this.document.get().startBookmark(id, name, columnFirst, columnLast);
    }
}
