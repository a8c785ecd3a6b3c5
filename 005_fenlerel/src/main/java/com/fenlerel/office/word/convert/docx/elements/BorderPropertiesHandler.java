/*
 * Routes the six border sides of a pBdr element (top, left, bottom, right, between and bar) to
 * separate BorderHandler instances. All of them report to the same listener and share one BoxHost.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.theme.BoxHost;

public class BorderPropertiesHandler extends MappedElementHandler
{
    public BorderPropertiesHandler( BorderHandler.BorderListener border, BoxHost cs )
    {
        super( "pBdr" );
        
        // Each side gets its own handler instance; a child whose name is not in this table has no
        // rule here.
        childElements = new ElementRule[]
                {
                    new ElementRule("top", new BorderHandler(border, cs)),
                    new ElementRule("left", new BorderHandler(border, cs)),
                    new ElementRule("bottom", new BorderHandler(border, cs)),
                    new ElementRule("right", new BorderHandler(border, cs)),
                    new ElementRule("between", new BorderHandler(border, cs)),
                    new ElementRule("bar", new BorderHandler(border, cs))
                };
        
    }
}
