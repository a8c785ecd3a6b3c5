/*
 * Copies a BackgroundColorSpan's color unchanged, as its ARGB int, into the shading color
 * property, which SpanConverter.apply stores under the id from getPropertyId.
 */
package com.fenlerel.office.word.spans;

import android.text.style.BackgroundColorSpan;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class BackgroundColorConverter extends SpanConverter<BackgroundColorSpan>
{

    @Override
    protected Property createProperty(BackgroundColorSpan span, DocumentModel dm)
    {
        return new ColorProperty(span.getBackgroundColor());
    }

    @Override
    protected int getPropertyId()
    {
        return SpanProperties.shadingColor;
    }    

}
