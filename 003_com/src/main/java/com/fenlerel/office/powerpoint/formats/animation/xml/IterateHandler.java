/*
 * Handles an iterate element. open passes its attributes to parseFilterAttributes on the shared
 * TimingParser. A tmAbs or tmPct child then sets a value on the node list returned by
 * getCurrentNodeList. Each child first calls An, with 0 for tmAbs or 1 for tmPct, then stores its
 * number with Am or bg.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.PropertyListener;
import com.fenlerel.office.OOXML.values.IntegerValueHandler;
import com.fenlerel.office.OOXML.properties.BaseProperty;
import com.fenlerel.office.OOXML.properties.IntegerProperty;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import org.xml.sax.Attributes;

public class IterateHandler extends SequentialElementHandler {

    private TimingParser timingState;

    public IterateHandler(TimingParser timingState) {
        super("iterate");
        this.timingState = timingState;
        rules = new ElementRule[]
                {
                        new ElementRule(-1, "tmAbs", new IntegerValueHandler("tmAbs", new PropertyListener() {
                            @Override
                            public void onProperty(BaseProperty prop) {
                                int value = ((IntegerProperty) prop).getValue().intValue();

                                // tmAbs passes its integer unchanged, so a tmAbs of 500 stores
                                // 500.
                                IterateHandler.this.timingState.getCurrentNodeList().An(0);
                                IterateHandler.this.timingState.getCurrentNodeList().Am(value);
                            }
                        })),
                        new ElementRule(-1, "tmPct", new IntegerValueHandler("tmPct", new PropertyListener() {
                            @Override
                            public void onProperty(BaseProperty prop) {
                                int value = ((IntegerProperty) prop).getValue().intValue();

                                // percentage is given in thousandths of a percent
                                IterateHandler.this.timingState.getCurrentNodeList().An(1);
                                // Float division keeps the fraction, so a tmPct of 25000 gives
                                // 0.25 and 100000 gives 1.0.
                                IterateHandler.this.timingState.getCurrentNodeList().bg(((float) value) / 100000);
                            }
                        })),

                };
    }

    @Override
    public void open(String parentName, Attributes attr, BaseOoxmlHandler config) throws OOXMLException {
        // Attributes are handled before super.open, so they are applied before either child
        // listener runs.
        timingState.parseFilterAttributes(attr);
        super.open(parentName, attr, config);
    }

}
