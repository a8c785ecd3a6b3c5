/*
 * Turns an anim element into settings on the current animate behavior. The by, from and to strings
 * are each wrapped in a record and passed to b, c and d. The calcmode and valueType attributes are
 * mapped to small integer codes. A tavLst child is parsed by TimeValueListHandler with the same
 * TimingParser.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;

import org.apache.poi.hslf.record.cj;
import org.apache.poi.hslf.record.ck;
import org.apache.poi.hslf.record.dj;
import org.xml.sax.Attributes;

public class AnimateNode extends AnimNodeBase
{
    public AnimateNode(final TimingParser timingParser)
    {
        super("anim", timingParser);
        this.setChildren(new LocalLocationFactory(-1, "tavLst", new TimeValueListHandler(timingParser)));
    }
    
    @Override
    public void startElement(final String s, final Attributes attributes, final BaseOoxmlHandler parseContext) {
        super.startElement(s, attributes, parseContext);
        final ck timeAnimateBehaviorContainer = (ck)this.animState.getBehavior();
        final String value = attributes.getValue("by");
        if (value != null) {
            // The first constructor argument differs per slot: 1 for by, 2 for from and 3 for to.
            // The value string is stored as given, without parsing.
            timeAnimateBehaviorContainer.b(new dj(1, 3, value));
        }
        final String value2 = attributes.getValue("from");
        if (value2 != null) {
            timeAnimateBehaviorContainer.c(new dj(2, 3, value2));
        }
        final String value3 = attributes.getValue("to");
        if (value3 != null) {
            timeAnimateBehaviorContainer.d(new dj(3, 3, value3));
        }
        final String value4 = attributes.getValue("calcmode");
        // The codes are discrete 0, lin 1 and fmla 2. Any other calcmode is ignored and Fp is not
        // called.
        if (value4 != null) {
            if ("discrete".equals(value4)) {
                ((cj)timeAnimateBehaviorContainer.bqq()).Fp(0);
            }
            else if ("lin".equals(value4)) {
                ((cj)timeAnimateBehaviorContainer.bqq()).Fp(1);
            }
            else if ("fmla".equals(value4)) {
                ((cj)timeAnimateBehaviorContainer.bqq()).Fp(2);
            }
        }
        final String value5 = attributes.getValue("valueType");
        // The codes are str 0, num 1 and clr 2. Any other valueType is ignored and Fq is not
        // called.
        if (value5 != null) {
            if ("str".equals(value5)) {
                ((cj)timeAnimateBehaviorContainer.bqq()).Fq(0);
            }
            else if ("num".equals(value5)) {
                ((cj)timeAnimateBehaviorContainer.bqq()).Fq(1);
            }
            else if ("clr".equals(value5)) {
                ((cj)timeAnimateBehaviorContainer.bqq()).Fq(2);
            }
        }
    }
}
