/*
 * Handles a seq element. On start it calls beginNode on the TimingParser and lets the base handler
 * set up the cTn, prevCondLst and nextCondLst children. It then builds a dg record from the
 * concurrent, prevAc and nextAc attributes and hands it to addChildRecord. endNode closes the node
 * when the element ends, so the record is added between the two calls.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;
import org.apache.poi.hslf.record.TimeConditionContainer;
import org.apache.poi.hslf.record.dg;
import org.xml.sax.Attributes;

public class SequenceHandler extends MappedElementHandler
{

    private TimingParser context;

    public SequenceHandler(TimingParser context) {
        super("seq");
        this.context = context;
        this.childRules = new ElementRule[]{
                new ElementRule(-1, "cTn", new CommonTimeNodeHandler(this.context)),
                new ElementRule(-1, "prevCondLst",
                        new ConditionListHandler(TimeConditionContainer.ConditionType.TL_CT_Previous, "prevCondLst", this.context)),
                new ElementRule(-1, "nextCondLst",
                        new ConditionListHandler(TimeConditionContainer.ConditionType.TL_CT_Next, "nextCondLst", this.context))
        };
    }

    @Override
    public void startElement(String uri, Attributes attrs, BaseOoxmlHandler ctx) {

        context.beginNode(getLocalName(uri));

        super.startElement(uri, attrs, ctx);

        // The record is built after the base start, while the node opened by beginNode has not yet
        // been closed by endNode.
        dg data = new dg();

        String concurrent = attrs.getValue("concurrent");
        if (concurrent != null) {
            // A missing attribute leaves the concurrency at the record's default. A value that is
            // neither "true", "false" nor numeric throws NumberFormatException.
            data.setConcurrency("true".equals(concurrent) ? 1
                    : "false".equals(concurrent) ? 0 : Integer.parseInt(concurrent));
        }

        String prevAc = attrs.getValue("prevAc");
        // Only skipTimed sets FK to 1. Any other prevAc value, or none, leaves it at the record's
        // default.
        if (prevAc != null && "skipTimed".equals(prevAc)) {
            data.FK(1);
        }

        String nextAc = attrs.getValue("nextAc");
        // Likewise, only seek sets FJ to 1.
        if (nextAc != null && "seek".equals(nextAc)) {
            data.FJ(1);
        }

        context.addChildRecord(data);
    }

    @Override
    protected void endElement(BaseOoxmlHandler ctx) {
        // Closes the node opened in startElement, before the base end handling.
        context.endNode();
        super.endElement(ctx);
    }
}
