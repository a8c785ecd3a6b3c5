/*
 * Reads the document-wide default run and paragraph properties. The rPrDefault and pPrDefault
 * containers pass their content to run and paragraph property handlers. Those handlers report back
 * through apply and applyProperties. When the element closes, the collected values are pushed to
 * the owning document, with empty property sets used where none arrived.
 */
package com.fenlerel.office.word.convert.docx.styles;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.ElementWrapper;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.docx.DocumentRef;
import com.fenlerel.office.word.convert.docx.ParserContext;
import com.fenlerel.office.word.convert.docx.elements.ParagraphPropertiesHandler;
import com.fenlerel.office.word.convert.docx.elements.RunPropertiesHandler;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

public class DocDefaults extends ElementHandler implements ParagraphPropertiesHandler.ParagraphPropertiesCallback, RunPropertiesHandler.Listener {
    /**
     * Held weakly and looked up only in endElement, when the defaults are handed over.
     */
    protected WeakReference<DocumentRef> ownerRef;
    /**
     * Stays null until an rPrDefault supplies run properties.
     */
    protected SpanProperties defaultSpanProps;
    protected ParagraphProperties defaultParagraphProps;

    /**
     * DocDefaults constructor.
     */
    public DocDefaults(DocumentRef owner, ParserContext context) {
        super("docDefaults");

        assert (context != null);

        ownerRef = new WeakReference<DocumentRef>(owner);

        // The property handlers sit inside wrappers named after the default containers, and both
        // take this object as their callback.
        childElements = new ElementRule[] {
                new ElementRule("rPrDefault", new ElementWrapper("rPrDefault", new RunPropertiesHandler(this, context))),
                new ElementRule("pPrDefault", new ElementWrapper("pPrDefault", new ParagraphPropertiesHandler(this, context)))
        };
    }

    @Override
    public void apply(SpanProperties spanProps) {
        defaultSpanProps = spanProps;
    }

    /**
     * Only the paragraph properties are kept; any span or section properties passed alongside are
     * dropped.
     */
    @Override
    public void applyProperties(ParagraphProperties paragraphProps, SpanProperties spanProps, SectionProperties sectionProps) {
        defaultParagraphProps = paragraphProps;
    }

    @Override
    protected void endElement(BaseOoxmlHandler context) {
        super.endElement(context);

        // When no default properties were read, empty sets of properties are used.
        if (defaultSpanProps == null)
            defaultSpanProps = new SpanProperties();

        if (defaultParagraphProps == null)
            defaultParagraphProps = new ParagraphProperties();

        // Span defaults are set before paragraph defaults, and both are non-null here because of
        // the substitution above.
        ownerRef.get().setDefaultSpanProperties(defaultSpanProps);
        ownerRef.get().setDefaultParagraphProperties(defaultParagraphProps);
    }

}
