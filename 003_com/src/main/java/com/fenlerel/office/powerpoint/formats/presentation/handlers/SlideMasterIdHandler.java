/*
 * Reads the id attribute of a p:sldMasterId element and passes it to the slide show context
 * through addLayoutRelId, skipping any nested elements.
 */
package com.fenlerel.office.powerpoint.formats.presentation.handlers;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.shapes.SlideShowContext;

import org.xml.sax.Attributes;

/**
 * Handles p:sldMasterId.
 */
public class SlideMasterIdHandler extends ElementHandler
{
	public SlideMasterIdHandler()
	{
		super("sldMasterId");
	}
	
	/** Skips nested content. */
	@Override
	public void onChildStart(BaseOoxmlHandler view, String uri, Attributes attr)
	{
		// Every nested element goes to the skip handler, so none of its content is parsed.
		view.redirectToSkip();
	}
	
	/** Handles the opening tag and registers the slide master id. */
	@Override
	public void open(String namespace, Attributes attr, BaseOoxmlHandler v) throws OOXMLException
	{
		super.open(namespace, attr, v);
	
        String id = getAttribute(attr, "id", -200, v);
        // A missing id registers nothing, but the base class has already opened the element.
        if (id != null)
        {
            SlideShowContext presentation = (SlideShowContext)v.getContext();
            presentation.addLayoutRelId(id);
        }
    }
	
}
