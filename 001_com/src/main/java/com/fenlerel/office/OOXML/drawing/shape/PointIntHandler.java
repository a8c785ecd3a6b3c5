/*
 * Reads integer x and y attributes from an element and reports them to an IntOffsetListener.
 */
package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import org.xml.sax.Attributes;

public class PointIntHandler extends ElementHandler
{
    IntOffsetListener listener;
    
    public PointIntHandler(final IntOffsetListener listener) {
        super(null);
        this.listener = listener;
    }
    
    @Override
    public void startElement(final String qName, final Attributes attrs, final BaseOoxmlHandler parseContext) {
        // The base handler runs first, before the offset is reported.
        super.startElement(qName, attrs, parseContext);
        final String x = this.getAttribute(attrs, "x", parseContext);
        final String y = this.getAttribute(attrs, "y", parseContext);
        // Nothing is reported unless both attributes and the listener are present; a non-integer
        // value makes parseInt throw NumberFormatException out of this method.
        if (x != null && y != null && this.listener != null) {
            this.listener.setOffset(Integer.parseInt(x), Integer.parseInt(y));
        }
    }
    
    public interface IntOffsetListener
    {
        void setOffset(int x, int y);
    }
}
