/*
 * Handler with no element name of its own. Its only registered child is cMediaNode, which is
 * handled by a TargetElementHandler.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.powerpoint.formats.loader.handlers.NamedElementHandler;

public class MediaNodeRoot extends MappedElementHandler
{
    public MediaNodeRoot() {
        super(null);
        this.childHandlers = new LocalLocationFactory[] { new NamedElementHandler("cMediaNode", new TargetElementHandler()) };
    }
}
