/*
 * Reads the val attribute of a jc element when it opens, looks it up in MathCharTable.jcValues and
 * passes the matching code to an OMathParaPrListener's setJc.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.math.MathCharTable;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

// handles m:jc element
public class JcHandler extends ElementHandler {

    protected WeakReference<OMathParaPrHandler.OMathParaPrListener> targetRef;

    public JcHandler(OMathParaPrHandler.OMathParaPrListener target) {
        super("jc");
        this.targetRef = new WeakReference<OMathParaPrHandler.OMathParaPrListener>(target);
    }

    @Override
    public void beginElement(String qName, Attributes atts, BaseOoxmlHandler ctx) {
        super.beginElement(qName, atts, ctx);

        String val = getAttributeValue(atts, "val", -9, ctx);

        if (val != null) {
            // The value is looked up exactly as written, without trimming. An unknown value is not
            // forwarded and only trips an assertion.
            Integer jc = MathCharTable.jcValues.get(val);
            if (jc != null)
                targetRef.get().setJc(jc);
            else assert false;
        }
    }

}
