/*
 * Parses a theme root element: its name attribute is passed to the parse context, themeElements is
 * parsed with a flag of true, and objectDefaults is parsed into default shapes only when the
 * constructor is not told to skip it.
 */
package com.fenlerel.office.OOXML.drawing;

import com.fenlerel.office.OOXML.ChildHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;

import org.xml.sax.Attributes;

public class ThemeHandler extends OwnerHandler
{
    protected XmlParseContext owner;

    public ThemeHandler(XmlParseContext xpc, boolean skipObjectDefaults)
	{
        super(xpc);

        this.owner = xpc;
        ElementRule e1 = new ElementRule("themeElements", new ThemeElementsHandler(xpc), true);

        // With skipObjectDefaults set, no rule exists for objectDefaults, so that element gets no
        // handler here.
        if(skipObjectDefaults)
        	childHandlers = new ChildHandler[]{e1,};
        else
            childHandlers = new ChildHandler[]{e1, new ElementRule("objectDefaults", new ObjectDefaultsHandler(xpc), false)};
    }

    @Override
    public void startElement(String s, Attributes attributes, BaseOoxmlHandler parseContext)
	{
        // Read the theme name attribute
        String themeName = attributes.getValue("name");

        // Without a name attribute, the context's name is left as it was.
        if (themeName != null)
            owner.setName(themeName);

        super.startElement(s, attributes, parseContext); 
    }
}
