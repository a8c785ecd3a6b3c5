/*
 * Handles one sldMasterId element. A present id attribute goes to the SlideContext through
 * addExtraId, whereas slide ids go through addPendingId. Child elements are skipped without
 * parsing.
 */
package com.fenlerel.office.powerpoint.formats.loader.handlers.presentation;

import com.fenlerel.office.OOXML.SimpleElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.SlideContext;

import org.xml.sax.Attributes;

public class SlideMasterIdHandler extends SimpleElementHandler
{
    public SlideMasterIdHandler()
    {
        super("sldMasterId");
    }
    
    @Override
    public void startElement (String uri, Attributes attrs, BaseOoxmlHandler c)
    {
        super.startElement(uri, attrs, c);
        
        String id = getAttribute(attrs, "id", -200, c);
        
        // An element without the attribute adds nothing.
        if (id != null)
        {
            SlideContext sc = (SlideContext) c.getUserContext();
            sc.addExtraId(id);
        }
    }
    
    public void skipChild(BaseOoxmlHandler c, String localName, Attributes attrs)
    {
        c.skipCurrentElement();
    }
}
