/*
 * Handles an objectDefaults element whose only recognized child is spDef, which is parsed by a
 * ShapeHandler built on the same parse context.
 */
package com.fenlerel.office.OOXML.drawing;

import com.fenlerel.office.OOXML.ChildHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ElementRule;

public class ObjectDefaultsHandler extends MappedElementHandler
{
    public ObjectDefaultsHandler(XmlParseContext xpc)
    {
        super("objectDefaults");
        childHandlers = new ChildHandler[]
                {
                        new ElementRule("spDef", new ShapeHandler(xpc), false)
                };
    }
}
