/*
 * Handles a slide's timing element. It owns the TimingParser that every nested handler shares and
 * parses the tnLst child through a ChildTnListHandler. On close it passes the parser's root node
 * to c on the object returned by aJZ for the current slide.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.powerpoint.formats.shapes.SlideShowContext;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;
import com.fenlerel.office.powerpoint.formats.presentation.PresentationChildElement;

import org.apache.poi.hslf.record.bt;

public class TimingHandler extends SequentialElementHandler {

    /**
     * Created once per TimingHandler and passed down to every handler built beneath it.
     */
    protected TimingParser timingState = new TimingParser();

    public TimingHandler() {
        super("timing");

        rules = new ElementRule[]
                {
                        new PresentationChildElement("tnLst", new ChildTnListHandler("tnLst", timingState))
                };
    }

    @Override
    protected void close(BaseOoxmlHandler config) throws OOXMLException {
        // This assumes aJZ() on the current slide returns a bt. The root node is attached only
        // after all children have been parsed.
        bt anim = (bt) ((SlideShowContext) config.getOwner()).getCurrentSlide().aJZ();
        anim.c(timingState.getRootNode());
        super.close(config);
    }
}
