/*
 * Base for elements that hold block content. On the first start tag it builds a map from child
 * element name to handler for customXml, sdt, p, tbl, bookmarkStart and bookmarkEnd, all sharing
 * one document context. Subclasses add entries by overriding createChildHandlers.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ChildMapHandler;
import com.fenlerel.office.OOXML.ParseContext;
import com.fenlerel.office.word.convert.docx.DocxContext;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public abstract class BlockContainerHandler extends ChildMapHandler {
    protected WeakReference<DocxContext> document;

    public BlockContainerHandler(String childName, DocxContext dc) {
        super(childName);
        assert dc != null;
        this.document = new WeakReference<>(dc);
    }

    @Override
    public void startElement(String uri, Attributes attributes, ParseContext ctx) {
        super.startElement(uri, attributes, ctx);
        // The map is built once per instance and reused by later elements, so overrides of
        // createChildHandlers run only once.
        if (this.childHandlers == null) {
            createChildHandlers();
        }
    }

    protected void createChildHandlers() {
        this.childHandlers = new HashMap<>();
        this.childHandlers.put("customXml", new CustomXmlHandler(this.document.get()));
        this.childHandlers.put("sdt", new SdtHandler(this.document.get()));
        this.childHandlers.put("p", new ParagraphContentHandler(this.document.get()));
        this.childHandlers.put("tbl", new TableParser(this.document.get()));
        this.childHandlers.put("bookmarkStart", new BookmarkStartHandler(this.document.get()));
        this.childHandlers.put("bookmarkEnd", new BookmarkEndHandler(this.document.get()));
    }
}
