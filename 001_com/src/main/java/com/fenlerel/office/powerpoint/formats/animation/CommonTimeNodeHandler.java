/*
 * Handles a cTn element. On each start it reads the node's timing attributes into the
 * TimingParser. It then lets the base handler route stCondLst, endCondLst, endSync, iterate and
 * childTnLst to their handlers. All of these children get the same TimingParser, so conditions,
 * iteration and nested nodes land in whatever node the parser is building at that moment.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;
import org.apache.poi.hslf.record.TimeConditionContainer;
import org.xml.sax.Attributes;

public class CommonTimeNodeHandler extends MappedElementHandler
{

    private TimingParser context;

    public CommonTimeNodeHandler(TimingParser context) {
      super("cTn");
      this.context = context;
   }

    @Override
    public void startElement(String uri, Attributes attrs, BaseOoxmlHandler ctx) {
        // The rules are rebuilt on every start, so each cTn element gets fresh condition, iterate
        // and child-list handler instances instead of ones left from an earlier cTn.
        this.childRules = new ElementRule[]{
            new ElementRule(-1, "stCondLst",
                          new ConditionListHandler(TimeConditionContainer.ConditionType.TL_CT_Begin, "stCondLst", context)),
            new ElementRule(-1, "endCondLst",
                          new ConditionListHandler(TimeConditionContainer.ConditionType.TL_CT_End, "endCondLst", context)),
            new ElementRule(-1, "endSync",
                          new ConditionHandler(TimeConditionContainer.ConditionType.TL_CT_EndSync, "endSync", context)),
            new ElementRule(-1, "iterate", new IterateHandler(context)),
            new ElementRule(-1, "childTnLst", new ChildTimeNodeListHandler("childTnLst", context))
        };
        // The attributes are read before the base start, so the node's timing values are set
        // before any of its children are reached.
        context.readTimingAttributes(attrs);
        super.startElement(uri, attrs, ctx);
    }
}
