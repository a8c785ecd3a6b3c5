/*
 * Common base for the animation element handlers. It holds the TimingParser shared by the handlers
 * of one timing tree and brackets each element with beginNode and endNode on it. It also builds
 * the child table so that cBhvr is always registered first.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;

import org.xml.sax.Attributes;

public class AnimNodeBase extends MappedElementHandler
{
    protected TimingParser animState;
    
    public AnimNodeBase(final String s, final TimingParser animState) {
        super(s);
        this.animState = animState;
    }
    
    // The common behavior element comes first, followed by the node's own children
    protected void setChildren(final LocalLocationFactory... array) {
        // Without this call cBhvr is not added to the table. That is why AnimRotNode and
        // CommandNode call it with an empty array.
        this.childHandlers = new LocalLocationFactory[array.length + 1];
        this.childHandlers[0] = new LocalLocationFactory(-1, "cBhvr", new BehaviorHandler(this.animState));
        for (int i = 0; i < array.length; ++i) {
            this.childHandlers[i + 1] = array[i];
        }
    }
    
    @Override
    public void startElement(final String s, final Attributes attributes, final BaseOoxmlHandler parseContext) {
        // beginNode runs before the base start. The subclasses call super.startElement before they
        // read animState.getBehavior().
        this.animState.beginNode(this.getLocalName(s));
        super.startElement(s, attributes, parseContext);
    }
    
    @Override
    protected void endElement(final BaseOoxmlHandler parseContext) {
        // endNode is called before the base end, mirroring the start order.
        this.animState.endNode();
        super.endElement(parseContext);
    }
}
