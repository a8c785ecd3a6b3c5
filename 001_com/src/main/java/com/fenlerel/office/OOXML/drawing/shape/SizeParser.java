package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import org.xml.sax.Attributes;

/***************************************
 * <p> Title: SizeParser </p>
 * <p> Description: Reads the cx/cy attributes of an element and passes them to a listener </p>
 **************************************/
public class SizeParser extends com.fenlerel.office.OOXML.ElementHandler {

    /**
     * Receives both extents exactly as written in the cx and cy attributes, with no unit
     * conversion.
     */
    public interface SizeListener {
        void onSize(int cx, int cy);
    }

    public SizeParser(SizeListener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    public void startElement(String itemName, Attributes atts, BaseOoxmlHandler ctx) {
        super.startElement(itemName, atts, ctx);
        String cx = getAttribute(atts, "cx", ctx);
        String cy = getAttribute(atts, "cy", ctx);
        // The listener fires only when both attributes are present; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        if (cx!=null && cy!=null && listener!=null)
            listener.onSize(Integer.parseInt(cx), Integer.parseInt(cy));
    }

    SizeListener listener;
}
