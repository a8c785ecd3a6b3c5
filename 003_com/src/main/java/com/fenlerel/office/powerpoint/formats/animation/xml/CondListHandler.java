/*
 * Handles a condition list such as stCondLst, endCondLst, prevCondLst or nextCondLst, sending
 * every cond child to one ConditionHandler that carries the list's condition type.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import java.util.HashMap;

import org.apache.poi.hslf.record.TimeConditionContainer;

public class CondListHandler extends MappedElementHandler {

    private TimingParser timingState;
    private TimeConditionContainer.ConditionType conditionType;

    public CondListHandler(TimeConditionContainer.ConditionType conditionType, String name, TimingParser timingState) {
        super(name);
        this.timingState = timingState;
        this.conditionType = conditionType;

        HashMap<String, ParseState> children = new HashMap<String, ParseState>();
        // The type is fixed at construction, so stCondLst yields begin conditions and endCondLst
        // yields end conditions.
        children.put("cond", new ConditionHandler(this.conditionType, "cond", this.timingState));
        childHandlers.put(-1, children);
    }
}
