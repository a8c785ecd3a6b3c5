/*
 * Marks underlined text by storing IntProperty 1 under UNDERLINE for every UnderlineSpan, reading
 * nothing else from the span.
 */
package com.fenlerel.office.word.spanconvert;

import android.text.style.UnderlineSpan;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class UnderlineSpanConverter extends SpanConverter<UnderlineSpan>
{
    @Override
    protected Property toProperty(UnderlineSpan span, DocumentModel docModel)
    {
        return IntProperty.create(1);
    }

    @Override
    protected int getPropertyId()
    {
        return SpanProperties.UNDERLINE;
    }
}
