/*
 * Turns an animScale element into settings on the current scale behavior. The by, from and to
 * children each give an integer point, which is divided by 1000 and passed to b, c or d. The
 * zoomContents attribute is written through gr.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.shape.PointIntHandler;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;
import com.fenlerel.util.Pair2;

import org.apache.poi.hslf.record.de;
import org.xml.sax.Attributes;

public class AnimScaleNode extends AnimNodeBase
{
    public AnimScaleNode(final TimingParser timingParser) {
        super("animScale", timingParser);
        this.setChildren(new LocalLocationFactory(-1, "by", new PointIntHandler((PointIntHandler.IntOffsetListener)new PointIntHandler.IntOffsetListener() {
            @Override
            public void setOffset(final int n, final int n2) {
                ((de)AnimScaleNode.this.animState.getBehavior().bqq()).b(new Pair2(n / 1000.0f, n2 / 1000.0f));
            }
        })), new LocalLocationFactory(-1, "from", new PointIntHandler((PointIntHandler.IntOffsetListener)new PointIntHandler.IntOffsetListener() {
            @Override
            public void setOffset(final int n, final int n2) {
                ((de)AnimScaleNode.this.animState.getBehavior().bqq()).c(new Pair2(n / 1000.0f, n2 / 1000.0f));
            }
        })), new LocalLocationFactory(-1, "to", new PointIntHandler((PointIntHandler.IntOffsetListener)new PointIntHandler.IntOffsetListener() {
            @Override
            public void setOffset(final int n, final int n2) {
                ((de)AnimScaleNode.this.animState.getBehavior().bqq()).d(new Pair2(n / 1000.0f, n2 / 1000.0f));
            }
        })));
    }
    
    @Override
    public void startElement(final String s, final Attributes attributes, final BaseOoxmlHandler parseContext) {
        super.startElement(s, attributes, parseContext);
        final String value = attributes.getValue("zoomContents");
        // Boolean.parseBoolean is true only for "true" in any letter case, so a value of "1" is
        // written as false. An absent attribute leaves gr uncalled.
        if (value != null) {
            ((de)this.animState.getBehavior().bqq()).gr(Boolean.parseBoolean(value));
        }
    }
}
