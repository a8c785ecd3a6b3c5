/*
 * Handles a hyperlink element. It pushes a flagged entry for the writer's current style onto the
 * span style stack, then runs the field base start processing and passes the href attribute to the
 * writer as the link target. When the element ends and an href was found, the writer's endStyle is
 * called.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.OdtFlaggedStyle;
import com.fenlerel.office.word.convert.odt.StyleStack;

import org.xml.sax.Attributes;

public class HyperlinkHandler extends FieldBaseHandler
{
    private String href;

    public HyperlinkHandler(String name)
    {
        super(name);
    }

    @Override
    public void startElement(String uri, Attributes atts, BaseOoxmlHandler context)
    {        
        OdtDocumentWriter writer = (OdtDocumentWriter) context.getConsumer();
        StyleStack paragraphWriter = writer.getSpanContext();
        // The entry records the current element depth and the flag true; it is pushed before
        // super.startElement, so it is already in place during the base processing.
        paragraphWriter.pushStyle(new OdtFlaggedStyle(writer.getElementDepth(), 
                writer.getCurrentStyle(), true));
        
        // Counts the style pushed above in the inherited styleCount.
        styleCount ++;
        
        super.startElement(uri, atts, context);

        href = getAttribute(atts, "href", -1200, context);
        
        if (href != null)
        {
            writer.setLinkTarget(href);
        }
    }

    @Override
    public void endElement(BaseOoxmlHandler context)
    {
        super.endElement(context);

        OdtDocumentWriter writer = (OdtDocumentWriter) context.getConsumer();
        
        // endStyle is called only when href was set, matching the setLinkTarget call in
        // startElement.
        if (href != null)
        {
            writer.endStyle();
        }
    }
}
