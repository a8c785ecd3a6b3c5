/*
 * List handler for sldIdLst that gives each sldId child to a SlideIdHandler.
 */
package com.fenlerel.office.powerpoint.formats.loader.handlers.presentation;

import com.fenlerel.office.OOXML.ListElementHandler;

public class SlideIdListHandler extends ListElementHandler
{
    public SlideIdListHandler()
    {
        super("sldIdLst", new SlideIdHandler());
    }
}
