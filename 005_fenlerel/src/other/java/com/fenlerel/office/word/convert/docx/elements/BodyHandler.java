/*
 * Handles the body element with the inherited block children plus sectPr, whose parsed section
 * properties this handler receives and passes on to the document context.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ParseContext;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;

import org.xml.sax.Attributes;

public class BodyHandler extends BlockContainerHandler implements SectionPropertiesHandler.SectionListener {
    public BodyHandler(DocxContext document) {
        super("body", document);
    }

    @Override
    public void startElement(String uri, Attributes attributes, ParseContext ctx) {
        super.startElement(uri, attributes, ctx);
    }

    @Override
    protected void createChildHandlers() {
        // super must run first because it creates the map that the sectPr entry is added to.
        super.createChildHandlers();
        this.childHandlers.put("sectPr", new SectionPropertiesHandler(this.document.get(), this));
    }

    @Override
    public void onSectionProperties(ParseContext pctx, SectionProperties sectPr) {
        this.document.get().setSectionProperties(sectPr);
    }
}
