/*
 * Reads the type attribute of a tblLayout element and reports it to a LayoutListener as an
 * IntProperty: 1 for fixed and 0 otherwise. The listener is held weakly.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class TableLayoutParser extends ElementHandler {
    protected WeakReference<LayoutListener> sink;

    public TableLayoutParser(LayoutListener _sink) {
        super("tblLayout");
        sink = new WeakReference<LayoutListener>(_sink);
    }

    @Override
    public void startElement(String uri, Attributes atts,
            BaseOoxmlHandler context) {
        super.startElement(uri, atts, context);

        LayoutListener s = sink.get();

        // If the listener has been collected, the element is read but nothing is reported.
        if (s != null) {
            String sValue = getAttribute(atts, "type", context);
            // Only the exact string fixed gives 1; a missing type or any other value, such as
            // autofit, gives 0.
            if (sValue != null && sValue.compareTo("fixed") == 0)
                s.setLayout(IntProperty.create(1));
            else
                s.setLayout(IntProperty.create(
                        0));
        }

    }

    /**
     * Callback for the layout code; it is called once per tblLayout element while the listener is
     * alive.
     */
    public static interface LayoutListener {
        public void setLayout(IntProperty lay);
    }

}
