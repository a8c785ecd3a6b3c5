/*
 * Handles an spTgt element. It reads spid and, when the current slide is an ai, passes the id to
 * yS. The id and that result are stored on a new do_, which is set as the element of the
 * TimingParser's target list. A txEl child later edits this same do_.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.powerpoint.formats.shapes.SlideShowContext;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import org.apache.poi.hslf.b.af;
import org.apache.poi.hslf.b.ai;
import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.record.do_;
import org.xml.sax.Attributes;

public class SpTargetHandler extends SequentialElementHandler {

    private TimingParser timingState;

    public SpTargetHandler(TimingParser timingState) {
        super("spTgt");
        this.timingState = timingState;
        rules = new ElementRule[]
                {
                        new ElementRule(-1, "txEl", new TxElHandler(this.timingState))
                };
    }

    @Override
    public void open(String parentName, Attributes attr, BaseOoxmlHandler config) throws OOXMLException {
        String spid = attr.getValue("spid");

        // Without spid, the id stays 0 and the node stays null. A non-numeric spid throws
        // NumberFormatException from open.
        w targetNode = null;
        int id = 0;
        if (spid != null) {
            id = Integer.parseInt(spid);
            af sheet = ((SlideShowContext) config.getOwner()).getCurrentSlide();
            if (sheet instanceof ai) {
                targetNode = ((ai) sheet).yS(id);
            }
        }

        do_ mediaSource = new do_();
        mediaSource.AD(id);
        mediaSource.t(targetNode);

        // Set before super.open, so TxElHandler can fetch and cast this do_ when a txEl child is
        // parsed.
        timingState.getTargetList().setElement(mediaSource);

        super.open(parentName, attr, config);
    }


}
