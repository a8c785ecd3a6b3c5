package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;

public class TextPathProperties extends HashMapElementProperties
{
    private static final long serialVersionUID = 1L;

    /** No implied values: a property the shape and its template leave unset reads as null. */
    public static final TextPathProperties DEFAULT = new TextPathProperties();
}
