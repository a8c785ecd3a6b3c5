/*
 * Turns an animMotion element into settings on the current motion behavior. The by, from and to
 * children each yield an integer point, which is widened to a float pair and passed to b, c or d
 * respectively. The path, origin and pathEditMode attributes are read in startElement, after the
 * base start has called beginNode.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.shape.PointIntHandler;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;
import com.fenlerel.util.Pair2;

import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.cz;
import org.apache.poi.hslf.record.da;
import org.apache.poi.hslf.record.dj;
import org.xml.sax.Attributes;

public class AnimMotionNode extends AnimNodeBase
{
    public AnimMotionNode(final TimingParser timingParser) {
        super("animMotion", timingParser);
        // The x and y ints are cast to float unchanged, so an offset of (100, -50) becomes the
        // pair (100.0, -50.0). Unlike AnimScaleNode, no scaling is applied.
        this.setChildren(new LocalLocationFactory(-1, "by", new PointIntHandler((PointIntHandler.IntOffsetListener)new PointIntHandler.IntOffsetListener() {
            @Override
            public void setOffset(final int n, final int n2) {
                ((cz)AnimMotionNode.this.animState.getBehavior().bqq()).b(new Pair2((float)n, (float)n2));
            }
        })), new LocalLocationFactory(-1, "from", new PointIntHandler((PointIntHandler.IntOffsetListener)new PointIntHandler.IntOffsetListener() {
            @Override
            public void setOffset(final int n, final int n2) {
                ((cz)AnimMotionNode.this.animState.getBehavior().bqq()).c(new Pair2((float)n, (float)n2));
            }
        })), new LocalLocationFactory(-1, "to", new PointIntHandler((PointIntHandler.IntOffsetListener)new PointIntHandler.IntOffsetListener() {
            @Override
            public void setOffset(final int n, final int n2) {
                ((cz)AnimMotionNode.this.animState.getBehavior().bqq()).d(new Pair2((float)n, (float)n2));
            }
        })));
    }
    
    @Override
    public void startElement(final String s, final Attributes attributes, final BaseOoxmlHandler parseContext) {
        super.startElement(s, attributes, parseContext);
        final da motionBehaviorContainer = (da)this.animState.getBehavior();
        final String value = attributes.getValue("path");
        // The path string is passed through as given, without being parsed.
        if (value != null) {
            motionBehaviorContainer.l(new dj(1, 3, value));
        }
        final String value2 = attributes.getValue("origin");
        if (value2 != null) {
            // "layout" maps to 2; every other origin value maps to 0.
            if ("layout".equals(value2)) {
                ((cz)motionBehaviorContainer.bqq()).FB(2);
            }
            else {
                ((cz)motionBehaviorContainer.bqq()).FB(0);
            }
        }
        final String value3 = attributes.getValue("pathEditMode");
        if (value3 != null) {
            // Only "relative" gives true. "fixed" and any unknown value give false.
            final boolean b = "fixed".equals(value3) ? false : ("relative".equals(value3) ? true : false);
            // The flag is written as a property under the MotionPathEditRelative id. An absent
            // attribute writes nothing.
            final dj timeVariantAtom = new dj(TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_MotionPathEditRelative.getId(), 0, (Object)b);
            motionBehaviorContainer.bqm().h(timeVariantAtom);
        }
    }
}
