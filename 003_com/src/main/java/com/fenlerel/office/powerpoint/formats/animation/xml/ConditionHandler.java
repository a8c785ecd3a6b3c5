/*
 * Handles one condition element, either cond or endSync. open passes the condition type and
 * attributes to parseCondition on the shared TimingParser. The tgtEl, tn and rtn children then set
 * the trigger on the condition returned by getCurrentCondition. Every child listener therefore
 * acts on whatever condition is current when it fires.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.PropertyListener;
import com.fenlerel.office.OOXML.values.StringValueHandler;
import com.fenlerel.office.OOXML.values.IntegerValueHandler;
import com.fenlerel.office.OOXML.properties.BaseProperty;
import com.fenlerel.office.OOXML.properties.IntegerProperty;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import org.apache.poi.hslf.record.TimeConditionAtom;
import org.apache.poi.hslf.record.TimeConditionContainer;
import org.xml.sax.Attributes;

public class ConditionHandler extends SequentialElementHandler {
    private TimingParser timingState;
    private TimeConditionContainer.ConditionType conditionType;

    public ConditionHandler(TimeConditionContainer.ConditionType conditionType, String name, TimingParser timingState) {
        super(name);
        this.timingState = timingState;
        this.conditionType = conditionType;
        // Target type 0 makes TgtElHandler attach its target list to the current condition rather
        // than to a behavior.
        rules = new ElementRule[]
                {
                        new ElementRule(-1, "tgtEl", new TgtElHandler(this.timingState, 0)),
                        new ElementRule(-1, "tn", new IntegerValueHandler("tn", new PropertyListener() {
                            @Override
                            public void onProperty(BaseProperty prop) {
                                // A tn value of 5, for example, sets a time-node trigger with
                                // target id 5.
                                int value = ((IntegerProperty) prop).getValue().intValue();

                                TimeConditionAtom conditionAtom = ConditionHandler.this.timingState.getCurrentCondition().getConditionAtom();
                                conditionAtom.setTriggerObject(TimeConditionAtom.TriggerObject.TL_TOT_TimeNode);
                                conditionAtom.setTargetId(value);
                            }
                        })),
                        new ElementRule(-1, "rtn", new StringValueHandler("rtn", new PropertyListener() {
                            @Override
                            public void onProperty(BaseProperty prop) {
                                TimeConditionAtom conditionAtom = ConditionHandler.this.timingState.getCurrentCondition().getConditionAtom();
                                conditionAtom.setTriggerObject(TimeConditionAtom.TriggerObject.TL_TOT_RuntimeNodeRef);
                                // Within this listener the target id is 2 whatever the rtn text
                                // says; the text itself is not read.
                                conditionAtom.setTargetId(2);
                            }
                        }))
                };
    }

    @Override
    public void open(String parentName, Attributes attr, BaseOoxmlHandler config) throws OOXMLException {
        // Runs before super.open, ahead of every child listener that reads getCurrentCondition.
        timingState.parseCondition(conditionType, attr);
        super.open(parentName, attr, config);
    }

}
