/*
 * Copies a BackgroundColorSpan's color value unchanged into a ColorProperty under
 * BACKGROUND_COLOR; SpanPropertyReader picks this converter for every BackgroundColorSpan.
 */
package com.fenlerel.office.word.spanconvert;

import android.text.style.BackgroundColorSpan;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class BackgroundColorSpanConverter extends SpanConverter<BackgroundColorSpan>
{
    @Override
    protected Property toProperty(BackgroundColorSpan span, DocumentModel docModel)
    {
        return new ColorProperty(span.getBackgroundColor());
    }
    
    @Override
    protected int getPropertyId()
    {
        return SpanProperties.BACKGROUND_COLOR;
    }
}
