/*
 * Reads numSld from its own element. For each tgtEl child whose resolved name is spTgt, it finds
 * the shape with that spid on the current slide. When the shape is a q, it calls fT with whether
 * numSld is above 1. slideCount is shared between the outer handler and the anonymous tgtEl
 * handler.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.SlideContext;
import org.apache.poi.hslf.model.ag;
import org.apache.poi.hslf.model.aj;
import org.apache.poi.hslf.model.q;
import org.apache.poi.hslf.model.w;
import org.xml.sax.Attributes;

public class TargetElementHandler extends MappedElementHandler
{
    /**
     * Defaults to 1, so fT receives true only when numSld is above 1.
     */
    private int slideCount;

    public TargetElementHandler() {
        super(null);
        slideCount = 1;
        this.childRules = new ElementRule[] {
                new ElementRule(-1, "tgtEl", new MappedElementHandler("tgtEl") {
                    @Override
                    public void onStart(BaseOoxmlHandler ctx, String ns, Attributes attrs) {
                        // resolveName is given the namespace. Only a result of spTgt leads to a
                        // shape lookup, and other names go straight to pop.
                        String actualName = resolveName(ns, ctx);
                        if ("spTgt".equals(actualName)) {
                            String spidStr = attrs.getValue("spid");
                            if (spidStr != null) {
                                int spid = Integer.parseInt(spidStr);
                                SlideContext slideContext = (SlideContext)ctx.getContext();
                                ag slide = slideContext.getCurrentSlide();
                                if (slide instanceof aj) {
                                    w shape = ((aj)slide).DZ(spid);
                                    if (shape instanceof q) {
                                        ((q)shape).fT(slideCount > 1);
                                    }
                                }
                            }
                        }

                        // pop is called on every path, whether or not a shape was found or
                        // updated.
                        ctx.pop();
                    }
                })
        };
    }

    @Override
    public void startElement(String uri, Attributes attrs, BaseOoxmlHandler ctx) {
        String numSldStr = attrs.getValue("numSld");
        if (numSldStr != null) {
            slideCount = Integer.parseInt(numSldStr);
        } else {
            // Set explicitly when numSld is absent, so a value from an earlier element does not
            // carry over.
            slideCount = 1;
        }

        super.startElement(uri, attrs, ctx);
    }

    @Override
    protected void endElement(BaseOoxmlHandler ctx) {
        // Reset again at the end, so the shared field holds 1 until the next element sets it.
        slideCount = 1;
        super.endElement(ctx);
    }
}
