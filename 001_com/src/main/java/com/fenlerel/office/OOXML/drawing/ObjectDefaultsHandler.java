package com.fenlerel.office.OOXML.drawing;

import com.fenlerel.office.OOXML.ChildHandler;
import com.fenlerel.office.OOXML.ContainerHandler;
import com.fenlerel.office.OOXML.drawing.shape.ChildElement;

/**
 * Only spDef children are handled. Each one builds a default shape through ShapeHandler.
 */
public class ObjectDefaultsHandler extends ContainerHandler
{
    public ObjectDefaultsHandler(XmlParseContext xpc)
    {
        super("objectDefaults");
        childHandlers = new ChildHandler[]
                {
                        new ChildElement("spDef", new ShapeHandler(xpc), false)
                };
    }
}
