/*
 * Handles the by child of animClr, whose rgb or hsl child gives a color offset. Each channel is an
 * optional attribute; it is scaled to an integer on the 0..255 scale, and a missing channel
 * becomes 0. The three values are packed into a color record and passed to a on the current color
 * behavior's atom. rgb uses a leading 0 and hsl a leading 1.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;

import org.apache.poi.hslf.record.cl;
import org.apache.poi.hslf.record.cr;
import org.apache.poi.hslf.record.cs;
import org.xml.sax.Attributes;

public class ColorByNode extends MappedElementHandler
{
    private TimingParser animState;
    
    public ColorByNode(final TimingParser animState) {
        super("by");
        this.animState = animState;
        // Channel values come in thousandths of a percent and are scaled to 0..255
        this.childHandlers = new LocalLocationFactory[] { new LocalLocationFactory(-1, "rgb", new ElementHandler("rgb") {
            @Override
            public void startElement(final String s, final Attributes attributes, final BaseOoxmlHandler parseContext) {
                final String value = attributes.getValue("r");
                int round;
                if (value != null) {
                    // For example r="50000" gives 50000 / 100000 × 255 = 127.5, which Math.round
                    // takes to 128. A negative offset such as "-100000" gives -255, because the
                    // result is not clamped.
                    round = Math.round(Float.parseFloat(value) / 100000.0f * 255.0f);
                }
                else {
                    round = 0;
                }
                final String value2 = attributes.getValue("g");
                int round2;
                if (value2 != null) {
                    round2 = Math.round(Float.parseFloat(value2) / 100000.0f * 255.0f);
                }
                else {
                    round2 = 0;
                }
                final String value3 = attributes.getValue("b");
                int round3;
                if (value3 != null) {
                    round3 = Math.round(Float.parseFloat(value3) / 100000.0f * 255.0f);
                }
                else {
                    round3 = 0;
                }
                // The record is written before super.startElement runs for this child.
                final cl colorValue = new cl(0, round, round2, round3);
                ((cr)((cs)animState.getBehavior()).bqq()).a(colorValue);
                super.startElement(s, attributes, parseContext);
            }
        }), new LocalLocationFactory(-1, "hsl", new ElementHandler("hsl") {
            @Override
            public void startElement(final String s, final Attributes attributes, final BaseOoxmlHandler parseContext) {
                final String value = attributes.getValue("h");
                int round;
                if (value != null) {
                    // Hue comes in 60000ths of a degree and is mapped from 0..360 onto 0..255. For
                    // example h="5400000" is 90 degrees, and 90 × 255 / 360 = 63.75 rounds to 64.
                    final float n = Float.parseFloat(value) / 60000.0f;
                    round = Math.round(n * 255.0f / 360.0f);
                }
                else {
                    round = 0;
                }
                final String value2 = attributes.getValue("l");
                int round2;
                if (value2 != null) {
                    round2 = Math.round(Float.parseFloat(value2) / 100000.0f * 255.0f);
                }
                else {
                    round2 = 0;
                }
                final String value3 = attributes.getValue("s");
                int round3;
                if (value3 != null) {
                    round3 = Math.round(Float.parseFloat(value3) / 100000.0f * 255.0f);
                }
                else {
                    round3 = 0;
                }
                // The values are passed as h, s, l: the s result (round3) goes before the l result
                // (round2). This is not the order in which the attributes were read.
                final cl colorValue = new cl(1, round, round3, round2);
                ((cr)((cs)animState.getBehavior()).bqq()).a(colorValue);
                super.startElement(s, attributes, parseContext);
            }
        }) };
    }
}
