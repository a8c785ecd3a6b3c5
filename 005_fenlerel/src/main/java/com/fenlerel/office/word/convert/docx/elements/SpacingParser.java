/*
 * Reads the before, after, line and lineRule attributes of a spacing element when it starts and
 * passes each one present to a SpacingListener as an IntProperty. The listener is held through a
 * weak reference, and nothing is reported once it has been collected. Numeric values are parsed
 * with MeasureValue, and lineRule is turned into a small integer code.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.values.MeasureValue;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class SpacingParser extends ElementHandler {
    protected WeakReference<SpacingListener> sink;

    public SpacingParser(SpacingListener _sink) {
        super("spacing");
        sink = new WeakReference<SpacingListener>(_sink);
    }

    public static interface SpacingListener {
        public void setBefore(IntProperty b);
        public void setAfter(IntProperty a);
        public void setLine(IntProperty l);
        public void setLineRule(IntProperty rule);
    }

    @Override
    public void startElement(String uri, Attributes atts, BaseOoxmlHandler context) {
        // The base handler runs first so the element is registered before any listener call.
        super.startElement(uri, atts, context);

        SpacingListener sinkListener = sink.get();

        if (sinkListener != null) {
            // Attribute names are built from the prefix of namespace -1, so an attribute written
            // with a different prefix is not found.
            String prefix = context.getNamespace(-1).getPrefix();
            String sValue;
            // One converter is reused for before and after; each parse replaces the previous value
            // before getValue is read.
            MeasureValue converter = new MeasureValue();

            if ((sValue = atts.getValue(prefix + "before")) != null) {
                converter.parse(sValue);
                // getValue is cast to Integer, so the parsed measure must come back as an Integer
                // for this call to succeed.
                sinkListener.setBefore(IntProperty.create((Integer) converter
                        .getValue()));
            }

            if ((sValue = atts.getValue(prefix + "after")) != null) {
                converter.parse(sValue);
                sinkListener.setAfter(IntProperty.create((Integer) converter
                        .getValue()));
            }

            converter = new MeasureValue();
            // lineRule is only read inside this branch, so a lineRule without a line attribute is
            // ignored.
            if ((sValue = atts.getValue(prefix + "line")) != null) {
                converter.parse(sValue);
                sinkListener.setLine(IntProperty.create((Integer) converter
                        .getValue()));

                if ((sValue = atts.getValue(prefix + "lineRule")) != null) {
                    // Codes: auto gives 0, atLeast gives 1 and exact gives 2; for example
                    // lineRule="exact" reports IntProperty 2.
                    if (sValue.compareTo("auto") == 0) {
                        sinkListener
                                .setLineRule(IntProperty.create(0));
                    } else if (sValue.compareTo("exact") == 0) {
                        sinkListener
                                .setLineRule(IntProperty.create(2));
                    } else if (sValue.compareTo("atLeast") == 0) {
                        sinkListener
                                .setLineRule(IntProperty.create(1));
                    } else {
                        // Any other lineRule value falls back to 0, the same as auto.
                        sinkListener
                                .setLineRule(IntProperty.create(0));
                    }
                }
            }
        }
    }

}
