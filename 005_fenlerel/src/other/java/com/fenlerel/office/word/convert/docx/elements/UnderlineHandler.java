/*
 * Reads a u element into an underline style code and a color for its listener. Style names map to
 * codes through a static table shared by all instances, built by the first constructor and rebuilt
 * after clearCache. The codes do not follow the table's insertion order; for example, single is 1
 * and words is 17.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.ParseContext;
import com.fenlerel.office.OOXML.drawing.context.XmlContextSource;
import com.fenlerel.office.word.convert.docx.handlers.ColorAttributes;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class UnderlineHandler extends ElementHandler {
    static HashMap<String, Integer> underlineValues = null;
    protected WeakReference<XmlContextSource> context;
    /**
     * Weak; if the listener has been collected, startElement does nothing.
     */
    protected WeakReference<UnderlineListener> listener;

    public interface UnderlineListener {
        void setUnderlineStyle(IntProperty intProperty);

        void setColor(ColorProperty colorProperty);
    }

    public static void clearCache() {
        underlineValues = null;
    }

    public UnderlineHandler(UnderlineListener rl, XmlContextSource ctx) {
        super("u");
        // The context supplies the source used when parsing the color attribute.
        this.context = new WeakReference<>(ctx);
        this.listener = new WeakReference<>(rl);
        if (underlineValues == null) {
            underlineValues = new HashMap<>();
            underlineValues.put("none", Integer.valueOf(0));
            underlineValues.put("dash", Integer.valueOf(5));
            underlineValues.put("dashDotDotHeavy", Integer.valueOf(12));
            underlineValues.put("dashDotHeavy", Integer.valueOf(13));
            underlineValues.put("dashedHeavy", Integer.valueOf(14));
            underlineValues.put("dashLong", Integer.valueOf(8));
            underlineValues.put("dashLongHeavy", Integer.valueOf(15));
            underlineValues.put("dotDash", Integer.valueOf(6));
            underlineValues.put("dotDotDash", Integer.valueOf(7));
            underlineValues.put("dotted", Integer.valueOf(4));
            underlineValues.put("dottedHeavy", Integer.valueOf(16));
            underlineValues.put("double", Integer.valueOf(2));
            underlineValues.put("single", Integer.valueOf(1));
            underlineValues.put("thick", Integer.valueOf(3));
            underlineValues.put("wave", Integer.valueOf(9));
            underlineValues.put("wavyDouble", Integer.valueOf(10));
            underlineValues.put("wavyHeavy", Integer.valueOf(11));
            underlineValues.put("words", Integer.valueOf(17));
        }
    }

    @Override
    public void startElement(String uri, Attributes attributes, ParseContext ctx) {
        super.startElement(uri, attributes, ctx);
        UnderlineListener l = this.listener.get();
        if (l != null) {
            String tmp = getAttribute(attributes, "val", ctx);
            if (tmp != null) {
                Integer val = underlineValues.get(tmp);
                // An unknown or missing val makes no style call, unlike BorderHandler, which falls
                // back to a default style.
                if (val != null) {
                    l.setUnderlineStyle(IntProperty.create(val.intValue()));
                }
            }
            // Color is handled independently of val, so a u element with only a color attribute
            // reports just the color. For example, val=wave plus a color gives setUnderlineStyle
            // with code 9 and then setColor.
            ColorProperty clr = ColorAttributes.parseColor(attributes, ctx, "color", this.context.get());
            if (clr != null) {
                l.setColor(clr);
            }
        }
    }
}
