/*
 * Extends AnimBaseHandler with a to child. Whatever kind of value the to element holds, it is
 * turned into a string and stored as the variable of the current set behavior, which then updates
 * its value type.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import org.apache.poi.hslf.record.SetBehaviorContainer;
import org.apache.poi.hslf.record.VariantAtom;
import org.xml.sax.Attributes;

public class SetHandler extends AnimBaseHandler {

    public SetHandler(TimingParser timingState) {
        super("set", timingState);
        // Each callback converts to text before addValue: a float 1.5 becomes "1.5", a boolean
        // becomes "true" or "false", an int 7 becomes "7", and strings pass through unchanged.
        addChildren(new ElementRule(-1, "to", new AnimValueHandler("to", new AnimValueHandler.ValueCallback() {

            @Override
            public void onFloat(float value) {
                // Float.toString gives the shortest form that round-trips, so 0.1f becomes "0.1".
                addValue(Float.toString(value));
            }

            @Override
            public void onColor(ArgbColor value) {
                // Alpha is masked off and the hex is padded to six digits, so 0x000A0B0C becomes
                // "#0a0b0c".
                String tmp = String.format("%06x", value.getArgb() & 0x00FFFFFF);
                addValue("#" + tmp);
            }

            @Override
            public void onBoolean(boolean value) {
                addValue(Boolean.toString(value));
            }

            @Override
            public void onString(String value) {
                addValue(value);
            }

            @Override
            public void onInt(int value) {
                addValue(Integer.toString(value));
            }

        })));
    }

    private void addValue(String value) {
        VariantAtom variantAtom = new VariantAtom(1, 3, value);

        // This assumes the current behavior is a SetBehaviorContainer. Any other behavior type throws
        // ClassCastException.
        SetBehaviorContainer setBehavior = (SetBehaviorContainer) animHost.getCurrentBehavior();
        setBehavior.setVariable(variantAtom);
        // updateValueType is called after setVariable, so it sees the variant just stored.
        setBehavior.updateValueType();
    }

    @Override
    public void open(String parentName, Attributes attr, BaseOoxmlHandler config) throws OOXMLException {
        // All work in open is done by AnimBaseHandler.
        super.open(parentName, attr, config);
    }

}
