/*
 * Animates a color attribute of a shape or text range between a start and an end color.
 * onEasingSet reads the attribute name from the first variant, but only when that variant has type
 * 3, and it copies the element type into shapeInfo. apply computes each end color once and then
 * reuses it. It then interpolates with getProgress and writes the result back through
 * PropertyRegistry under the same attribute name. ColorMath supplies the channel clamping and the
 * record-to-color conversions that every computation here relies on.
 */
package com.fenlerel.office.powerpoint.timingtree;

import android.graphics.Color;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.powerpoint.AnimationContext;
import com.fenlerel.util.ColorUtils;

import java.util.List;

import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.ColorValue;
import org.apache.poi.hslf.record.TimeColorBehaviorAtom;
import org.apache.poi.hslf.record.cv;
import org.apache.poi.hslf.record.VariantAtom;
import org.apache.poi.hslf.record.VariantList;
import org.apache.poi.hslf.record.TimeVisualElement;

public class ColorBehavior extends AbstractBehaviorNode<TimeColorBehaviorAtom> {

    // start/end: either end of the animation
    // current: the interpolated value

    private int startRgb;
    /**
     * Both ends are computed lazily in apply and stay null while unavailable. While either is
     * null, apply writes nothing and retries on its next call.
     */
    private ArgbColor startColor;
    private ArgbColor endColor;

    /**
     * Key used both to read the start value and to write the current color through
     * PropertyRegistry. It stays null if onEasingSet finds no string variant.
     */
    private String attributeName;

    public ColorBehavior(long durationInMillis, AbstractBehaviorContainer<?> container, org.apache.poi.hslf.b.w shape, List<cv> modifiers, AnimationContext _context) {
        super(durationInMillis, container, shape, modifiers, _context);
    }

    /**
     * Stateless static helpers shared by the start, end and current color computations.
     */
    public static class ColorMath {
        // out of range values wrap around when useOverflow is set, otherwise they are clamped
        public static int clampChannel(int value, boolean useOverflow) {
            // A single wrap of 256 is applied: 300 becomes 44 with overflow and 255 without, and
            // -10 becomes 246 or 0. A value above 511 or below -256 therefore remains out of range
            // after one pass.
            if(value > 0xFF)
                value = useOverflow? value - 0x100 : 0xFF;
            if(value < 0)
                value = useOverflow? value + 0x100 : 0;

            return value;
        }

        /**
         * Adds the record to a base color according to its color model. Model 0 adds the record's
         * RGB components. Model 1 adds hue, luminance and saturation in HLS space. Model 2 adds
         * the RGB of the value palette.zs returns for the record's index. Any other model returns
         * null.
         */
        public static ArgbColor blend(ArgbColor left, org.apache.poi.hslf.record.g palette, ColorValue c) {
            ArgbColor result = null;

            if(c.getColorModel() == 0) {
                int cr, cg, cb;
                // RGB channels saturate: a left red of 200 plus a record red of 100 gives 300,
                // which is clamped to 255.
                cr = left.getRed() + c.getRed();
                cg = left.getGreen() + c.getGreen();
                cb = left.getBlue() + c.getBlue();
                int argb = Color.rgb(clampChannel(cr, false), clampChannel(cg, false), clampChannel(cb, false));
                result = new ArgbColor(argb);
            } else if(c.getColorModel() == 1) {
                // additive effect on the packed HLS components
                int argb = ColorUtils.rgbToHls(left.getArgb());
                int cr, cg, cb, tmp;

                tmp = argb >> 16 & 0xFF;
                // Hue wraps instead of clamping, so 250 plus 20 gives 14. Luminance and saturation
                // clamp to 0..255.
                cr = clampChannel(tmp + c.getHue(), true);

                tmp = argb >> 8 & 0xFF;
                cg = clampChannel(tmp + c.getLuminance(), false);

                tmp = argb & 0xFF;
                cb = clampChannel(tmp + c.getSaturation(), false);

                int rgb = ColorUtils.hlsToRgb(cr, cg, cb);
                result = new ArgbColor(rgb);
            } else if(c.getColorModel() == 2) {
                int index = c.getIndex();
                int cr, cg, cb, argb;

                argb = palette.zs(index);
                cr = left.getRed() + Color.red(argb);
                cg = left.getGreen() + Color.green(argb);
                cb = left.getBlue() + Color.blue(argb);
                result = new ArgbColor(Color.rgb(clampChannel(cr, false), clampChannel(cg, false), clampChannel(cb, false)));
            }

            return result;
        }

        /**
         * Converts a record without blending. Model 0 uses its RGB components directly and model 2
         * uses the palette.zs value for its index. Model 1 and any other model return null, which
         * leaves that end null, so apply writes nothing.
         */
        public static ArgbColor fromColorRecord(ColorValue color, org.apache.poi.hslf.record.g p) {
            ArgbColor result = null;

            if(color.getColorModel() == 0) {
                result = new ArgbColor(
                        color.getRed(),
                        color.getGreen(),
                        color.getBlue());

            } else if(color.getColorModel() == 2) {
                int index = color.getIndex();
                int argb = p.zs(index);
                result = new ArgbColor(argb);
            }

            return result;
        }
    }

    /**
     * With a by color, the end is that record converted directly. Otherwise the from color is
     * blended onto the start color, so startColor must already be set, which the order of steps in
     * apply ensures.
     */
    private ArgbColor computeEndColor() {
        TimeColorBehaviorAtom behaviorAtom = container.getBehaviorAtom();
        ColorValue by = behaviorAtom.getByColor();
        ColorValue from = behaviorAtom.getFromColor();

        org.apache.poi.hslf.record.g palette = _shape.Vy().aIQ();

        if(by == null) {
            // no "by" color -> use the "from" color as an addition to the start color
            if(from == null)
                return null;

            if(startColor == null)
                return null;

            return ColorMath.blend(startColor, _shape.Vy().aIQ(), from);
        }

        return ColorMath.fromColorRecord(by, palette);
    }

    private ArgbColor computeCurrentColor() {
        ArgbColor current;

        TimeColorBehaviorAtom behaviorAtom = container.getBehaviorAtom();
        boolean isHSL = behaviorAtom.getHslDirectionFlag();
        // The HLS branch needs both the direction flag and a from color of model 1. It scales each
        // from component by progress and adds it to startRgb, so at progress 0.5 a from hue of 40
        // advances the hue by 20.
        if(isHSL && behaviorAtom.getFromColor() != null && behaviorAtom.getFromColor().getColorModel() == 1) {
            // reinterpret the "from" value as HLS coordinates and do an additive effect

            ColorValue from = behaviorAtom.getFromColor();

            int cr, cg, cb, tmp;

            tmp = (int) ((startRgb >> 16 & 0xFF) + from.getHue() * getProgress());
            cr = ColorMath.clampChannel(tmp, true);

            tmp = (int) ((startRgb >> 8 & 0xFF) + from.getLuminance() * getProgress());
            cg = ColorMath.clampChannel(tmp, false);

            tmp = (int) ((startRgb & 0xFF) + from.getSaturation() * getProgress());
            cb = ColorMath.clampChannel(tmp, false);

            int rgb = ColorUtils.hlsToRgb(cr, cg, cb);
            ArgbColor nwc = new ArgbColor(rgb);
            current = new ArgbColor(nwc.getRed(), nwc.getGreen(), nwc.getBlue(), startColor.getAlpha());
        } else {
            // subtract the two colors and interpolate the resulting composite color
            int sr, sg, sb;

            int deltaRed, deltaGreen, deltaBlue;

            // Example: start red 100, end red 200 and progress 0.25 give a delta of 25 and red
            // 125. The int cast truncates toward zero, and alpha always comes from the start
            // color.
            deltaRed = (int) ((endColor.getRed() - startColor.getRed()) * getProgress());
            deltaGreen = (int) ((endColor.getGreen() - startColor.getGreen()) * getProgress());
            deltaBlue = (int) ((endColor.getBlue() - startColor.getBlue()) * getProgress());

            sr = deltaRed + startColor.getRed();
            sg = deltaGreen + startColor.getGreen();
            sb = deltaBlue + startColor.getBlue();

            current = new ArgbColor(sr, sg, sb, startColor.getAlpha());
        }

        return current;
    }

    /**
     * Uses the record from getToColor when present. Otherwise it reads the attribute's current
     * value from PropertyRegistry and casts it to ArgbColor, so attributeName must already be set
     * by onEasingSet.
     */
    private ArgbColor computeStartColor() {
        org.apache.poi.hslf.record.g palette = _shape.Vy().aIQ();
        ArgbColor sc = null;

        TimeColorBehaviorAtom behaviorAtom = container.getBehaviorAtom();

        ColorValue from = behaviorAtom.getToColor();
        if(from == null) {
            sc = (ArgbColor) PropertyRegistry.getValue(attributeName, shapeInfo);
        } else {
            sc = ColorMath.fromColorRecord(from, palette);
        }

        return sc;
    }

    @Override
    public void apply() {
        super.apply();

        // startRgb is filled together with startColor because the HLS branch of
        // computeCurrentColor reads the start only in that packed form.
        if(startColor == null) {
            startColor = computeStartColor();
            if(startColor != null)
                startRgb = ColorUtils.rgbToHls(startColor.getArgb());
        }

        if(endColor == null)
            endColor = computeEndColor();

        if(startColor == null || endColor == null)
            return;

        ArgbColor current = computeCurrentColor();

        PropertyRegistry.setValue(attributeName, shapeInfo, current);
    }

    @Override
    public void setTextRange(int column, int endLetter) {
        super.setTextRange(column, endLetter);
        apply();
    }

    @Override
    protected void onEasingSet() {
        // The finally block runs super.onEasingSet even when the variant list is empty or the
        // variant is not a string. In those cases attributeName and animationType are left
        // unchanged.
        try {
        VariantList vq = container.getTimeBehavior().getVariantList();
        if (vq.getVariantCount() == 0) {
            return;
        }

        VariantAtom atom = vq.getVariant(0);
        if(atom.getType() != 3) {
            return;
        }

        attributeName = (String) atom.getValue();

        TimeVisualElement source = container.getTimeBehavior().getClientVisualElement().getElement();

        // update the animationType
        shapeInfo.animationType = source.getType();

        } finally {
        super.onEasingSet();
        }
    }

}
