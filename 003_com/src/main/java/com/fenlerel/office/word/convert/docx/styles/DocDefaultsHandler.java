/*
 * Collects the document-wide default run and paragraph properties from a docDefaults element and
 * hands them to the style sink when the element closes. The rPrDefault child is parsed by a
 * run-properties parser and the pPrDefault child by a paragraph-properties handler. Both report
 * back to this object through the listener callbacks, which keep the last value received. On end,
 * any default that was not seen is replaced by an empty properties object, so the sink always
 * receives two non-null values: span first, then paragraph.
 */
package com.fenlerel.office.word.convert.docx.styles;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.SingleElementHandler;
import com.fenlerel.office.word.convert.docx.DocxIdResolver;
import com.fenlerel.office.word.convert.docx.StyleSink;
import com.fenlerel.office.word.convert.docx.elements.ParagraphPropertiesHandler;
import com.fenlerel.office.word.convert.docx.elements.RunPropertiesParser;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

public class DocDefaultsHandler extends SequentialElementHandler implements ParagraphPropertiesHandler.ParagraphPropertiesListener, RunPropertiesParser.PropertiesListener
{
    protected SpanProperties defaultSpanProperties;
    protected ParagraphProperties defaultParagraphProperties;

    /**
     * The sink is held weakly, so the caller must keep it strongly reachable until onEnd has run.
     */
    protected WeakReference<StyleSink> documentRef;

    public DocDefaultsHandler(StyleSink stylesheet, DocxIdResolver resolver)
    {
        super("docDefaults");
        assert resolver != null;

        documentRef = new WeakReference<StyleSink>(stylesheet);

        // The resolver is shared by both child parsers, and this object is the listener for each
        // of them.
        rules = new ElementRule[]{
                new ElementRule("rPrDefault", new SingleElementHandler("rPrDefault", new RunPropertiesParser(this, resolver))),
                new ElementRule("pPrDefault", new SingleElementHandler("pPrDefault", new ParagraphPropertiesHandler(this, resolver))),
        };
    }

    @Override
    public void applyProperties(ParagraphProperties initalStyle, SpanProperties spanProps, SectionProperties sectionProps)
    {
        // Only the paragraph part is kept; the span and section arguments are dropped, so span
        // defaults come solely from rPrDefault through apply.
        this.defaultParagraphProperties = initalStyle;
    }

    @Override
    protected void onEnd(BaseOoxmlHandler view) throws OOXMLException
    {
        super.onEnd(view);
        // A missing rPrDefault or pPrDefault child yields an empty properties object, so the sink
        // gets a value for each even from an empty docDefaults element.
        if(defaultSpanProperties == null)
            defaultSpanProperties = new SpanProperties();

        if(defaultParagraphProperties == null)
            defaultParagraphProperties = new ParagraphProperties();

        // Span defaults go through beginElement and paragraph defaults through endElement2, in
        // that order.
        documentRef.get().beginElement(defaultSpanProperties);
        documentRef.get().endElement2(defaultParagraphProperties);
    }

    @Override
    public void apply(SpanProperties props)
    {
        this.defaultSpanProperties = props;
    }
}
