package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ChildElement;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.drawing.theme.XmlContextSource;
import com.fenlerel.office.word.convert.docx.common.NamedChildElement;

/**
 * Creates a separate BorderHandler for each side, and all of them report to the same listener. The
 * element name is fixed to "pBdr".
 */
public class BorderPropertiesHandler extends MappedElementHandler
{
    public BorderPropertiesHandler( BorderHandler.BorderListener border, XmlContextSource cs )
    {
        super( "pBdr" );
        
        childElements = new ChildElement[]
                {
                    new NamedChildElement("top", new BorderHandler(border, cs)),
                    new NamedChildElement("left", new BorderHandler(border, cs)),
                    new NamedChildElement("bottom", new BorderHandler(border, cs)),
                    new NamedChildElement("right", new BorderHandler(border, cs)),
                    new NamedChildElement("between", new BorderHandler(border, cs)),
                    new NamedChildElement("bar", new BorderHandler(border, cs))
                };
        
    }
}
