/*
 * Handles a seq element. open starts a node on the shared TimingParser, then builds a
 * SequenceDataAtom from the concurrent, prevAc and nextAc attributes and adds it as a node record.
 * cTn and the prevCondLst and nextCondLst lists are parsed as children, and close pops the node.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import org.apache.poi.hslf.record.TimeConditionContainer;
import org.apache.poi.hslf.record.SequenceDataAtom;
import org.xml.sax.Attributes;

public class SequenceHandler extends SequentialElementHandler {
    private TimingParser timingState;

    public SequenceHandler(TimingParser timingState) {
        super("seq");
        this.timingState = timingState;
        // The two condition lists get the Previous and Next condition types, so every cond inside
        // them is tagged with that type by CondListHandler.
        rules = new ElementRule[]{
                new ElementRule(-1, "cTn", new CommonTimeNodeHandler(this.timingState)),
                new ElementRule(-1, "prevCondLst", new CondListHandler(TimeConditionContainer.ConditionType.TL_CT_Previous, "prevCondLst", this.timingState)),
                new ElementRule(-1, "nextCondLst", new CondListHandler(TimeConditionContainer.ConditionType.TL_CT_Next, "nextCondLst", this.timingState))
        };
    }

    @Override
    public void open(String parentName, Attributes attr, BaseOoxmlHandler config) throws OOXMLException {
        // startNode runs before super.open and before addNodeRecord at the end of open.
        timingState.startNode(localName(parentName, config));
        super.open(parentName, attr, config);
        // Example: concurrent="true" gives concurrency 1 and "0" gives 0. A missing attribute
        // leaves setConcurrency uncalled.
        SequenceDataAtom sequenceDataAtom = new SequenceDataAtom();

        // concurrent is "true", "false" or a decimal integer. Any other value throws
        // NumberFormatException out of open.
        String concurrent = attr.getValue("concurrent");
        if (concurrent != null)
            sequenceDataAtom.setConcurrency("true".equals(concurrent) ? 1
                    : "false".equals(concurrent) ? 0 : Integer.parseInt(concurrent));

        String prevAc = attr.getValue("prevAc");
        // Only the exact string skipTimed sets the previous action to 1. Any other prevAc value leaves it unset.
        if ((prevAc != null) && "skipTimed".equals(prevAc))
            sequenceDataAtom.setPreviousAction(1);

        String nextAc = attr.getValue("nextAc");
        // Likewise, only the exact string seek sets the next action to 1.
        if ((nextAc != null) && "seek".equals(nextAc))
            sequenceDataAtom.setNextAction(1);

        // The atom is added even when none of the three attributes is present.
        timingState.addNodeRecord(sequenceDataAtom);
    }

    @Override
    protected void close(BaseOoxmlHandler config) throws OOXMLException {
        // One popNode per seq, matching the startNode in open.
        timingState.popNode();
        super.close(config);
    }
}
