/*
 * Handles a container element under the given name. Its one mapped child is externalData, which
 * ExternalDataHandler parses, and both the container and that child use the code -1003.
 */
package com.fenlerel.office.powerpoint.formats.loader.handlers.external;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;

public class ExternalDataContainerHandler extends MappedElementHandler
{
    public ExternalDataContainerHandler(String name)
    {
        super(-1003, name);
        
        childElements = new ElementRule[]
        {
            new ElementRule(-1003, "externalData", new ExternalDataHandler())
        };
    }
}
