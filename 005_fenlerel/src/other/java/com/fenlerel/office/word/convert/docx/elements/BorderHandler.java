/*
 * Parses border elements of any name into BorderProperty values, giving the element's local name
 * to the listener as the border name, so one handler class serves every border side it is
 * registered for. Style names map to integer codes through a static table that the first
 * constructor builds and every instance shares. clearCache drops the table so the next constructor
 * rebuilds it.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.ParseContext;
import com.fenlerel.office.OOXML.drawing.context.XmlContextSource;
import com.fenlerel.office.util.ArrayUtils;
import com.fenlerel.office.word.convert.docx.handlers.ColorAttributes;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class BorderHandler extends ElementHandler {
    /**
     * Null until a constructor runs, and null again after clearCache.
     */
    private static HashMap<String, Integer> borderValues = null;
    protected WeakReference<XmlContextSource> context;
    protected WeakReference<BorderListener> listener;

    public interface BorderListener {
        void setBorder(String name, BorderProperty borderProperty);
    }

    public static final void clearCache() {
        borderValues = null;
    }

    public BorderHandler(BorderListener l, XmlContextSource ctx) {
        // A null element name is passed to the base class; each border's name comes from the
        // element's local name instead.
        super(null);
        this.context = new WeakReference<>(ctx);
        this.listener = new WeakReference<>(l);
        if (borderValues == null) {
            borderValues = new HashMap<>();
            borderValues.put("nil", Integer.valueOf(0));
            borderValues.put("none", Integer.valueOf(1));
            borderValues.put("single", Integer.valueOf(2));
            borderValues.put("thick", Integer.valueOf(3));
            borderValues.put("double", Integer.valueOf(4));
            borderValues.put("dotted", Integer.valueOf(5));
            borderValues.put("dashed", Integer.valueOf(6));
            borderValues.put("dotDash", Integer.valueOf(7));
            borderValues.put("dotDotDash", Integer.valueOf(8));
            borderValues.put("triple", Integer.valueOf(9));
            borderValues.put("thinThickSmallGap", Integer.valueOf(10));
            borderValues.put("thickThinSmallGap", Integer.valueOf(11));
            borderValues.put("thinThickThinSmallGap", Integer.valueOf(12));
            borderValues.put("thinThickMediumGap", Integer.valueOf(13));
            borderValues.put("thickThinMediumGap", Integer.valueOf(14));
            borderValues.put("thinThickThinMediumGap", Integer.valueOf(15));
            borderValues.put("thinThickLargeGap", Integer.valueOf(16));
            borderValues.put("thickThinLargeGap", Integer.valueOf(17));
            borderValues.put("thinThickThinLargeGap", Integer.valueOf(18));
            borderValues.put("wave", Integer.valueOf(19));
            borderValues.put("doubleWave", Integer.valueOf(20));
            borderValues.put("dashSmallGap", Integer.valueOf(21));
            borderValues.put("dashDotStroked", Integer.valueOf(22));
            borderValues.put("threeDEmboss", Integer.valueOf(23));
            borderValues.put("threeDEngrave", Integer.valueOf(24));
            borderValues.put("outset", Integer.valueOf(25));
            borderValues.put("inset", Integer.valueOf(26));
        }
    }

    @Override
    public void startElement(String uri, Attributes attributes, ParseContext ctx) {
        super.startElement(uri, attributes, ctx);
        BorderListener l = this.listener.get();
        if (l != null) {
            // Attribute names are built from the prefix of namespace -1 rather than through
            // getAttribute.
            String prefix = ctx.getNamespace(-1).getPrefix();
            String tmp = attributes.getValue(prefix + "val");
            // Without a val attribute nothing is reported, even if color or sz are present.
            if (tmp != null) {
                Integer val = borderValues.get(tmp);
                // Unknown border styles fall back to a single line of default size
                int iVal = val == null ? 2 : val.intValue();
                ColorProperty clr = ColorAttributes.parseColor(attributes, ctx, "color", this.context.get());
                String szAttr = attributes.getValue(prefix + "sz");
                // A known style uses sz when present and 4 otherwise; an unknown style always gets
                // 4. For example, val=double sz=12 gives code 4 and size 12, val=foo sz=12 gives
                // code 2 and size 4, and val=single without sz gives code 2 and size 4.
                int szVal = szAttr != null ? val == null ? 4 : ArrayUtils.parseInt(szAttr) : 4;
                // clr is passed as is, without the null check that UnderlineHandler applies.
                l.setBorder(getLocalName(uri, ctx), BorderProperty.create(iVal, szVal, clr));
            }
        }
    }
}
