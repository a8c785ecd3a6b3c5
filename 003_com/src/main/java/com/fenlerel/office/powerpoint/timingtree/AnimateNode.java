/*
 * Behavior node that animates one named property. Once setContext has run, onEasingSet reads the
 * attribute name and builds a FunctionProcessor. Every later apply feeds that processor the eased
 * progress and writes its result through PropertyRegistry. Until then, or when the record has no
 * to, calc-mode or value-list data, apply does nothing beyond the base check.
 */
package com.fenlerel.office.powerpoint.timingtree;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.powerpoint.AnimationContext;

import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.TimeAnimateBehaviorAtom;
import org.apache.poi.hslf.record.TimeAnimateBehaviorContainer;
import org.apache.poi.hslf.record.VariantAtom;
import org.apache.poi.hslf.record.VariantList;

public class AnimateNode extends AbstractBehaviorNode<TimeAnimateBehaviorAtom> {
    private String attributeName;
    private FunctionProcessor functionProcessor;


    public AnimateNode(long duration, AbstractBehaviorContainer<?> container, w shape, AnimationContext context) {
        super(duration, container, shape, context);
    }

    @Override
    public void apply() {
        super.apply();
        if (functionProcessor != null) {
            functionProcessor.update(inInitialize, getProgress(), shapeInfo);
            // aNT() picks the value kind, matching FunctionProcessor: 2 for color, 0 for string, 1
            // for float. A null result leaves the property untouched, and other kinds write
            // nothing.
            if (container.getBehaviorAtom().aNT() == 2) {
                ArgbColor value = functionProcessor.getColorResult();
                if (value != null) {
                    PropertyRegistry.setValue(attributeName, shapeInfo, value);
                }
            } else if (container.getBehaviorAtom().aNT() == 0) {
                String value = functionProcessor.getStringResult();
                if (value != null) {
                    PropertyRegistry.setValue(attributeName, shapeInfo, value);
                }
            } else if (container.getBehaviorAtom().aNT() == 1) {
                Float value = functionProcessor.getFloatResult();
                if (value != null) {
                    PropertyRegistry.setValue(attributeName, shapeInfo, value);
                }
            }
        }
    }

    @Override
    public void setTextRange(int startLetter, int endLetter) {
        super.setTextRange(startLetter, endLetter);
        apply();
    }

    @Override
    protected void onEasingSet() {
        VariantList list = this.container.getTimeBehavior().getVariantList();
        if (list.getVariantCount() == 0)
            return;
        VariantAtom attribute = list.getVariant(0);
        // Only a type-3 variant is taken, with its value cast to the attribute name string; any
        // other type leaves the processor unbuilt.
        if (attribute.getType() == 3) {
            attributeName = (String) attribute.getValue();
            TimeAnimateBehaviorContainer container = (TimeAnimateBehaviorContainer) this.container;
            if (container.getToValue() != null || container.getCalcModeValue() != null || container.getValueList() != null) {
                functionProcessor = new FunctionProcessor(container, attributeName, shapeInfo);
                super.onEasingSet();
            }
        }
    }
}
