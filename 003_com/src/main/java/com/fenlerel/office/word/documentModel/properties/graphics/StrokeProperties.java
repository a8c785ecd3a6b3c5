package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

public class StrokeProperties extends HashMapElementProperties
{
    private static final long serialVersionUID = 1L;

    /**
     * What a shape and its template leave unset reads as the line a .doc shape without these
     * options gets on import (solid, single, miter joins, flat ends, no arrow heads): the .doc
     * exporter and the renderer read them from every shape.
     */
    public static final StrokeProperties DEFAULT = new StrokeProperties();

    static
    {
        DEFAULT.setProperty(2002, new DashStyleProperty(0));
        DEFAULT.setProperty(2015, IntProperty.valueOf(0));
        DEFAULT.setProperty(2014, IntProperty.valueOf(1));
        DEFAULT.setProperty(2006, IntProperty.valueOf(2));
        DEFAULT.setProperty(2020, IntProperty.valueOf(0));
        DEFAULT.setProperty(2003, IntProperty.valueOf(0));
    }
}
