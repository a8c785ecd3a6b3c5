/*
 * Turns an animEffect element into settings on the current effect behavior. The transition
 * attribute picks the value given to Fx, and the filter attribute stores the part before the first
 * semicolon. A float value inside a progress child is written through j.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;

import org.apache.poi.hslf.record.cv;
import org.apache.poi.hslf.record.cw;
import org.apache.poi.hslf.record.dj;
import org.xml.sax.Attributes;

public class AnimEffectNode extends AnimNodeBase
{
    public AnimEffectNode(final TimingParser timingParser) {
        super("animEffect", timingParser);
        // The listener overrides only setFloatValue. A progress holding boolVal, intVal, strVal or
        // clrVal falls through to the no-op defaults and changes nothing.
        this.setChildren(new LocalLocationFactory(-1, "progress", new TimeValueNode("progress", (TimeValueNode.ValueListener)new TimeValueNode.ValueListener() {
            @Override
            public void setFloatValue(final float n) {
                final dj exitTrigger = new dj(2, 2, (Object)n);
                ((cw)AnimEffectNode.this.animState.getBehavior()).j(exitTrigger);
            }
        })));
    }
    
    @Override
    public void startElement(final String s, final Attributes attributes, final BaseOoxmlHandler parseContext) {
        super.startElement(s, attributes, parseContext);
        final cw effectBehaviorContainer = (cw)this.animState.getBehavior();
        final String value = attributes.getValue("transition");
        if (value != null) {
            // Any non-null transition other than "out" gives 0. An absent attribute leaves Fx
            // uncalled.
            if ("out".equals(value)) {
                ((cv)effectBehaviorContainer.bqq()).Fx(1);
            }
            else {
                ((cv)effectBehaviorContainer.bqq()).Fx(0);
            }
        }
        final String value2 = attributes.getValue("filter");
        if (value2 != null) {
            // Only the first segment is kept, so "fade;extra" stores "fade".
            final String[] split = value2.split(";");
            effectBehaviorContainer.k(new dj(1, 3, split[0]));
        }
    }
}
