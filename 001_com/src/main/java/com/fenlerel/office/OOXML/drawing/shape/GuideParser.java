/*
 * Reports the name and fmla attributes of each guide element to a GuideListener, one call per
 * element. GeometryParser uses this to fill its adjust-value and guide lists.
 */
package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import org.xml.sax.Attributes;

/***************************************
 * <p> Title: GuideParser </p>
 * <p> Description: Reads the name and formula of a geometry guide </p>
 **************************************/
public class GuideParser extends ElementHandler {

    public interface GuideListener {
        void onGuide(String name, String formula);
    }

    public GuideParser(GuideListener listener) {
        super(-1000, "gd");
        this.listener = listener;
    }

    @Override
    public void startElement(String itemName, Attributes atts, BaseOoxmlHandler ctx) {
        super.startElement(itemName, atts, ctx);
        // An absent attribute is passed to the listener as null, so the listener can receive null
        // for either value.
        String name = getAttribute(atts, "name", ctx);
        String fmla = getAttribute(atts, "fmla", ctx);
        listener.onGuide(name, fmla);
    }

    private GuideListener   listener;
}
