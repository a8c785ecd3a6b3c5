/*
 * Handles a cTn element inside a par or seq. It passes the element's attributes to the shared
 * TimingParser and dispatches the begin and end condition lists, endSync, iterate and the nested
 * childTnLst to their handlers.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import org.apache.poi.hslf.record.TimeConditionContainer;
import org.xml.sax.Attributes;

public class CommonTimeNodeHandler extends SequentialElementHandler {

    private TimingParser timingState;

    public CommonTimeNodeHandler(TimingParser timingState) {
        super("cTn");
        this.timingState = timingState;
    }

    @Override
    public void open(String parentName, Attributes attr, BaseOoxmlHandler config) throws OOXMLException {

        // The rules are built on each open rather than in the constructor. ChildTnListHandler
        // creates a ParallelHandler, which creates a CommonTimeNodeHandler, so building a
        // ChildTnListHandler during construction would recurse without end.
        rules = new ElementRule[]
                {
                        new ElementRule(-1, "stCondLst", new CondListHandler(TimeConditionContainer.ConditionType.TL_CT_Begin, "stCondLst", timingState)),
                        new ElementRule(-1, "endCondLst", new CondListHandler(TimeConditionContainer.ConditionType.TL_CT_End, "endCondLst", timingState)),
                        new ElementRule(-1, "endSync", new ConditionHandler(TimeConditionContainer.ConditionType.TL_CT_EndSync, "endSync", timingState)),
                        new ElementRule(-1, "iterate", new IterateHandler(timingState)),
                        new ElementRule(-1, "childTnLst", new ChildTnListHandler("childTnLst", timingState))
                };

        // Called before super.open, and after the enclosing par or seq handler has already called
        // startNode.
        timingState.parseNodeAttributes(attr);

        super.open(parentName, attr, config);
    }
}
