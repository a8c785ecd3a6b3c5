/*
 * Rotates a whole shape or a text range by an angle interpolated with getProgress. For whole
 * shapes, the start is the rotation captured in onEasingSet, and the result is multiplied by 65536
 * before it is passed to yJ. For text ranges, which only apply to an at shape, the start angle is
 * read once per range and cached, and each new angle is stored back on that range.
 */
package com.fenlerel.office.powerpoint.timingtree;

import com.fenlerel.office.powerpoint.AnimationContext;

import java.util.HashMap;
import java.util.List;

import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.cv;
import org.apache.poi.hslf.record.cz;

public class RotationBehavior extends AbstractBehaviorNode<cz> {

    private int startRotation;

    // Start angle of each text range, keyed like ShapeInfo.hashCode, so ranges set one after
    // another in a frame each keep their own start.
    private HashMap<Integer, Float> startTextAngles = new HashMap<Integer, Float>();

    public RotationBehavior(long durationInMillis, AbstractBehaviorContainer<?> container, org.apache.poi.hslf.b.w shape, List<cv> modifiers, AnimationContext _context) {
        super(durationInMillis, container, shape, modifiers, _context);
    }

    /**
     * In isToSet mode, the angle runs from aPD to aPE and is negated in mode 1, so 30 to 90 at
     * progress 0.5 gives 60. Otherwise aPC scaled by progress is added to or subtracted from
     * start: start 10, amount 90 and progress 0.5 give 55 in mode 0 and -35 otherwise.
     */
    private float computeRotation(float start) {
        cz atom = container.getBehaviorAtom();
        float angle = 0.0f;

        float progress = getProgress();
        int rotationMode = atom.aPF();
        if(atom.isToSet()) {
            // interpolate between the two stored angles
            float by = atom.aPD();

            angle = (atom.aPE() - by) * progress + by;
            if(rotationMode == 1)
                angle = -angle;
        } else {
            // rotate from the start angle, the mode gives the direction
            float from = atom.aPC();
            if(rotationMode == 0) {
                angle = from * progress + start;
            } else {
                angle = start - from * progress;
            }
        }

        return angle;
    }

    @Override
    public void apply() {
        super.apply();

        if(!shapeInfo.isTextRange) {
            int rotation = (int) (65536.0f * computeRotation(startRotation));
            _shape.yJ(rotation);
        } else {
            if(_shape instanceof at) {
                at bs = (at) _shape;
                Float startTextAngle = startTextAngles.get(shapeInfo.hashCode());
                // A range with no stored angle starts from 0.
                if(startTextAngle == null) {
                    Float oldAngle = (Float) bs.aLh().T(shapeInfo.startLetter, shapeInfo.endLetter, 0);
                    startTextAngle = oldAngle != null? oldAngle : 0.0f;
                    startTextAngles.put(shapeInfo.hashCode(), startTextAngle);
                }
                float newAngle = computeRotation(startTextAngle);
                bs.aLh().b(shapeInfo.startLetter, shapeInfo.endLetter, 0, newAngle);
            }
        }
    }

    @Override
    public void setTextRange(int column, int endLetter) {
        super.setTextRange(column, endLetter);
        apply();
    }

    @Override
    protected void onEasingSet() {
        startRotation = _shape.getRotation();
        super.onEasingSet();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
