/*
 * Copies a ForegroundColorSpan's color unchanged, as its ARGB int, into the font color property;
 * unlike its sibling converters this class is not final.
 */
package com.fenlerel.office.word.spans;

import android.text.style.ForegroundColorSpan;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

class ForegroundColorConverter extends SpanConverter<ForegroundColorSpan>
{

    @Override
    protected Property createProperty(ForegroundColorSpan span, DocumentModel dm)
    {
        return new ColorProperty(span.getForegroundColor());
    }

    @Override
    protected int getPropertyId()
    {
        return SpanProperties.fontColor;
    }    

}
