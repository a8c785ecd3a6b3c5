/*
 * Reports an element's x and y attributes to a StringOffsetListener as the raw strings, without
 * parsing them.
 */
package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import org.xml.sax.Attributes;

public class PointStrHandler extends ElementHandler
{
    StringOffsetListener listener;
    
    public PointStrHandler(final StringOffsetListener listener) {
        super(null);
        this.listener = listener;
    }
    
    @Override
    public void startElement(final String qName, final Attributes attrs, final BaseOoxmlHandler parseContext) {
        super.startElement(qName, attrs, parseContext);
        final String x = this.getAttribute(attrs, "x", parseContext);
        final String y = this.getAttribute(attrs, "y", parseContext);
        // Both attributes and a listener are required; if either attribute is missing the other is
        // dropped too, and no number format is checked here.
        if (x != null && y != null && this.listener != null) {
            this.listener.setOffset(x, y);
        }
    }
    
    public interface StringOffsetListener
    {
        void setOffset(String x, String y);
    }
}
