/*
 * Handles one tav element. open creates a fresh ValueEntry holding the time from tm and the
 * formula from fmla. The val child wraps its value in a VariantAtom, stores it on that entry and
 * hands the entry to the TavCallback. An entry is passed on only when a val child is parsed, so a
 * tav without val never reaches the callback.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;

import org.apache.poi.hslf.record.TimeAnimationValueAtom;
import org.apache.poi.hslf.record.TimeAnimationValueList;
import org.apache.poi.hslf.record.VariantAtom;
import org.xml.sax.Attributes;

public class TavHandler extends SequentialElementHandler {

    private TavCallback listener;
    /**
     * The entry under construction. It is replaced on every open and shared with the val
     * callbacks, which therefore run after open.
     */
    private TimeAnimationValueList.ValueEntry condition;

    public TavHandler(TavCallback listener) {
        super("tav");
        this.listener = listener;
        rules = new ElementRule[]
                {
                        new ElementRule(-1, "val", new AnimValueHandler("val", new AnimValueHandler.ValueCallback() {

                            @Override
                            public void onFloat(float value) {
                                // The first VariantAtom argument differs per kind: 2 for float, 3
                                // for color and string, 0 for boolean and 1 for int.
                                VariantAtom atom = new VariantAtom(2, Float.valueOf(value));
                                condition.setValue(atom);
                                TavHandler.this.listener.accept(condition);
                            }

                            @Override
                            public void onColor(ArgbColor value) {
                                VariantAtom atom = new VariantAtom(3, "#" + value.toString() + " [D]");
                                condition.setValue(atom);
                                TavHandler.this.listener.accept(condition);
                            }

                            @Override
                            public void onBoolean(boolean value) {
                                VariantAtom atom = new VariantAtom(0, Boolean.valueOf(value));
                                condition.setValue(atom);
                                TavHandler.this.listener.accept(condition);
                            }

                            @Override
                            public void onString(String value) {
                                VariantAtom atom = new VariantAtom(3, value);
                                condition.setValue(atom);
                                TavHandler.this.listener.accept(condition);
                            }

                            @Override
                            public void onInt(int value) {
                                VariantAtom atom = new VariantAtom(1, Integer.valueOf(value));
                                condition.setValue(atom);
                                TavHandler.this.listener.accept(condition);
                            }

                        }))
                };
    }

    @Override
    public void open(String parentName, Attributes attr, BaseOoxmlHandler config) throws OOXMLException {

        TimeAnimationValueList.ValueEntry entry = new TimeAnimationValueList.ValueEntry();
        condition = entry;

        String tm = attr.getValue("tm");
        // A missing or indefinite tm leaves the entry without a time atom.
        if ((tm != null) && (!"indefinite".equals(tm))) {
            // The cast applies to the parsed long before the integer division, so tm="25000" gives
            // 250 and tm="99" gives 0. A non-numeric tm throws NumberFormatException.
            int value = (int) Long.parseLong(tm) / 100;
            TimeAnimationValueAtom val2 = new TimeAnimationValueAtom(value);
            condition.setAtom(val2);
        }

        String fmla = attr.getValue("fmla");
        // A missing formula is stored as an empty string, so the formula always receives a variant.
        if (fmla == null) fmla = "";
        VariantAtom variant = new VariantAtom(1, 3, fmla);

        // setFormula runs before super.open, so the formula is already on the entry before a val
        // child hands it on.
        condition.setFormula(variant);

        super.open(parentName, attr, config);
    }

    /**
     * Receives the entry each time a val child supplies a value; the same callback instance serves
     * every tav the handler parses.
     */
    public static interface TavCallback {
        void accept(TimeAnimationValueList.ValueEntry value);
    }
}
