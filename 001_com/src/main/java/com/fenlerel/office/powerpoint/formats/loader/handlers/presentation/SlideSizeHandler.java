/*
 * Reads the cx and cy attributes of sldSz, converts both with UnitUtils.fromEmu and sets the
 * result as the slide show's page size.
 */
package com.fenlerel.office.powerpoint.formats.loader.handlers.presentation;

import android.graphics.Point;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.SlideContext;
import com.fenlerel.office.util.UnitUtils;

import org.xml.sax.Attributes;

public class SlideSizeHandler extends ElementHandler
{
    public SlideSizeHandler()
    {
        super("sldSz");
    }
    
    @Override
    public void startElement (String uri, Attributes attrs, BaseOoxmlHandler c)
    {
        super.startElement(uri, attrs, c);
     
        String widthStr = getAttribute(attrs, "cx", c);
        String heightStr = getAttribute(attrs, "cy", c);

        // Both attributes are required; if either is missing, the page size stays as it was.
        if (widthStr == null || heightStr == null)
            return;

        SlideContext sc = (SlideContext) c.getUserContext();
        
        // A non-integer value, or one beyond int range, throws NumberFormatException here.
        int width = Integer.parseInt(widthStr);
        int height = Integer.parseInt(heightStr);

        width = UnitUtils.fromEmu(width);
        height = UnitUtils.fromEmu(height);
        
        sc.getSlideShow().setPageSize(new Point(width, height));
    }
}
