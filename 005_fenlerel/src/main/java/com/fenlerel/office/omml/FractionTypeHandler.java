/*
 * Reads the val attribute of a fraction's type element and reports its numeric fraction-type code
 * to a FractionPrTarget when the element opens.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.math.MathCharTable;
import com.fenlerel.office.math.constants.MathTypeConstants;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class FractionTypeHandler extends ElementHandler {

    protected WeakReference<FractionPrHandler.FractionPrTarget> targetRef;
    /**
     * Shared by all instances and filled on the first constructor call from
     * MathCharTable.typeNames, mapping the four type names to their MathTypeConstants codes.
     */
    static HashMap<String, Integer> typeCodes;

    public FractionTypeHandler(FractionPrHandler.FractionPrTarget fractionTarget) {
        super("type");

        targetRef = new WeakReference<FractionPrHandler.FractionPrTarget>(fractionTarget);

        if (typeCodes == null) {
            typeCodes = new HashMap<String, Integer>();
            typeCodes.put(MathCharTable.typeNames[MathTypeConstants.FRACTION_BAR],
                          MathTypeConstants.FRACTION_BAR);
            typeCodes.put(MathCharTable.typeNames[MathTypeConstants.FRACTION_SKEWED],
                          MathTypeConstants.FRACTION_SKEWED);
            typeCodes.put(MathCharTable.typeNames[MathTypeConstants.FRACTION_LINEAR],
                          MathTypeConstants.FRACTION_LINEAR);
            typeCodes.put(MathCharTable.typeNames[MathTypeConstants.FRACTION_NO_BAR],
                          MathTypeConstants.FRACTION_NO_BAR);
        }
    }

    @Override
    public void beginElement(String qName, Attributes atts, BaseOoxmlHandler ctx) {
        super.beginElement(qName, atts, ctx);
        String val = getAttributeValue(atts, "val", -9, ctx);
        if (val != null) {
            // The value is trimmed before lookup, so surrounding spaces still match a known name.
            // An unknown or absent value is silently ignored and no type is set, with no
            // assertion.
            String val1 = val.trim();
            Integer code = typeCodes.get(val1);
            if (code != null)
                targetRef.get().setFractionType(code);
        }
    }

}
