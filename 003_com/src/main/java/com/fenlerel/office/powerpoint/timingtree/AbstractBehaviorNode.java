/*
 * Base timeline node for one animation behavior on a shape. The constructor reads optional ease
 * control points, works out which letters the behavior covers from the record's visual element or
 * from the shape's painted text, and precomputes the ease curve. seekTo only stores a time;
 * subclasses call getProgress inside apply to turn that time into an eased fraction and write it
 * to the shape. inInitialize is raised only while resetChildren or setRange runs, so subclasses
 * can tell a reset pass from normal playback.
 */
package com.fenlerel.office.powerpoint.timingtree;

import android.graphics.Color;
import android.util.Log;

import com.fenlerel.android.drawing.ScaledSpannableBuilder;
import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.powerpoint.AnimationContext;
import com.fenlerel.util.ColorVector;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hslf.b.ag;
import org.apache.poi.hslf.b.ao;
import org.apache.poi.hslf.b.ap;
import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.cv;
import org.apache.poi.hslf.record.TimeVisualElement;
import org.apache.poi.hslf.record.do_;

public abstract class AbstractBehaviorNode<T extends org.apache.poi.hslf.record.RawAtom> implements AnimationNode {

    /**
     * Describes what a behavior targets: the shape, the context and, for text, a letter range.
     * equals and hashCode use only startLetter and endLetter, so FunctionProcessor's per-range
     * cache treats two infos with equal ranges as one key.
     */
    public static class ShapeInfo {

        /**
         * Read from the visual element's getType(); the value 2 marks a letter range, and
         * setTextRange forces it to 2.
         */
        public int animationType;
        public boolean isTextRange;
        public int startLetter;
        public int endLetter;
        public w _shape;
        public AnimationContext context;
        /**
         * Set when the range is the whole painted text of an at shape, from letter 0 to the text
         * length.
         */
        public boolean isShapeRange;

        @Override
        public int hashCode() {
            return ag.eA(startLetter, endLetter);
        }

        @Override
        public boolean equals(final Object obj) {
            if ((obj == null) || (getClass() != obj.getClass()))
                return false;
            final ShapeInfo sRange = (ShapeInfo) obj;

            return ((startLetter == sRange.startLetter) &&
                    (endLetter == sRange.endLetter));
        }

        @Override
        public String toString() {
            return "ShapeInfo " +
                            "(" +
                            "animationType: [" + animationType + "] " +
                            "startLetter [" + startLetter + "] " +
                            "endLetter [" + endLetter + "]" +
                            ")";
        }
    }

    private boolean ended = false;
    private boolean started = false;
    /**
     * Raised by startState and returned by isReady.
     */
    private boolean skipped;
    protected ShapeInfo shapeInfo = new ShapeInfo();
    /**
     * Last time passed to seekTo, in the same unit as duration; getProgress divides it by
     * duration.
     */
    protected long currentTime;
    protected long duration;
    protected AbstractBehaviorContainer<T> container;
    /**
     * True only while resetChildren or setRange runs; AnimateNode passes it to
     * FunctionProcessor.update as the initial flag.
     */
    protected boolean inInitialize;
    protected w _shape;


    public AbstractBehaviorNode(long duration, AbstractBehaviorContainer<?> container, w shape, AnimationContext context) {
        this(duration, container, shape, null, context);
    }

    /**
     * Order matters: control points are read first and computeCoefficients runs last, and
     * shapeInfo._shape is set before the letter-range block casts it. A type-2 element is assumed
     * to belong to an at shape, because that block casts shapeInfo._shape to at whenever
     * isTextRange stays set.
     */
    public AbstractBehaviorNode(long duration, AbstractBehaviorContainer<?> container, w shape, List<cv> controls, AnimationContext context) {
        this.duration = duration;
        this.container = castContainer(container);
        _shape = shape;

        if (controls != null) {
            readControlPoints(controls);
        }

        shapeInfo._shape = _shape;

        TimeVisualElement element = this.container.getTimeBehavior().getClientVisualElement().getElement();
        shapeInfo.animationType = element.getType();

        shapeInfo.isTextRange = shapeInfo.animationType == 2;

        // A do_ element supplies its letters directly; this branch leaves isShapeRange false and
        // skips the at branch below.
        if (shapeInfo.isTextRange && element instanceof do_) {
            do_ mediaSource = (do_) element;
            shapeInfo.startLetter = mediaSource.aQf();
            shapeInfo.endLetter = mediaSource.aQg() - 1;
        } else if (_shape instanceof at) {
            at bshape = (at) _shape;
            ScaledSpannableBuilder text = new ap(bshape, bshape.Vy().aJX(), 1.0f).b(context);

            // No painted text, so neither range applies and the block below is skipped.
            if (text == null) {
                shapeInfo.isTextRange = false;
                shapeInfo.isShapeRange = false;
            } else {
                shapeInfo.startLetter = 0;
                shapeInfo.endLetter = text.toString().length();
                shapeInfo.isShapeRange = true;
            }
        }

        if (shapeInfo.isTextRange || shapeInfo.isShapeRange) {
            at baseShape = (at) shapeInfo._shape;
            ao tracker = baseShape.aLu();

            // When aLu() returns null, a new ao built from the painted text is passed to a() on
            // the shape; resetState later passes null to the same a().
            if (tracker == null) {
                ScaledSpannableBuilder spannableBuilder = new ap(baseShape, baseShape.Vy().aJX(), 1.0f).b(context);
                if (spannableBuilder == null) {
                    // no painted text
                    shapeInfo.isTextRange = false;
                } else {
                    tracker = new ao(spannableBuilder.toString());
                    baseShape.a(tracker);
                }
            }

            if (tracker != null)
                tracker.eB(shapeInfo.startLetter, shapeInfo.endLetter);
        }

        shapeInfo.context = context;

        computeCoefficients();
    }

    /**
     * Type-3 atoms set controlX1 and type-4 atoms set controlY1. Other types are ignored, and a
     * later atom of the same type overwrites an earlier one.
     */
    private void readControlPoints(List<cv> controls) {
        for (cv atom : controls) {
            if (atom.getType() == 3) {
                controlX1 = atom.aOW();
            } else if (atom.getType() == 4) {
                controlY1 = atom.aOW();
            }
        }
    }

    /**
     * Both stay 0 when no controls are given.
     */
    private float controlX1, controlY1;

    private float coefA, coefB, coefC, coefD;

    // Coefficients of the piecewise acceleration / deceleration curve
    private void computeCoefficients() {
        // Example with controlX1 0.2 and controlY1 0.3: denom is -0.27, so coefA is about 7.407,
        // coefB 1.481, coefC 0.148 and coefD 0.741. These values make the pieces of evaluateBezier
        // meet; for instance coefA*0.2*0.2/2 equals coefC at x = 0.2.
        float x1 = controlX1, y1 = controlY1;
        float denom = (x1 * x1 + y1 * y1 - 2 * x1);
        coefA = -2.0f / denom;
        coefB = -2.0f * x1 / denom;
        coefC = -x1 * x1 / denom;
        coefD = (x1 * (2 * x1) + (y1 * 2 - 2) * x1) / denom;
    }

    @SuppressWarnings("unchecked")
    private AbstractBehaviorContainer<T> castContainer(AbstractBehaviorContainer<?> rawContainer) {
        return (AbstractBehaviorContainer<T>) rawContainer;
    }

    // Maps linear progress onto the eased progress; without ease values the input is returned unchanged
    private float evaluateBezier(float x) {
        // With the example values, x 0.1 falls in the first piece and gives 0.037. x 0.5 falls in
        // the middle piece and gives 0.593. x 1 lands in the last piece (1 - x below controlY1)
        // and gives exactly 1.
        if (!(Math.abs(controlX1) < 0.0001f && Math.abs(controlY1) < 0.0001f)) {
            if (x < controlX1) {
                x = (coefA * x * x / 2);
            } else if (1 - x < controlY1) {
                float y = controlY1 + x - 1;
                x = coefB * y - y * (coefA * y) / 2 + (coefC + coefD);
            } else {
                x = coefC + (x - controlX1) * coefB;
            }
        }
        return x;
    }

    public static ArgbColor parseHexColor(String colorString) {
        // Accepts a string that starts with # and six hex digits and ignores the rest, so "#FF8000
        // extra" parses as "#FF8000". Anything else returns null. Android's Color.parseColor gives
        // six-digit colors full alpha.
        Pattern p = Pattern.compile("^(\\#[0-9a-fA-F]{6}).*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher m = p.matcher(colorString);

        if (m.matches()) {
            return new ArgbColor(android.graphics.Color.parseColor(m.group(1)));
        }

        return null;
    }

    /**
     * Only the first space-separated token is parsed, as #RRGGBB, #AARRGGBB or a color name that
     * Color.parseColor knows. Null input or an unknown token returns null instead of throwing.
     */
    public static ColorVector parseColorName(String colorString) {
        ColorVector c = null;
        if (colorString != null) {
            String[] colorParts = colorString.split(" ");
            if (colorParts.length >= 1) {
                try {
                    c = new ColorVector(Color.parseColor(colorParts[0]));
                } catch (IllegalArgumentException e) {
                    c = null;
                }
            }
        }
        return c;
    }

    @Override
    public void seekTo(long time) {
        currentTime = time;
    }

    protected float getProgress() {
        float bezier;
        // Example: duration 500 and currentTime 250 give 0.5 before easing. Any time at or past
        // duration yields 1 without dividing, which covers every non-negative time when duration
        // is 0.
        if (currentTime < duration) {
            bezier = evaluateBezier((float) currentTime / (duration));
            // The curve from setContext is applied on top of the control-point easing, so both
            // shape the result when present.
            if (easing != null) {
                bezier = easing.interpolate(bezier);
            }
        } else {
            bezier = 1;
            if (easing != null) {
                bezier = easing.interpolate(bezier);
            }
        }
        return bezier;
    }

    @Override
    public void resetState() {
        if (shapeInfo.isTextRange || shapeInfo.isShapeRange) {
            at baseShape = (at) shapeInfo._shape;
            baseShape.a((ao) null);
        }
        _shape.VP();
    }

    @Override
    public void finishState() {
        _shape.aJC().aIG();
    }

    @Override
    public void cancelState() {
        seekTo(duration);
        apply();
    }

    @Override
    public void resetChildren() {
        inInitialize = true;
        try {
            seekTo(0);
            apply();
        } finally {
            inInitialize = false;
        }
    }

    @Override
    public void startState() {
        skipped = true;
    }


    @Override
    public boolean isReady() {
        return skipped;
    }

    @Override
    public ShapeInfo getBehaviorState() {
        return shapeInfo;
    }

    private KeyframeCurve easing;


    @Override
    public void setContext(KeyframeCurve curve) {
        easing = curve;
        _shape.aJB();
        onEasingSet();
    }

    @Override
    public void apply() {
        if (!_shape.aJD()) {
            Log.e("Error", "The shape doesn't have property provider!");
        }
    }

    @Override
    public void setRange(int startLetter, int endLetter) {
        inInitialize = true;
        try {
            seekTo(0);
            setTextRange(startLetter, endLetter);
        } finally {
            inInitialize = false;
        }
    }

    @Override
    public void setTextRange(int startLetter, int endLetter) {
        shapeInfo.isTextRange = true;
        shapeInfo.animationType = 2;
        shapeInfo.startLetter = startLetter;
        shapeInfo.endLetter = endLetter;
    }

    @Override
    public void setRange2(int startLetter, int endLetter) {
        seekTo(duration);
        setTextRange(startLetter, endLetter);
    }

    @Override
    public void setRepeat(boolean isRepeated) {
        if (shapeInfo.isTextRange) {
            at shape = (at) shapeInfo._shape;
            shape.c(isRepeated, shapeInfo.startLetter, shapeInfo.endLetter);
        } else
            _shape.ch(isRepeated);
    }

    @Override
    public void setReverse(boolean isReversed) {
        if (shapeInfo.isTextRange) {
            ((at) shapeInfo._shape).aLh().b(shapeInfo.startLetter, shapeInfo.endLetter, 13, 0.0f);
        } else
            _shape.eO(isReversed);
    }

    @Override
    public boolean hasEnded() {
        return ended;
    }

    @Override
    public boolean hasStarted() {
        return started;
    }

    protected void onStart() {
    }

    protected void onEasingSet() {
    }

    @Override
    public final void start() {
        started = true;
        onStart();
    }
}
