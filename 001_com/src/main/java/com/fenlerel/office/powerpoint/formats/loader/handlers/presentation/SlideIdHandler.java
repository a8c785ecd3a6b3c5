/*
 * Handles one sldId element. When its id attribute is present, the id is queued in the
 * SlideContext through addPendingId. Elements without the attribute add nothing, and child
 * elements are skipped without parsing.
 */
package com.fenlerel.office.powerpoint.formats.loader.handlers.presentation;

import com.fenlerel.office.OOXML.SimpleElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.SlideContext;

import org.xml.sax.Attributes;

public class SlideIdHandler extends SimpleElementHandler
{
    public SlideIdHandler()
    {
        super("sldId");
    }
    
    @Override
    public void startElement (String uri, Attributes attrs, BaseOoxmlHandler c)
    {
        super.startElement(uri, attrs, c);
        
        String id = getAttribute(attrs, "id", -200, c);
        if (id != null)
        {
            SlideContext sc = (SlideContext) c.getUserContext();
            sc.addPendingId(id);
        }
    }
    
    public void skipChild(BaseOoxmlHandler c, String localName, Attributes attrs)
    {
        c.skipCurrentElement();
    }
}
