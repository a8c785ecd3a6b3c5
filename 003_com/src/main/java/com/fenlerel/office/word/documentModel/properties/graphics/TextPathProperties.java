package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;

public class TextPathProperties extends HashMapElementProperties
{
    private static final long serialVersionUID = 1L;
}
