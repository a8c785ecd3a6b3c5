/*
 * Handles an spTgt element. It builds a dr record for the shape id in spid, looks the shape up on
 * the current slide when that slide is an aj, and adds the record to the TimingParser's time list.
 * A txEl child, handled by TextElementHandler, later gets a dr from that list through btj and
 * narrows it to a text range.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.SlideContext;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;
import org.apache.poi.hslf.model.ag;
import org.apache.poi.hslf.model.aj;
import org.apache.poi.hslf.model.w;
import org.apache.poi.hslf.record.dr;
import org.xml.sax.Attributes;

public class SpTargetHandler extends MappedElementHandler
{
    private TimingParser context;

    public SpTargetHandler(TimingParser context) {
        super("spTgt");
        this.context = context;
        this.childRules = new ElementRule[]{
                new ElementRule(-1, "txEl", new TextElementHandler(this.context))
        };
    }

    @Override
    public void startElement(String uri, Attributes attrs, BaseOoxmlHandler ctx) {

        w shape = null;
        String spidAttr = attrs.getValue("spid");
        // With no spid, the id stays 0 and the shape stays null, but a record is still added.
        int spid = 0;
        if (spidAttr != null) {
            spid = Integer.parseInt(spidAttr);
            // ctx.getContext() must be a SlideContext, or the cast throws ClassCastException. A
            // non-numeric spid throws NumberFormatException before this point.
            SlideContext slideContext = (SlideContext)ctx.getContext();
            ag slide = slideContext.getCurrentSlide();
            // Only an aj slide is searched. With any other slide, shape stays null.
            if (slide instanceof aj) {
                shape = ((aj)slide).DZ(spid);
            }
        }
        dr sequenceVisualShape = new dr(1, spid, shape);
        context.getTimeList().a(sequenceVisualShape);

        super.startElement(uri, attrs, ctx);
    }
}
