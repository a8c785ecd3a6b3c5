package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.Property;

public class WMLBorderProperty extends Property
{
    private static final long serialVersionUID = 1L;
}
