/*
 * Reads the by, from and to angles of an animRot element from its attributes. Each is converted to
 * degrees and written to bi, bj or bk on the current behavior's atom. There are no children beyond
 * cBhvr.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;

import org.apache.poi.hslf.record.dc;
import org.xml.sax.Attributes;

public class AnimRotNode extends AnimNodeBase
{
    public AnimRotNode(final TimingParser timingParser) {
        super("animRot", timingParser);
        this.setChildren(new LocalLocationFactory[0]);
    }
    
    // Angles are given in 60000ths of a degree
    private float parseAngle(final String s) {
        // For example "5400000" gives 90.0 and "-2700000" gives -45.0. A value that is not a whole
        // number makes Long.parseLong throw NumberFormatException.
        return Long.parseLong(s) / 60000.0f;
    }
    
    @Override
    public void startElement(final String s, final Attributes attributes, final BaseOoxmlHandler parseContext) {
        super.startElement(s, attributes, parseContext);
        final dc rotationBehaviorAtom = (dc)this.animState.getBehavior().bqq();
        final String value = attributes.getValue("by");
        // Each attribute is optional and independent; a missing one leaves its setter uncalled.
        if (value != null) {
            rotationBehaviorAtom.bi(this.parseAngle(value));
        }
        final String value2 = attributes.getValue("from");
        if (value2 != null) {
            rotationBehaviorAtom.bj(this.parseAngle(value2));
        }
        final String value3 = attributes.getValue("to");
        if (value3 != null) {
            rotationBehaviorAtom.bk(this.parseAngle(value3));
        }
    }
}
