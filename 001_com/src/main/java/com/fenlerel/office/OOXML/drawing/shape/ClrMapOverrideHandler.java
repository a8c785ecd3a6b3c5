/*
 * Registers a single child rule under the element this handler is named for: an overrideClrMapping
 * child whose attributes go to an AttributesParser.
 */
package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;

public class ClrMapOverrideHandler extends MappedElementHandler
{
    public ClrMapOverrideHandler(final String s) {
        super(s);
        childEntries = new ElementRule[] { new ElementRule(-1000, "overrideClrMapping", new AttributesParser(-1000, "overrideClrMapping")) };
    }
}
