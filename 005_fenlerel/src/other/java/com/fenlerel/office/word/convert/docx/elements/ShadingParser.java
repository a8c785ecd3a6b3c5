/*
 * Reads a shd element and reports its fill colour, second colour and pattern to a ShadingListener,
 * resolving theme colours through an XmlContextSource. Both are held through weak references, and
 * nothing is reported if the listener has been collected. Pattern names are turned into integers
 * through a static lookup table, which is built when first needed.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.ParseContext;
import com.fenlerel.office.OOXML.drawing.theme.XmlContextSource;
import com.fenlerel.office.word.convert.docx.handlers.ColorAttributes;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class ShadingParser extends ElementHandler {
    protected WeakReference<XmlContextSource> target;
    protected WeakReference<ShadingListener> sink;

    /**
     * Shared by all instances. It maps each pattern name to its position in the list below, e.g.
     * "pct25" to 20. The first constructor or lookup after class load, or after clearPatterns,
     * builds it.
     */
    static HashMap<String, Integer> patterns = null;

    /**
     * Building the pattern table here means a lookup in startElement normally finds it ready.
     */
    public ShadingParser(ShadingListener _sink, XmlContextSource _target) {
        super("shd");

        target = new WeakReference<XmlContextSource>(_target);
        sink = new WeakReference<ShadingListener>(_sink);

        ensurePatterns();
    }

    /**
     * Builds the 38 entries on first use, numbering the names from 0 to 37 in the order listed,
     * and returns the shared table.
     */
    private static HashMap<String, Integer> ensurePatterns() {
        if (patterns == null) {
            patterns = new HashMap<String, Integer>();
            patterns.put("nil", 0);
            patterns.put("clear", 1);
            patterns.put("solid", 2);
            patterns.put("horzStripe", 3);
            patterns.put("vertStripe", 4);
            patterns.put("reverseDiagStripe", 5);
            patterns.put("diagStripe", 6);
            patterns.put("horzCross", 7);
            patterns.put("diagCross", 8);
            patterns.put("thinHorzStripe", 9);
            patterns.put("thinVertStripe", 10);
            patterns.put("thinReverseDiagStripe", 11);
            patterns.put("thinDiagStripe", 12);
            patterns.put("thinHorzCross", 13);
            patterns.put("thinDiagCross", 14);
            patterns.put("pct5", 15);
            patterns.put("pct10", 16);
            patterns.put("pct12", 17);
            patterns.put("pct15", 18);
            patterns.put("pct20", 19);
            patterns.put("pct25", 20);
            patterns.put("pct30", 21);
            patterns.put("pct35", 22);
            patterns.put("pct37", 23);
            patterns.put("pct40", 24);
            patterns.put("pct45", 25);
            patterns.put("pct50", 26);
            patterns.put("pct55", 27);
            patterns.put("pct60", 28);
            patterns.put("pct62", 29);
            patterns.put("pct65", 30);
            patterns.put("pct70", 31);
            patterns.put("pct75", 32);
            patterns.put("pct80", 33);
            patterns.put("pct85", 34);
            patterns.put("pct87", 35);
            patterns.put("pct90", 36);
            patterns.put("pct95", 37);
        }
        return patterns;
    }

    /**
     * Drops the shared table; the next parser constructed or lookup rebuilds it.
     */
    public static void clearPatterns() {
        patterns = null;
    }

    /**
     * Each setter is called only when its attribute yields a value, so a listener may get none,
     * some or all of them for one element.
     */
    public static interface ShadingListener {
        public void setColor2(ColorProperty c);
        public void setFillColor(ColorProperty fillColor);
        public void setPattern(IntProperty pattern);
    }

    @Override
    public void startElement(String uri, Attributes atts,
            ParseContext context) {
        super.startElement(uri, atts, context);

        ShadingListener sinkListener = sink.get();
        if (sinkListener != null) {
            // All attributes are looked up with the prefix of namespace -1.
            String prefix = context.getNamespace(-1).getPrefix();

            String themeFill = atts.getValue(prefix + "themeFill");
            String fill = atts.getValue(prefix + "fill");

            // A fill colour is built when either themeFill or fill is present; the tint and shade
            // are passed along even if absent.
            if (themeFill != null || fill != null) {
                String themeFillTint = atts.getValue(prefix + "themeFillTint");
                String themeFillShade = atts.getValue(prefix + "themeFillShade");

                ColorProperty color = ColorAttributes.createFillColor(themeFill, themeFillTint, themeFillShade, fill, target.get());
                sinkListener.setFillColor(color);
            }

            // Unlike the fill, the color attribute is read by ColorAttributes.readColor, and only
            // a non-null result is reported.
            ColorProperty color = ColorAttributes.readColor(atts, context, "color",
                    target.get());
            if (color != null)
                sinkListener.setColor2(color);

            String patternVal = atts.getValue(prefix + "val");
            if (patternVal != null) {
                // Looked up through ensurePatterns, so the table is rebuilt here if clearPatterns
                // ran; for example val="horzStripe" reports 3.
                Integer patternInt = ensurePatterns().get(patternVal);
                // A name not in the table, such as pct99, reports no pattern at all rather than a
                // default.
                if (patternInt != null)
                    sinkListener.setPattern(IntProperty.create(patternInt));
            }
        }
    }
}
