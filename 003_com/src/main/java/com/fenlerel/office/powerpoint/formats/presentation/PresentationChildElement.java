package com.fenlerel.office.powerpoint.formats.presentation;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.ElementRule;

/**
 * Rule for a child element of p:presentation, handled by the given state.
 */
public class PresentationChildElement extends ElementRule
{
    /**
     * Each instance matches one child tag name and hands that element to the given state.
     */
    public PresentationChildElement(String strTargetTag, ParseState state)
    {
        super(-1, strTargetTag, state);
    }
}
