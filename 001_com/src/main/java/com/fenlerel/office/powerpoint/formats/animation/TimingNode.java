/*
 * Root handler for a slide's timing element. It creates one TimingParser and hands it to the tnLst
 * handler. At the end it attaches the parser's root node to the current slide's record through c.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.SlideContext;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;
import com.fenlerel.office.powerpoint.formats.loader.handlers.NamedElementHandler;

import org.apache.poi.hslf.record.bv;

public class TimingNode extends MappedElementHandler
{
    protected TimingParser animState;
    
    public TimingNode() {
        super("timing");
        // One parser per TimingNode instance. If the same handler sees several timing elements,
        // they share it.
        this.animState = new TimingParser();
        this.childHandlers = new LocalLocationFactory[] { new NamedElementHandler("tnLst", new ChildTimeNodeListHandler("tnLst", this.animState)) };
    }
    
    /**
     * The root is attached before the base end runs, using the slide that SlideContext reports as
     * current.
     */
    @Override
    protected void endElement(final BaseOoxmlHandler parseContext) {
        ((bv)((SlideContext)parseContext.getState()).getCurrentSlide().boL()).c(this.animState.getRootNode());
        super.endElement(parseContext);
    }
}
