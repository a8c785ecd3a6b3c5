/*
 * Routes each cond child of a condition list to a ConditionHandler that carries the list's
 * condition type. For example, every cond inside stCondLst is registered as TL_CT_Begin. The
 * caller passes in the element name, so one class serves stCondLst, endCondLst, prevCondLst and
 * nextCondLst.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import java.util.HashMap;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;
import org.apache.poi.hslf.record.TimeConditionContainer;

public class ConditionListHandler extends MappedElementHandler
{
    private TimeConditionContainer.ConditionType conditionType;
    private TimingParser context;

    public ConditionListHandler(TimeConditionContainer.ConditionType condType, String elemName, TimingParser context) {
        super(elemName);
        this.context = context;
        conditionType = condType;
        HashMap condLst = new HashMap<>();
        condLst.put("cond", new ConditionHandler(conditionType, "cond", this.context));
        handlerMaps.put(-1, condLst);
    }
}
