/*
 * Maps animated property names to PropertyHandler objects that read or write a shape through a
 * ShapeAnimation.ShapeInfo. The registry is static and built on the first call to any public
 * method, and lookups ignore case. setProperty converts string values first: geometry, rotation
 * and font-size values are evaluated as expressions, and visibility values that are not strings
 * become "hidden". ColorProperty routes fill, text and line colors to the shape or to text spans,
 * and switches to text color for animation type 2.
 */
package com.fenlerel.office.powerpoint.timingtree;

import android.text.style.ForegroundColorSpan;

import com.fenlerel.android.text.ScaledSpannableStringBuilder;
import com.fenlerel.drawing.ColorValue;
import com.fenlerel.office.exceptions.EvaluationException;
import com.fenlerel.office.exceptions.ExpressionParseException;
import com.fenlerel.util.ExpressionTree;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hslf.model.ai;
import org.apache.poi.hslf.model.at;
import org.apache.poi.hslf.model.w;

public class TimingProperties
{
    public static interface PropertyHandler<T>
    {
        public void set(T value, ShapeAnimation.ShapeInfo info);

        public T get(ShapeAnimation.ShapeInfo info);
    }

    /**
     * Null until initHandlers runs; after that it is filled once and never changed.
     */
    private static Map<String, PropertyHandler<?>> handlers;

    private static void initHandlers()
    {
        if (handlers == null)
        {
            handlers = new HashMap<String, PropertyHandler<?>>();
            // Eight names share GeometryAnimator and are told apart only by the index passed in.
            register("ppt_x", new PropertyKinds.GeometryAnimator(0));
            register("ppt_y", new PropertyKinds.GeometryAnimator(1));
            register("ppt_w", new PropertyKinds.GeometryAnimator(2));
            register("ppt_h", new PropertyKinds.GeometryAnimator(3));
            register("xshear", new PropertyKinds.GeometryAnimator(6));
            register("yshear", new PropertyKinds.GeometryAnimator(7));
            register("ScaleX", new PropertyKinds.GeometryAnimator(4));
            register("ScaleY", new PropertyKinds.GeometryAnimator(5));
            register("fillcolor", new ColorProperty(0));
            register("style.opacity", new PropertyKinds.AlphaAnimator());
            register("style.rotation", new PropertyKinds.RotationAnimator());
            register("style.visibility", new PropertyKinds.VisibilityAnimator());
            register("style.color", new ColorProperty(1));
            register("style.fontSize", new PropertyKinds.FontSizeAnimator());
            register("style.fontWeight", new PropertyKinds.BoldAnimator());
            register("style.fontStyle", new PropertyKinds.ItalicAnimator());
            register("style.textEffectEmboss", new PropertyKinds.EmbossAnimator());
            register("style.textShadow", new PropertyKinds.TextShadowAnimator());
            register("style.textTransform", new PropertyKinds.TextTransformAnimator());
            register("style.textDecorationUnderline",
                    new PropertyKinds.UnderlineAnimator());
            register("style.textEffectOutline", new PropertyKinds.OutlineAnimator());
            register("style.textDecorationLineThrough",
                    new PropertyKinds.LineThroughAnimator());
            register("imageData.cropTop", new PropertyKinds.CropTopAnimator());
            register("fill.on", new PropertyKinds.FillOnAnimator());
            register("fill.type", new PropertyKinds.FillTypeAnimator());
            register("fill.method", new PropertyKinds.FillMethodAnimator());
            register("stroke.on", new PropertyKinds.BooleanPropertyAnimator());
            register("stroke.color", new ColorProperty(2));
            register("stroke.linestyle", new PropertyKinds.LineStyleAnimator());
            register("stroke.dashstyle", new PropertyKinds.DashStyleAnimator());
            register("stroke.filltype", new PropertyKinds.StrokeFillTypeAnimator());
            register("stroke.startArrow", new PropertyKinds.StartArrowAnimator());
            register("stroke.endArrow", new PropertyKinds.EndArrowAnimator());
            register("stroke.startArrowWidth", new PropertyKinds.StartArrowWidthAnimator());
            register("stroke.startArrowLength", new PropertyKinds.StartArrowLengthAnimator());
            register("stroke.endArrowWidth", new PropertyKinds.EndArrowWidthAnimator());
            register("stroke.endArrowLength", new PropertyKinds.EndArrowLengthAnimator());
            register("shadow.on", new PropertyKinds.ShadowOnAnimator());
            register("shadow.type", new PropertyKinds.ShadowTypeAnimator());
            register("skew.on", new PropertyKinds.SkewOnAnimator());
            register("extrusion.on", new PropertyKinds.ExtrusionOnAnimator());
            register("extrusion.type", new PropertyKinds.ExtrusionTypeAnimator());
            register("extrusion.render", new PropertyKinds.ExtrusionRenderAnimator());
            register("extrusion.plane", new PropertyKinds.ExtrusionPlaneAnimator());
            register(
                    "extrusion.lockrotationcenter", new PropertyKinds.ExtrusionLockRotationCenterAnimator());
            register(
                    "extrusion.autorotationcenter", new PropertyKinds.ExtrusionAutoRotationCenterAnimator());
            register("extrusion.colormode", new PropertyKinds.ExtrusionColorModeAnimator());
        }
    }

    private static void register(String name, PropertyHandler<?> handler)
    {
        // Keys are stored lower-cased, so "ScaleX" is kept as "scalex" and is found for any
        // casing.
        handlers.put(name.toLowerCase(), handler);
    }

    public static boolean isColorProperty(String name)
    {
        initHandlers();
        PropertyHandler<?> handler = handlers.get(name.toLowerCase());
        if (handler == null)
            return false;
        if (handler instanceof ColorProperty)
            return true;
        return false;
    }

    public static boolean hasProperty(String name)
    {
        initHandlers();
        return handlers.containsKey(name.toLowerCase());
    }

    @SuppressWarnings("unchecked")
    public static <ValueType> void setProperty(String name,
                                               ShapeAnimation.ShapeInfo info, ValueType _value)
    {
        initHandlers();
        name = name.toLowerCase();
        PropertyHandler<ValueType> handler = (PropertyHandler<ValueType>) handlers
                .get(name);
        if (handler == null)
            return;

        // numeric properties may be given as expressions
        if (((handler instanceof PropertyKinds.GeometryAnimator)
                || (handler instanceof PropertyKinds.RotationAnimator) || (handler instanceof PropertyKinds.FontSizeAnimator))
                && (_value instanceof String))
            _value = (ValueType) (Float) evaluateExpression((String) _value);
        else if (handler instanceof PropertyKinds.VisibilityAnimator)
            _value = (ValueType) (_value instanceof String ? (String) _value
                    : "hidden");

        handler.set(_value, info);
    }

    private static float evaluateExpression(String expression)
    {

        float result = 0;

        ExpressionTree tree = null;
        try
        {
            tree = ExpressionTree.parse(expression);
        }
        catch (ExpressionParseException e)
        {
            e.printStackTrace();
            return result;
        }

        try
        {
            double res = tree.evaluate(new ExpressionTree.VariableResolver()
            {

                @Override
                public double getVariableValue(String arg0)
                {
                    return 0.0;
                }

                @Override
                public boolean isVariable(String stt_variable)
                {
                    return false;
                }
            });

            result = (float) res;
        }
        catch (EvaluationException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <ValueType> ValueType getProperty(String name,
                                                    ShapeAnimation.ShapeInfo info)
    {
        initHandlers();
        name = name.toLowerCase();
        PropertyHandler<ValueType> handler = (PropertyHandler<ValueType>) handlers
                .get(name);
        if (handler == null)
            return null;
        return handler.get(info);
    }

    private static class ColorProperty implements PropertyHandler<ColorValue>
    {

        // 0: fill color, 1: text color, 2: line color
        private int type;

        @Override
        public void set(ColorValue value, ShapeAnimation.ShapeInfo info)
        {
            setColor(value, info);
        }

        @Override
        public ColorValue get(ShapeAnimation.ShapeInfo info)
        {
            return getColor(info);
        }

        public ColorProperty(int type) 
        {
            this.type = type;
        }

        private int getType(int animationType)
        {
            switch (animationType)
            {
                case 2:
                    if (type != 0 && type != 2)
                        break;
                    return 1;
            }
            return type;
        }

        public void setColor(ColorValue value, ShapeAnimation.ShapeInfo info)
        {
            switch (getType(info.animationType))
            {
                case 0:
                    info._shape.boi().e(value);
                    break;
                case 1:
                    if (info._shape instanceof at) {
                        // The span covers only startLetter to endLetter and goes through
                        // setAnimationSpan on the painted text. Non-at shapes get nothing.
                        ScaledSpannableStringBuilder sb = ((at)info._shape).bpP().b(info.context);
                        if (sb != null)
                            sb.setAnimationSpan(
                                new ForegroundColorSpan(value.getArgb()), info.startLetter, info.endLetter, 17);
                    }
                    break;
                case 2:
                    // When this check passes but the shape is not an ai, no color is written.
                    if (info._shape.c((short) 508, false)) {
                        if (info._shape instanceof ai) {
                            ((ai)info._shape).h(value);
                        }
                    } else {
                        info._shape.g(value);
                    }
                    break;
            }
        }

        private static boolean isTextShape(w shape) {
            return shape.c((short) 0x01BB, false);
        }

        public ColorValue getColor(ShapeAnimation.ShapeInfo info)
        {
            ColorValue getValue;
            switch (getType(info.animationType)) {
                case 0:
                    // A fill color is read only when this check passes; otherwise DEFAULT is
                    // returned.
                    if (isTextShape(info._shape)) {
                        getValue = info._shape.boi().bmA();
                        break;
                    }
                    getValue = ColorValue.DEFAULT;
                    break;
                case 1:
                    if (!(info._shape instanceof at)) {
                        getValue = ColorValue.DEFAULT;
                        break;
                    }
                    at tshape = (at)info._shape;
                    // The base text color comes from the first entry of bpV(), or from the shape
                    // when there is none. A color span already set in the letter range overrides
                    // it, so a color set earlier by animation is read back.
                    if (tshape.bpV().bpz().length == 0 ||
                            tshape.bpV().El(0) == null) {
                        getValue = new ColorValue(info._shape.auB().bnf().bqE());
                    } else {
                        getValue = tshape.bpV().El(0).bvD();
                    }
                    ScaledSpannableStringBuilder sb = tshape.bpP().b(info.context);
                    if (sb != null) {
                        ForegroundColorSpan[] spans = (ForegroundColorSpan[])sb.getSpans(
                                info.startLetter, info.endLetter, ForegroundColorSpan.class);
                        if (spans != null && spans.length != 0) {
                            // Takes the last span that getSpans returns for the range.
                            getValue = new ColorValue(spans[spans.length - 1].getForegroundColor());
                            break;
                        }
                    }
                    break;
                case 2:
                    // Non-ai shapes, or an ai returning null, yield DEFAULT.
                    if (info._shape instanceof ai) {
                        getValue = ((ai)info._shape).asD();
                        if (getValue != null) {
                            break;
                        }
                    }
                    getValue = ColorValue.DEFAULT;
                    break;
                default:
                    getValue = null;
                    break;
            }
            return getValue;
           }
    }
}
