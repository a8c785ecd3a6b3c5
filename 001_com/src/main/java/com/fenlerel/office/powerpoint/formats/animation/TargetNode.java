/*
 * Handles a tgtEl element by opening a fresh time list on the shared TimingParser. The list is
 * filled from an sldTgt or spTgt child. At the end the list is attached to either the current
 * condition or the current behavior, chosen by the targetType the owner passed in.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.PlainElementHandler;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;

import org.apache.poi.hslf.record.TimeConditionAtom;
import org.apache.poi.hslf.record.cq;
import org.apache.poi.hslf.record.dq;
import org.xml.sax.Attributes;

public class TargetNode extends MappedElementHandler
{
    private TimingParser animState;
    /**
     * Fixed at construction. Values other than 0 and 1 leave the built list attached to nothing.
     */
    private int targetType;
    
    public TargetNode(final TimingParser animState, final int targetType) {
        super("tgtEl");
        this.animState = animState;
        this.targetType = targetType;
        this.childHandlers = new LocalLocationFactory[] { new LocalLocationFactory(-1, "sldTgt", new PlainElementHandler("sldTgt") {
            @Override
            public void startElement(final String s, final Attributes attributes, final BaseOoxmlHandler parseContext) {
                // A slide target adds one dq record, built with 1, to the time list opened in
                // startElement.
                final dq childRecord = new dq(1);
                TargetNode.this.animState.getTimeList().a(childRecord);
                super.startElement(s, attributes, parseContext);
            }
        }), new LocalLocationFactory(-1, "spTgt", new SpTargetHandler(this.animState)) };
    }
    
    @Override
    public void startElement(final String s, final Attributes attributes, final BaseOoxmlHandler parseContext) {
        // The list is opened before any child is parsed, because the sldTgt handler writes into
        // getTimeList().
        this.animState.startTimeList();
        super.startElement(s, attributes, parseContext);
    }
    
    @Override
    protected void endElement(final BaseOoxmlHandler parseContext) {
        // Read before the base end runs.
        final cq timeList = this.animState.getTimeList();
        // 0 attaches the target to the condition, 1 to the behavior
        switch (this.targetType) {
            case 0: {
                this.animState.getCondition().a(timeList);
                // Attaching to a condition also sets that condition's trigger object to a visual
                // element.
                this.animState.getCondition().btA().a(TimeConditionAtom.TriggerObject.TL_TOT_VisualElement);
                break;
            }
            case 1: {
                this.animState.getBehavior().bqm().a(timeList);
                break;
            }
        }
        super.endElement(parseContext);
    }
}
