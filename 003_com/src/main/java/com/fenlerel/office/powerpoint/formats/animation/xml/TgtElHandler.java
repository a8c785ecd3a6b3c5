/*
 * Handles a tgtEl element. open starts a new target list on the TimingParser, and the sldTgt or
 * spTgt child sets its element. close then attaches that list to the current condition or
 * behavior, according to targetType.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import org.apache.poi.hslf.record.TimeConditionAtom;
import org.apache.poi.hslf.record.TimeClientVisualElement;
import org.apache.poi.hslf.record.do_;
import org.xml.sax.Attributes;

public class TgtElHandler extends SequentialElementHandler {

    private TimingParser timingState;
    /**
     * Chosen by the creator; ConditionHandler passes 0.
     */
    private int targetType;

    public TgtElHandler(TimingParser timingState, int targetType) {
        super("tgtEl");
        this.timingState = timingState;
        this.targetType = targetType;

        rules = new ElementRule[]
                {
                        new ElementRule(-1, "sldTgt", new ElementHandler("sldTgt") {
                            @Override
                            public void open(String parentName, Attributes attr, BaseOoxmlHandler config) throws OOXMLException {
                                do_ timeSlide = new do_();
                                // A slide target is a do_ of type 1 with no shape or id set.
                                timeSlide.setType(1);
                                TgtElHandler.this.timingState.getTargetList().setElement(timeSlide);
                                super.open(parentName, attr, config);
                            }
                        }),
                        new ElementRule(-1, "spTgt", new SpTargetHandler(this.timingState))
                };
    }

    @Override
    public void open(String parentName, Attributes attr, BaseOoxmlHandler config) throws OOXMLException {
        // startTargetList runs before super.open, ahead of the sldTgt or spTgt child that calls
        // getTargetList().setElement.
        timingState.startTargetList();
        super.open(parentName, attr, config);
    }

    @Override
    protected void close(BaseOoxmlHandler config) throws OOXMLException {
        // The list is read at close, after every child has set or edited its element.
        TimeClientVisualElement targetList = timingState.getTargetList();

        // 0: target of the current condition, 1: target of the current behavior
        switch (targetType) {
            case 0:
                timingState.getCurrentCondition().setClientElement(targetList);
                // A condition target also sets the condition's trigger object to a visual element.
                timingState.getCurrentCondition().getConditionAtom().setTriggerObject(TimeConditionAtom.TriggerObject.TL_TOT_VisualElement);
                break;
            case 1:
                timingState.getCurrentBehavior().getTimeBehavior().setClientVisualElement(targetList);
                break;
            // Any other targetType builds the list but attaches it nowhere.
            default:
                break;
        }

        super.close(config);
    }
}
