/*
 * Handles a set animation element, built on AnimNodeBase with the TimingParser. A TimeValueNode
 * parses its to child. Whether the value arrives as a boolean, float, int, string or color, it is
 * turned into text and passed to addValue. addValue stores the text in the behavior held by
 * animState.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;
import org.apache.poi.hslf.record.di;
import org.apache.poi.hslf.record.dj;
import com.fenlerel.drawing.ColorValue;
import org.xml.sax.Attributes;

public class SetHandler extends AnimNodeBase
{

    /**
     * Every kind of value is stored as a string. A dj is built from 1, 3 and the text, passed to m
     * on the behavior, and then buK is called.
     */
    private void addValue(String value) {
        dj atom = new dj(1, 3, value);
        // animState comes from AnimNodeBase. The cast needs its behavior to be a di.
        di behav = ((di)animState.getBehavior());
        behav.m(atom);
        behav.buK();
    }

    public SetHandler(TimingParser timingParser) {
        super("set", timingParser);
        setChildren(new ElementRule(-1, "to", new TimeValueNode("to", new TimeValueNode.ValueListener() {
            @Override
            public void setBoolValue(boolean v) {
                // Boolean.toString yields "true" or "false".
                addValue(Boolean.toString(v));
            }

            @Override
            public void setFloatValue(float v) {
                // Float.toString always keeps a decimal part, so 1f becomes "1.0".
                addValue(Float.toString(v));
            }

            @Override
            public void setIntValue(int v) {
                addValue(Integer.toString(v));
            }

            @Override
            public void setStringValue(String v) {
                addValue(v);
            }

            @Override
            public void setColorValue(ColorValue color) {
                // The mask keeps the low 24 RGB bits and drops alpha. The value is padded to six
                // hex digits, so pure blue 0x0000FF gives "#0000ff".
                String colorString = String.format("%06x", color.getRgb() & 0xffffff);
                addValue("#" + colorString);
            }
        })));
    }

    @Override
    public void startElement(String uri, Attributes attrs, BaseOoxmlHandler ctx) {
        super.startElement(uri, attrs, ctx);
    }

}
