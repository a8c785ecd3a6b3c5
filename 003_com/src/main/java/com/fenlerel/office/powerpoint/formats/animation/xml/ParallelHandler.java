/*
 * Handles a par element. It starts a node on the shared TimingParser, delegates its single cTn
 * child to a CommonTimeNodeHandler, and pops the node again when the element closes.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SingleElementHandler;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import org.xml.sax.Attributes;

public class ParallelHandler extends SingleElementHandler {

    private TimingParser timingState;

    public ParallelHandler(TimingParser timingState) {
        super("par", new CommonTimeNodeHandler(timingState));
        this.timingState = timingState;
    }

    @Override
    public void open(String parentName, Attributes attr, BaseOoxmlHandler config) {
        // startNode gets the element's local name and runs before super.open, so it precedes the
        // call that passes the cTn attributes to parseNodeAttributes.
        timingState.startNode(localName(parentName, config));
        super.open(parentName, attr, config);
    }

    @Override
    protected void close(BaseOoxmlHandler config) throws OOXMLException {
        // Each close pops once, matching the single startNode in open.
        timingState.popNode();
        super.close(config);
    }
}
