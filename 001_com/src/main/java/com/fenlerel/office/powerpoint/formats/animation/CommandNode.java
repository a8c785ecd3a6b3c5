/*
 * Turns a cmd element into settings on the current command behavior. The cmd attribute's text is
 * stored as given through i, and type is mapped to a code through Fs. Only cBhvr is registered as
 * a child.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;

import org.apache.poi.hslf.record.ct;
import org.apache.poi.hslf.record.cu;
import org.apache.poi.hslf.record.dj;
import org.xml.sax.Attributes;

public class CommandNode extends AnimNodeBase
{
    public CommandNode(final TimingParser timingParser) {
        super("cmd", timingParser);
        this.setChildren(new LocalLocationFactory[0]);
    }
    
    @Override
    public void startElement(final String s, final Attributes attributes, final BaseOoxmlHandler parseContext) {
        super.startElement(s, attributes, parseContext);
        final cu commandBehaviorContainer = (cu)this.animState.getBehavior();
        final String value = attributes.getValue("cmd");
        if (value != null) {
            commandBehaviorContainer.i(new dj(1, 3, value));
        }
        final String value2 = attributes.getValue("type");
        if (value2 != null) {
            // The codes are evt 0, call 1 and verb 2. An unknown or absent type leaves Fs
            // uncalled.
            if ("call".equals(value2)) {
                ((ct)commandBehaviorContainer.bqq()).Fs(1);
            }
            else if ("evt".equals(value2)) {
                ((ct)commandBehaviorContainer.bqq()).Fs(0);
            }
            else if ("verb".equals(value2)) {
                ((ct)commandBehaviorContainer.bqq()).Fs(2);
            }
        }
    }
}
