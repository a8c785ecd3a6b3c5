/*
 * Handles an externalData element by reading its id attribute and looking it up in the current
 * part's relationships. The target found there is passed through qO to whatever the slide show's
 * qT returns for the current object name. Child elements are skipped unparsed.
 */
package com.fenlerel.office.powerpoint.formats.loader.handlers.external;

import com.fenlerel.office.OOXML.SimpleElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.PartRels;
import com.fenlerel.office.powerpoint.formats.loader.SlideContext;

import org.apache.poi.hslf.cache.c;
import org.xml.sax.Attributes;

public class ExternalDataHandler extends SimpleElementHandler
{
    public ExternalDataHandler()
    {
        super(-1003, "externalData");
    }
    
    public void skipChild(BaseOoxmlHandler c, String localName, Attributes attrs)
    {
        // Content nested in externalData is not read.
        c.skipCurrentElement();
    }
    
    @Override
    public void startElement (String uri, Attributes attrs, BaseOoxmlHandler c)
    {
        super.startElement(uri, attrs, c);
        
        String linkId = getAttribute(attrs, "id", -200, c);
        
        SlideContext sc = (SlideContext) c.getUserContext();
        PartRels rels = sc.getPartRels();
        
        // Without an id or relationships nothing is recorded; if qT finds nothing for the object
        // name, the link is dropped.
        if (linkId == null || rels == null)
            return;
        
        String link = rels.getTarget(linkId);
        
        String imageName = sc.getCurrentObjectName();
        c res = sc.getSlideShow().qT(imageName);
        
        if (res != null)
            res.qO(link);
    }
}
