/*
 * Resolves character formatting for a span and writes it to the TextStyle returned by the canvas's
 * getLayer. Each attribute is looked up through findProperty, which prefers the span's own
 * properties and falls back to a default source. A setter runs only for attributes found, so
 * anything unresolved keeps the layer's earlier value. The other helpers read underline type and
 * colour the same way and pick the smaller or larger of two int properties.
 */
package com.fenlerel.office.word.fields;

import android.graphics.Color;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.PropertySource;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.view.render.PageCanvas;
import com.fenlerel.office.word.view.render.TextStyle;

public class SpanPropertyUtils
{
    /**
     * Applies all set properties from the given {@link PropertySource} to the
     * given {@link PageCanvas}.  If a property isn't set in the specified {@link PropertySource}
     * then the default span properties apply.
     */
    public static void applySpanProperties(DocumentModel wd, PageCanvas pc, PropertySource props)
    {
        applySpanPropertyPair(wd, pc, props, SpanProperties.defaultSpanProperties);
    }

    /**
     * Applies all set properties from the given {@link PropertySource} to the
     * given {@link PageCanvas}.
     */
    public static void applySpanPropertiesNoDefault(DocumentModel wd, PageCanvas pc, PropertySource props)
    {
        // With no default source only attributes set in props change the layer; everything else
        // stays as it was before the call.
        applySpanPropertyPair(wd, pc, props, null);
    }

    /**
     * Either source may be null, and with both null every lookup fails and the layer is left
     * untouched.
     */
    public static void applySpanPropertyPair(DocumentModel wd, PageCanvas pc, PropertySource mainProps, PropertySource defProps)
    {
        TextStyle tl = pc.getLayer();

        // charStyleId holds an index that DocumentModel turns into a font name through
        // getFontNameAt.
        IntProperty p = (IntProperty)findProperty(SpanProperties.charStyleId, mainProps, defProps);
        if (p != null)
            tl.setFontName(wd.getFontNameAt(p.getValue()));

        BooleanProperty bp = (BooleanProperty)findProperty(SpanProperties.bold, mainProps, defProps);
        if (bp != null)
            tl.setBold(bp.getValue());

        bp = (BooleanProperty)findProperty(SpanProperties.italic, mainProps, defProps);
        if (bp != null)
            tl.setItalic( bp.getValue());

        IntProperty fs = (IntProperty)findProperty(SpanProperties.fontSize, mainProps, defProps);
        // The stored size passes through the canvas's scaleValue first, so the layer holds a
        // canvas-scaled size.
        if (fs != null)
            tl.setFontSize(pc.scaleValue(fs.getValue()));

        ColorProperty cp = (ColorProperty)findProperty(SpanProperties.fontColor, mainProps, defProps);
        if (cp != null)
        {
            // An automatic colour is drawn as black; otherwise the stored colour value is used as
            // is.
            if (cp.isAutocolor())
                tl.setColor(Color.BLACK);
            else
                tl.setColor(cp.getColor());
        }

        IntProperty dst = (IntProperty)findProperty(SpanProperties.doubleStrikeType, mainProps, defProps);
        if (dst != null)
            tl.setScriptLevel(dst.getValue());

        IntProperty krng = (IntProperty)findProperty(SpanProperties.charSpacing, mainProps, defProps);
        if (krng != null)
            tl.setKerning(krng.getValue());

        // scaleWidth is a percentage: 150 becomes a factor of 1.5, and 100 leaves width unchanged.
        IntProperty sc = (IntProperty)findProperty(SpanProperties.scaleWidth, mainProps, defProps);
        if (sc != null)
            tl.setScale(sc.getValue()/100.0f);

        IntProperty ep = (IntProperty)findProperty(SpanProperties.characterSpacingValue, mainProps, defProps);
        if (ep != null)
            tl.setExtraSpacing(pc.tenthsToPixels(ep.getValue()));

        // Any verticalAlign property, including 0, first clears the previous script position; only
        // nonzero values then set a new one.
        IntProperty fhp2 = (IntProperty)findProperty(SpanProperties.verticalAlign, mainProps, defProps);
        if (fhp2 != null)
            tl.clearScriptPosition();
        if (fhp2 != null && fhp2.getValue() != 0)
        {
            // 3 gives subscript, 4 double strike, and 2 or any other nonzero value superscript,
            // because default shares the superscript branch.
            switch (fhp2.getValue())
            {
                case 2: // superscript
                default:
                    tl.setSuperscript(true);
                    if (tl.getColor() == Color.BLACK)
                        tl.setColor(Color.WHITE);
                    break;
                case 3: // subscript
                    tl.setSubscript(true);
                    if (tl.getColor() == Color.BLACK)
                        tl.setColor(Color.WHITE);
                    break;
                case 4: // double strike
                    tl.setDoubleStrike(true);
                    break;
            }
        }

        // The outlined property, when present, resets caps mode to 0; true then selects mode 2,
        // and false lets a true shadowed property select mode 1. If outlined is absent, shadowed
        // is never read and the caps mode stays as it was.
        BooleanProperty bpout = (BooleanProperty)findProperty(SpanProperties.outlined, mainProps, defProps);
        if (bpout != null)
        {
            tl.setCapsMode(0);
            if (bpout.getValue())
            {
                tl.setCapsMode(2);
            }
            else
            {
                BooleanProperty bpshad = (BooleanProperty)findProperty(SpanProperties.shadowed, mainProps, defProps);
                if (bpshad != null && bpshad.getValue())
                    tl.setCapsMode(1);
            }
        }

        sc = (IntProperty)findProperty(SpanProperties.scaleWidth, mainProps, defProps);
        if (sc != null)
            tl.setScale(sc.getValue()/100.0f);

        ep = (IntProperty)findProperty(SpanProperties.characterSpacingValue, mainProps, defProps);
        if (ep != null)
            tl.setExtraSpacing(pc.tenthsToPixels(ep.getValue()));
    }

    /**
     * Reads underlineType from props or the default span properties; the value is read without a
     * null check, so one of them must define it.
     */
    public static int getIntPropertyValue(ElementProperties props)
    {
        IntProperty ctpi = (IntProperty)findProperty(SpanProperties.underlineType, props, SpanProperties.defaultSpanProperties);
        return ctpi.getValue();
    }

    /**
     * An underline colour that is unset or automatic gives way to the font colour from props or
     * the defaults; if that is automatic too, black is returned. For example, automatic underline
     * on red text returns red.
     */
    public static int getColorPropertyValue(ElementProperties props)
    {
        ColorProperty catcm = (ColorProperty)props.getPropertyIfSet(SpanProperties.underlineColor);
        if (catcm == null || catcm.isAutocolor())
            catcm = (ColorProperty)findProperty(SpanProperties.fontColor, props, SpanProperties.defaultSpanProperties);
        return catcm.isAutocolor() ? Color.BLACK : catcm.getColor();
    }

    /**
     * mainProps wins when it has the property set; otherwise defProps is asked, and a null source
     * is skipped. With mainProps lacking bold and defProps setting it false, the result is the
     * default's false.
     */
    private static Property findProperty(int index, PropertySource mainProps, PropertySource defProps)
    {
        Property res = null;
        if (mainProps != null)
            res = mainProps.getPropertyIfSet(index);
        if (res == null && defProps != null)
            return defProps.getPropertyIfSet(index);
        return res;
    }

    /**
     * Performs min operation on the given int properties.
     * @param p1 the first property operand.
     * @param p2 the second property operand.
     * @return the result int property of type min(p1, p2) or <code>null</code>
     */
    public static Property minProperty(Property p1, Property p2)
    {
        // A single non-null operand is returned whatever its type; equal values return p2; two
        // non-null operands that are not both IntProperty give null.
        Property result = null;
        if (p1 == null && p2 == null)
            result = null;
        else if (p1 != null && p2 == null)
            result = p1;
        else if (p1 == null && p2 != null)
            result = p2;
        else if (p1 instanceof IntProperty && p2 instanceof IntProperty)
            result = (((IntProperty)p1).getValue() < ((IntProperty) p2).getValue()) ? p1 : p2;
        else
            result = null;
        return result;
    }

    /**
     * Performs max operation on the given int properties.
     * @param p1 the first property operand.
     * @param p2 the second property operand.
     * @return the result int property of type max(p1, p2) or <code>null</code>
     */
    public static Property maxProperty(Property p1, Property p2)
    {
        // Same rules as minProperty with the comparison reversed; on equal values p2 is returned.
        Property result = null;
        if (p1 == null && p2 == null)
            result = null;
        else if (p1 != null && p2 == null)
            result = p1;
        else if (p1 == null && p2 != null)
            result = p2;
        else if (p1 instanceof IntProperty && p2 instanceof IntProperty)
            result = (((IntProperty)p1).getValue() > ((IntProperty) p2).getValue()) ? p1 : p2;
        else
            result = null;
        return result;
    }
}
