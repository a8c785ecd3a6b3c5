/*
 * Handles the cBhvr element of a timing tree. When the override attribute equals childStyle, it
 * builds a dj from the TL_TBPID_Override id and passes it to h on the current behavior's bqm()
 * result. Its cTn, tgtEl and attrNameLst children go to their own handlers, and each of them is
 * given the same TimingParser.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;
import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.dj;
import org.xml.sax.Attributes;

public class BehaviorHandler extends MappedElementHandler
{
   /**
    * Shared parse state, handed unchanged to every child handler built in the constructor.
    */
   TimingParser context;

    public BehaviorHandler(TimingParser context) {
        super("cBhvr");
        this.context = context;
      this.childRules = new ElementRule[]{
              new ElementRule(-1, "cTn", new CommonTimeNodeHandler(this.context)),
              new ElementRule(-1, "tgtEl", new TargetNode(this.context, 1)),
              new ElementRule(-1, "attrNameLst", new AttrNameListNode(this.context))
      };
   }

    @Override
    public void startElement(String uri, Attributes attrs, BaseOoxmlHandler ctx) {
        String overrideVal = attrs.getValue("override");
        if (overrideVal != null && "childStyle".equals(overrideVal)) {
            dj variant = new dj(
                    TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_Override.getId(), 1, 1);
            context.getBehavior().bqm().h(variant);
        }
        // The override atom is added before the base start, so it is in place before any child of
        // cBhvr is handled.
        super.startElement(uri, attrs, ctx);
    }
}
