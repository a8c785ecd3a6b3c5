/*
 * Applies a "set" behavior to a shape. When easing is set, it reads the attribute name and the
 * target value from the behavior container, then writes that value through PropertyRegistry on
 * each apply and on each text range change. Color attributes use a color parsed once and cached;
 * other attributes use the raw string.
 */
package com.fenlerel.office.powerpoint.timingtree;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.powerpoint.AnimationContext;

import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.SetBehaviorAtom;
import org.apache.poi.hslf.record.SetBehaviorContainer;
import org.apache.poi.hslf.record.VariantAtom;
import org.apache.poi.hslf.record.VariantList;

public class SetBehaviorNode extends AbstractBehaviorNode<SetBehaviorAtom> {

    private ArgbColor cachedTarget;
    private String stringValue;
    private String attributeName;
    private long targetId;

    public SetBehaviorNode(long id, AbstractBehaviorContainer<?> container, w shapeInfo, long targetId, AnimationContext context) {
        super(id, container, shapeInfo, context);
        this.targetId = targetId;
    }

    /**
     * A targetId of -1 marks the node as indefinite; cancelState and setRange2 call their super
     * versions only in that case and do nothing otherwise.
     */
    private boolean isIndefinite() {
        return targetId == -1L;
    }

    @Override
    public void cancelState() {
        if(isIndefinite()) {
            super.cancelState();
        }
    }

    public void applyAttribute() {
        if(PropertyRegistry.isColor(attributeName)) {
            PropertyRegistry.setValue(attributeName, shapeInfo, cachedTarget);
        } else {
            PropertyRegistry.setValue(attributeName, shapeInfo, stringValue);
        }
    }

    @Override
    public void apply() {
        super.apply();
        if(!canAnimate()) {
            return;
        }
        applyAttribute();
    }

    @Override
    public void setTextRange(int index, int length) {
        super.setTextRange(index, length);
        if(!canAnimate()) {
            return;
        }
        applyAttribute();
    }

    @Override
    public void setRange2(int index, int length) {
        if(isIndefinite()) {
            super.setRange2(index, length);
        }
    }

    /**
     * Stays false until onEasingSet finds a String value, so apply and setTextRange write nothing
     * before that.
     */
    public boolean canAnimate() {
        return stringValue != null;
    }

    /**
     * The first variant must have type 3, and its value is then cast to String as the attribute
     * name. Either early return skips super.onEasingSet(), and a container that is not a
     * SetBehaviorContainer leaves stringValue null.
     */
    @Override
    protected void onEasingSet() {
        VariantList variants = container.getTimeBehavior().getVariantList();
        if(variants.getVariantCount() == 0) {
            return;
        }

        VariantAtom attrName = variants.getVariant(0);
        if(attrName.getType() != 3) {
            return;
        }
        attributeName = (String) attrName.getValue();
        if(container instanceof SetBehaviorContainer) {
            SetBehaviorContainer setBehavior = (SetBehaviorContainer) container;
            Object objVal = setBehavior.getVariable().getValue();
            if(objVal instanceof String) {
                stringValue = (String) objVal;
                // The color is parsed once here so that each applyAttribute call reuses
                // cachedTarget and does not parse the string again.
                if(PropertyRegistry.isColor(attributeName)) {
                    cachedTarget = parseHexColor(stringValue);
                }
            }
        }
        super.onEasingSet();
    }
}
