/*
 * Maps the ten element names allowed inside a time-node list to handlers that all share one
 * TimingParser. The container name is passed in, so TimingHandler (for tnLst) and
 * CommonTimeNodeHandler (for childTnLst) both reuse this class.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import java.util.HashMap;

public class ChildTnListHandler extends MappedElementHandler {

    private TimingParser timingState;

    public ChildTnListHandler(String container, TimingParser timingState) {
        super(container);
        this.timingState = timingState;

        // One handler instance is created per element name and serves every occurrence of that
        // name in the list, so repeated siblings such as several par elements are parsed by the
        // same object.
        HashMap<String, ParseState> children = new HashMap<String, ParseState>();
        children.put("par", new ParallelHandler(this.timingState));
        children.put("seq", new SequenceHandler(this.timingState));
        children.put("anim", new AnimHandler(this.timingState));
        children.put("animClr", new AnimColorHandler(this.timingState));
        children.put("animEffect", new AnimEffectHandler(this.timingState));
        children.put("animMotion", new AnimMotionHandler(this.timingState));
        children.put("animRot", new AnimRotationHandler(this.timingState));
        children.put("animScale", new AnimScaleHandler(this.timingState));
        children.put("set", new SetHandler(this.timingState));
        children.put("cmd", new AnimCommandHandler(this.timingState));
        childHandlers.put(-1, children);
    }
}
