/*
 * Parses a slide's common data. The background goes to a Background handler and the shape tree
 * goes to a GroupShapeHandler. If an optional name attribute is present, it is copied onto the
 * current slide before any children are handled.
 */
package com.fenlerel.office.powerpoint.formats.slidemaster;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.SlideContext;
import com.fenlerel.office.powerpoint.formats.loader.handlers.NamedElementHandler;
import com.fenlerel.office.powerpoint.formats.drawing.GroupShapeHandler;

import org.xml.sax.Attributes;

/**
 * Parses the 'cSld' element of a slide.
 */
public class CommonSlideData extends ElementHandler
{
	public CommonSlideData()
	{
		super( "cSld" );
		 childHandlers = new LocalLocationFactory[]
		 {
		 		new NamedElementHandler("bg", new Background()),
		 		new NamedElementHandler("spTree", new GroupShapeHandler("spTree"))
		 };
	}
    /* inherited */
    public void startElement(String uri, Attributes attrs, BaseOoxmlHandler context)
    {
        String s = attrs.getValue("name");
        // The name attribute is optional; when it is absent the current slide's name is left as it
        // was, and the children are still parsed.
        if (s != null)
        {
            ((SlideContext)context.getState()).getCurrentSlide().setName(s);
        }
        super.startElement(uri, attrs, context);
    }
}
