/*
 * Handles one tav element. startElement creates a fresh cn.a and adds a cm built from tm and a dj
 * formula atom built from fmla. The val child then adds the value atom through e and hands the
 * cn.a to the ValueSink. The sink receives the object from the most recent startElement, so each
 * val must come after its own tav start.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.drawing.ColorValue;
import org.apache.poi.hslf.record.cm;
import org.apache.poi.hslf.record.cn;
import org.apache.poi.hslf.record.dj;
import org.xml.sax.Attributes;

public class TimeValueHandler extends MappedElementHandler
{
    /**
     * Replaced on every startElement. The listener methods read this field, so they fill the entry
     * of the tav currently being parsed.
     */
    private cn.a currentValue;

    public interface ValueSink
    {
        void accept(cn.a value);
    }

    private ValueSink callback;

    public TimeValueHandler(final ValueSink callback) {
        super("tav");
        this.callback = callback;
        this.childRules = new ElementRule[]{
                new ElementRule(-1, "val", new TimeValueNode("val", new TimeValueNode.ValueListener() {
                    @Override
                    public void setBoolValue(boolean v) {
                        // The first dj argument differs by kind of value: 0 for boolean, 1 for
                        // int, 2 for float, and 3 for string and color.
                        dj value = new dj(0, Boolean.valueOf(v));
                        currentValue.e(value);
                        callback.accept(currentValue);
                    }

                    @Override
                    public void setIntValue(int v) {
                        dj value = new dj(1, Integer.valueOf(v));
                        currentValue.e(value);
                        callback.accept(currentValue);
                    }

                    @Override
                    public void setFloatValue(float v) {
                        dj value = new dj(2, Float.valueOf(v));
                        currentValue.e(value);
                        callback.accept(currentValue);
                    }

                    @Override
                    public void setStringValue(String v) {
                        dj value = new dj(3, v);
                        currentValue.e(value);
                        callback.accept(currentValue);
                    }

                    @Override
                    public void setColorValue(ColorValue color) {
                        // A color is stored as string-kind text: "#", then ColorValue.toString(),
                        // then " [D]".
                        dj value = new dj(3,
                                "#" + color.toString() + " [D]");
                        currentValue.e(value);
                        callback.accept(currentValue);
                    }
                }))
        };
    }

    @Override
    public void startElement(String uri, Attributes attrs, BaseOoxmlHandler ctx) {

        currentValue = new cn.a();

        String tm = attrs.getValue("tm");
        // A missing tm or "indefinite" adds no cm. Any other value must be numeric, or parseLong
        // throws NumberFormatException.
        if (tm != null && !"indefinite".equals(tm)) {
            // The long is narrowed to int before the division by 100, so tm 50000 gives 500.
            int time = (int)Long.parseLong(tm) / 100;
            cm atom = new cm(time);
            currentValue.a(atom);
        }

        String formula = attrs.getValue("fmla");
        // A missing fmla is replaced with an empty string, so every tav gets a formula atom.
        if (formula == null) formula = "";

        dj formulaAtom = new dj(1, 3, formula);
        currentValue.f(formulaAtom);

        super.startElement(uri, attrs, ctx);
    }
}
