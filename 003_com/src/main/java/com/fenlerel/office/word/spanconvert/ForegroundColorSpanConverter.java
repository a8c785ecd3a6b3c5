/*
 * Copies a ForegroundColorSpan's color value unchanged into a ColorProperty under TEXT_COLOR,
 * applied to each run the span covers.
 */
package com.fenlerel.office.word.spanconvert;

import android.text.style.ForegroundColorSpan;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

class ForegroundColorSpanConverter extends SpanConverter<ForegroundColorSpan>
{
    @Override
    protected Property toProperty(ForegroundColorSpan span, DocumentModel docModel)
    {
        return new ColorProperty(span.getForegroundColor());
    }

    @Override
    protected int getPropertyId()
    {
        return SpanProperties.TEXT_COLOR;
    }
}
