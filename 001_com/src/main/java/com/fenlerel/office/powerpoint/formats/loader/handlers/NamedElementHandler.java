/*
 * Rule for a single element name: it passes -1, that name and the handler for the element's
 * content up to ElementRule.
 */
package com.fenlerel.office.powerpoint.formats.loader.handlers;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.ParseState;

public class NamedElementHandler extends ElementRule
{
    public NamedElementHandler(String partName, ParseState endContext)
    {
        super(-1, partName, endContext);
    }
}
