/*
 * Sets up the children of a document-styles element (font-face declarations, common styles,
 * automatic styles and master styles), each wrapped in an AnnotationElementHandler. After the base
 * start processing it calls beginStyles on the writer's state manager.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.annotation.AnnotationElementHandler;
import com.fenlerel.office.word.convert.odt.OdtWriterBase;

import org.xml.sax.Attributes;

public class DocumentStylesHandler extends MappedElementHandler
{
    public DocumentStylesHandler(OdtWriterBase<?> writerBase)
    {
        super("document-styles");
        children = new ElementRule[]
        {
            new AnnotationElementHandler("font-face-decls", new FontFaceDeclsHandler()),
            new AnnotationElementHandler("styles", new StylesHandler()),
            new AnnotationElementHandler("automatic-styles", new AutomaticStylesHandler()),
            new AnnotationElementHandler("master-styles", new MasterStylesHandler())
        };
    }
    
    @Override
    public void startElement(String uri, Attributes atts, BaseOoxmlHandler context)
    {
        // beginStyles runs here before any child is handled; a nested styles element, handled by
        // StylesHandler, calls beginStyles again.
        super.startElement(uri, atts, context);
        ((OdtWriterBase) context.getConsumer()).getStateManager().beginStyles();
    }
}
