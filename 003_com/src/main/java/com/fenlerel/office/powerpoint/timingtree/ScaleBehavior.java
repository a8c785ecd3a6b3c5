/*
 * Scales a shape or text range by factors interpolated with getProgress. onEasingSet captures the
 * bounds and, for an at shape, its base scale. apply computes scaleX and scaleY and publishes them
 * as ScaleX and ScaleY through PropertyRegistry. For an at shape, it also stores them on the
 * current letter range.
 */
package com.fenlerel.office.powerpoint.timingtree;

import android.graphics.RectF;

import com.fenlerel.office.powerpoint.AnimationContext;
import com.fenlerel.util.Pair2;

import java.util.List;

import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.cv;
import org.apache.poi.hslf.record.ScaleBehaviorAtom;

public class ScaleBehavior extends AbstractBehaviorNode<ScaleBehaviorAtom> {

    private float scaleX, scaleY;
    /**
     * Base scale of an at shape, where a stored -1 is read as 100.
     */
    int originalScale;
    /**
     * Set in onEasingSet. apply returns early until it is non-null.
     */
    RectF bounds = null;

    public ScaleBehavior(long durationInMillis, AbstractBehaviorContainer<?> container, org.apache.poi.hslf.b.w shape, List<cv> modifiers, AnimationContext _context) {
        super(durationInMillis, container, shape, modifiers, _context);
    }

    private void computeScale() {
        ScaleBehaviorAtom sba = container.getBehaviorAtom();

        float progress = getProgress();
        // To mode: from 100 percent, the default when no from scale is set, to 150 at progress 0.5
        // gives 125, which is a factor of 1.25.
        if(sba.isToSet()) {
            Pair2<Float, Float> from;
            if(sba.isFromSet()) {
                from = sba.getFromScale();
            } else {
                from = new Pair2<>(100.0f, 100.0f);
            }

            Pair2<Float, Float> to = sba.getToScale();
            scaleX = from.first + (to.first - from.first) * progress;
            scaleY = from.second + (to.second - from.second) * progress;

            // convert percentages to factors
            scaleX /= 100.0f;
            scaleY /= 100.0f;
        } else {
            Pair2<Float, Float> by = sba.getByScale();

            // convert the percentages to factors of scale
            float sx = by.first / 100.0f;
            float sy = by.second / 100.0f;

            // By mode blends from a factor of 1 toward the by factor: by 200 percent at progress
            // 0.25 gives 0.75 plus 0.5, which is 1.25.
            scaleX = 1.0f - progress + sx * progress;
            scaleY = sy * progress + (1.0f - progress);
        }
    }

    /**
     * Writes the scaleX and scaleY fields, so computeScale must run first. Shapes that are not an
     * at are left unchanged.
     */
    private void applyScaleToShape(float scale) {
        if(_shape instanceof at) {
            at textShape = (at) _shape;
            textShape.aLh().b(shapeInfo.startLetter, shapeInfo.endLetter, 1, scaleX);
            textShape.aLh().b(shapeInfo.startLetter, shapeInfo.endLetter, 2, scaleY);
        }
    }

    @Override
    public void apply() {
        super.apply();

        if(bounds == null)
            return;

        computeScale();

        PropertyRegistry.setValue("ScaleX", shapeInfo, scaleX);
        PropertyRegistry.setValue("ScaleY", shapeInfo, scaleY);

        applyScaleToShape(scaleX);
    }

    @Override
    public void setTextRange(int column, int endLetter) {
        super.setTextRange(column, endLetter);
        apply();
    }

    @Override
    public void onEasingSet() {
        bounds = _shape.TK();
        if (_shape instanceof at) {
            originalScale = ((at) _shape).sq();
            if (originalScale == -1) originalScale = 100;
        }
        super.onEasingSet();
    }
}
