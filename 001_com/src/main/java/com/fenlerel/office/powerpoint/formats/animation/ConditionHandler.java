/*
 * Handles one condition element of the type the caller supplies, such as TL_CT_Begin from
 * stCondLst or TL_CT_EndSync for endSync. Starting the element calls addCondition on the
 * TimingParser with that type and the attributes. The tgtEl, tn and rtn children then act on the
 * parser's getCondition(). The tn and rtn setters both mark the TimeConditionAtom from btA() with
 * a trigger kind and pass a value to Fv.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ValueCallback;
import com.fenlerel.office.OOXML.setters.FlagSetter;
import com.fenlerel.office.OOXML.setters.TextSetter;
import com.fenlerel.office.OOXML.values.IntValue;
import com.fenlerel.office.OOXML.values.Value;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;
import org.apache.poi.hslf.record.TimeConditionAtom;
import org.apache.poi.hslf.record.TimeConditionContainer;
import org.xml.sax.Attributes;

public class ConditionHandler extends MappedElementHandler
{
    /**
     * Fixed for the life of the instance. ConditionListHandler passes its own type down, so every
     * cond in one list shares it.
     */
    private TimeConditionContainer.ConditionType conditionType;

    private TimingParser context;

    public ConditionHandler(TimeConditionContainer.ConditionType condType, String elemName, TimingParser context)
    {
        super(elemName);
        this.context = context;
        this.conditionType = condType;
        this.childRules = new ElementRule[]{
                new ElementRule(-1, "tgtEl", new TargetNode(this.context, 0)),
                new ElementRule(-1, "tn", new TextSetter("tn", new ValueCallback() {
                    @Override
                    public void accept(Value value) {
                        // The setter's value is cast to IntValue and unboxed, giving the id of the
                        // referenced time node.
                        int targetId = (Integer) ((IntValue) value).getValue();
                        TimeConditionAtom condAtom = ConditionHandler.this.context.getCondition().btA();
                        // A tn child sets the trigger to TL_TOT_TimeNode and passes the parsed id
                        // to Fv.
                        condAtom.a(TimeConditionAtom.TriggerObject.TL_TOT_TimeNode);
                        condAtom.Fv(targetId);
                    }
                })),
                new ElementRule(-1, "rtn",
                        new FlagSetter("rtn", new ValueCallback() {
                            @Override
                            public void accept(Value value) {
                                // An rtn child sets the trigger to TL_TOT_RuntimeNodeRef. Fv is
                                // always given 2, and the flag's value is not read.
                                TimeConditionAtom condAtom = ConditionHandler.this.context.getCondition().btA();
                                condAtom.a(TimeConditionAtom.TriggerObject.TL_TOT_RuntimeNodeRef);
                                condAtom.Fv(2);
                            }
                        })
                )
        };
    }

    @Override
    public void startElement(String uri, Attributes attrs, BaseOoxmlHandler ctx) {
        // addCondition is called before the base start, which comes before the children that act
        // on context.getCondition().
        context.addCondition(conditionType, attrs);
        super.startElement(uri, attrs, ctx);
    }
}
