package com.fenlerel.office.powerpoint.formats.presentation.handlers;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.shapes.SlideShowContext;

import org.xml.sax.Attributes;

/**
 * 
 * <p>
 * Represents a particular slide within the
 * presentation.
 *  
 */
public class SlideIdHandler extends ElementHandler
{
	/** Constructor */
	public SlideIdHandler()
	{
		super("sldId");
	}
	
	/** Skips nested content. */
	@Override
	public void onChildStart(BaseOoxmlHandler view, String uri, Attributes attr)
	{
		// Nothing inside p:sldId is read, and all nested elements are skipped.
		view.redirectToSkip();
	}
	
	/** Handles the opening tag and registers the slide id. */
	@Override
	public void open(String namespace, Attributes attr, BaseOoxmlHandler v) throws OOXMLException
	{
		super.open(namespace, attr, v);
	
        String id = getAttribute(attr, "id", -200, v);
        // Without an id attribute no slide is registered. Ids are registered in the order the
        // elements appear.
        if (id != null)
        {
            SlideShowContext presentation = (SlideShowContext)v.getContext();
            presentation.addSlideRelId(id);
        }
    }
	
}
