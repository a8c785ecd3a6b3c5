/*
 * Turns an animClr element into settings on the color behavior that the shared TimingParser holds
 * as current. The constructor registers three children after the common cBhvr. The by child goes
 * to ColorByNode. The from and to children go to ColorElementHandler listeners, which resolve
 * theme colors and write the result as a color record with a leading 0. startElement reads clrSpc
 * and dir after the base start has run. The slide state it stores is what the listeners read, so
 * it is only valid between this element's start and end.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.graphics.RgbColor;
import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.shape.ColorElementHandler;
import com.fenlerel.office.OOXML.drawing.theme.ColorMap;
import com.fenlerel.office.powerpoint.formats.SlideShowState;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;

import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.cl;
import org.apache.poi.hslf.record.cr;
import org.apache.poi.hslf.record.cs;
import org.apache.poi.hslf.record.dj;
import org.xml.sax.Attributes;

public class AnimColorNode extends AnimNodeBase
{
    /**
     * Set in startElement and cleared in endElement. The from and to listeners dereference it, so
     * they only work while this element is open.
     */
    private SlideShowState colorContext;
    
    public AnimColorNode(final TimingParser timingParser) {
        super("animClr", timingParser);
        // Each listener ignores the color name it is given and uses only the RGB channels. The
        // from color goes to b and the to color goes to c on the same atom.
        this.setChildren(new LocalLocationFactory(-1, "by", new ColorByNode(timingParser)), new LocalLocationFactory(-1, "from", new ColorElementHandler(new ColorElementHandler.ColorListener() {
            public ColorMap getColorMap() {
                return AnimColorNode.this.colorContext.getShapeStyles();
            }
            
            public RgbColor resolveColor(final String s) {
                return AnimColorNode.this.colorContext.getShapeStyles().getColor(s);
            }
            
            public void setColor(final String s, final RgbColor colorValue) {
                // The leading 0 is the same value ColorByNode passes for its rgb child, while its
                // hsl child passes 1.
                final cl color = new cl(0, colorValue.getRed(), colorValue.getGreen(), colorValue.getBlue());
                ((cr)((cs)AnimColorNode.this.animState.getBehavior()).bqq()).b(color);
            }
        })), new LocalLocationFactory(-1, "to", new ColorElementHandler(new ColorElementHandler.ColorListener() {
            public ColorMap getColorMap() {
                return AnimColorNode.this.colorContext.getShapeStyles();
            }
            
            public RgbColor resolveColor(final String s) {
                return AnimColorNode.this.colorContext.getShapeStyles().getColor(s);
            }
            
            public void setColor(final String s, final RgbColor colorValue) {
                final cl color = new cl(0, colorValue.getRed(), colorValue.getGreen(), colorValue.getBlue());
                ((cr)((cs)AnimColorNode.this.animState.getBehavior()).bqq()).c(color);
            }
        })));
    }
    
    @Override
    public void startElement(final String s, final Attributes attributes, final BaseOoxmlHandler parseContext) {
        super.startElement(s, attributes, parseContext);
        // Stored before any child element is parsed, since the from and to listeners read it.
        this.colorContext = (SlideShowState)parseContext.getState();
        // Read only after super.startElement, which has already called animState.beginNode for
        // this element.
        final cs colorBehaviorContainer = (cs)this.animState.getBehavior();
        final String value = attributes.getValue("clrSpc");
        // Only "hsl" (value 1) and "rgb" (value 0) are recognized. Any other clrSpc is ignored,
        // and neither the property nor gl(true) is written.
        if (value != null) {
            if ("hsl".equals(value)) {
                final dj timeVariantAtom = new dj(TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_ColorColorModel.getId(), 1, (Object)1);
                colorBehaviorContainer.bqm().h(timeVariantAtom);
                ((cr)colorBehaviorContainer.bqq()).gl(true);
            }
            else if ("rgb".equals(value)) {
                final dj timeVariantAtom2 = new dj(TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_ColorColorModel.getId(), 1, (Object)0);
                colorBehaviorContainer.bqm().h(timeVariantAtom2);
                ((cr)colorBehaviorContainer.bqq()).gl(true);
            }
        }
        final String value2 = attributes.getValue("dir");
        // Same pattern for dir: "ccw" writes 1 and "cw" writes 0 under the ColorDirection id, each
        // followed by gm(true). Other values are skipped.
        if (value2 != null) {
            if ("ccw".equals(value2)) {
                final dj timeVariantAtom3 = new dj(TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_ColorDirection.getId(), 1, (Object)1);
                colorBehaviorContainer.bqm().h(timeVariantAtom3);
                ((cr)colorBehaviorContainer.bqq()).gm(true);
            }
            else if ("cw".equals(value2)) {
                final dj timeVariantAtom4 = new dj(TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_ColorDirection.getId(), 1, (Object)0);
                colorBehaviorContainer.bqm().h(timeVariantAtom4);
                ((cr)colorBehaviorContainer.bqq()).gm(true);
            }
        }
    }
    
    @Override
    protected void endElement(final BaseOoxmlHandler parseContext) {
        super.endElement(parseContext);
        // Dropped once the element closes; the next animClr start sets it again.
        this.colorContext = null;
    }
}
