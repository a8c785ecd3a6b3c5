/*
 * Handles an iterate element. Its attributes go to readTransition on the TimingParser. A tmAbs or
 * tmPct child then sets the interval on the object that getTransition() returns. tmAbs passes its
 * integer through unchanged with mode 0. tmPct is scaled to a fraction with mode 1.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ValueCallback;
import com.fenlerel.office.OOXML.setters.TextSetter;
import com.fenlerel.office.OOXML.values.IntValue;
import com.fenlerel.office.OOXML.values.Value;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;
import org.xml.sax.Attributes;

public class IterateHandler extends MappedElementHandler
{
    private TimingParser context;

    public IterateHandler(TimingParser context) {
        super("iterate");
        this.context = context;
      this.childRules = new ElementRule[]{
              new ElementRule(-1, "tmAbs",
                            new TextSetter("tmAbs", new ValueCallback(){
                                @Override
                                public void accept(Value value) {
                                    // The value is cast to IntValue and unboxed. For tmAbs, Fz is
                                    // given 0 and Fy gets this integer with no scaling.
                                    int tm = (Integer) ((IntValue)value).getValue();
                                    context.getTransition().Fz(0);
                                    context.getTransition().Fy(tm);
                                }
                            })),
              new ElementRule(-1, "tmPct",
                            new TextSetter("tmPct", new ValueCallback(){
                                @Override
                                public void accept(Value value) {
                                    // For tmPct, Fz is given 1 and the value is divided by 100000
                                    // for bh. For example, tmPct 50000 gives 0.5f and 25000 gives
                                    // 0.25f.
                                    int tm = (Integer) ((IntValue)value).getValue();
                                    context.getTransition().Fz(1);
                                    context.getTransition().bh((float)tm / 100000.0f);
                                }
                            }))
      };

   }

    @Override
    public void startElement(String uri, Attributes attrs, BaseOoxmlHandler ctx) {

        // readTransition runs before the base start, so the attribute values are set before a
        // tmAbs or tmPct child changes the same transition.
        context.readTransition(attrs);

        super.startElement(uri, attrs, ctx);
    }
}
