/*
 * Parses the top-level element of a slide part, whose tag name the caller supplies. Its common
 * data, color map, transition, timing and text-style children each go to their own handler. Before
 * the children run, it reads the showMasterSp attribute, if present, as a boolean and passes that
 * value to fS on the current slide.
 */
package com.fenlerel.office.powerpoint.formats.slidemaster;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.shape.AttributesParser;
import com.fenlerel.office.OOXML.util.BoolParser;
import com.fenlerel.office.powerpoint.formats.SlideShowState;
import com.fenlerel.office.powerpoint.formats.loader.handlers.NamedElementHandler;
import com.fenlerel.office.powerpoint.formats.animation.TimingNode;

import org.xml.sax.Attributes;

public class SlideHandler extends ElementHandler
{
	public SlideHandler( String l )
	{
		super( l );
		childHandlers = new LocalLocationFactory[] {
				new NamedElementHandler("cSld",
                        new CommonSlideData()),
                new NamedElementHandler("clrMap",
                        new AttributesParser("clrMap")),
				new NamedElementHandler("transition",
                        new TransitionHandler()),
                new NamedElementHandler("timing",
                        new TimingNode()),
                new NamedElementHandler("txStyles",
                        new TextStyles())
		};
	}

    /* inherited */
    public void startElement(String uri, Attributes attrs, BaseOoxmlHandler context)
    {
        // This reads the attribute through getAttributeValue with the context, not with the plain
        // attrs.getValue used elsewhere; a missing attribute leaves the slide unchanged.
        String s = getAttributeValue(attrs, "showMasterSp", context);
        if (s != null)
        {
            boolean show = BoolParser.parse(s);
            SlideShowState slide = (SlideShowState) context.getState();
            slide.getCurrentSlide().fS(show);
        }                
        super.startElement(uri, attrs, context);
    }
}
