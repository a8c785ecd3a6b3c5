/*
 * Treats a par element as a group whose content is handled by a CommonTimeNodeHandler. beginNode
 * and endNode on the TimingParser bracket the element. Whatever the nested cTn reads therefore
 * goes into the node opened here.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.GroupElement;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;
import org.xml.sax.Attributes;

public class ParallelHandler extends GroupElement
{
    private TimingParser context;

    public ParallelHandler(TimingParser context) {
        super("par", new CommonTimeNodeHandler(context));
        this.context = context;
    }

    @Override
    public void startElement(String uri, Attributes attrs, BaseOoxmlHandler ctx) {
        // The node is opened before the base start, so the nested cTn already has it when it runs.
        context.beginNode(getLocalName(uri));
        super.startElement(uri, attrs, ctx);
    }

    @Override
    protected void endElement(BaseOoxmlHandler ctx) {
        context.endNode();
        super.endElement(ctx);
    }
}
