/*
 * Marks struck-through text by storing IntProperty 1 under STRIKETHROUGH for each
 * StrikethroughSpan, reading no value from the span itself.
 */
package com.fenlerel.office.word.spanconvert;

import android.text.style.StrikethroughSpan;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class StrikethroughSpanConverter extends SpanConverter<StrikethroughSpan>
{
    @Override
    protected Property toProperty(StrikethroughSpan span,
        DocumentModel docModel)
    {
        return IntProperty.create(1);
    }
    
    @Override
    protected int getPropertyId()
    {
        return SpanProperties.STRIKETHROUGH;
    }
}
