/*
 * Maps any StrikethroughSpan to a strikeType value of 1; the span carries no data, so
 * createProperty ignores both arguments.
 */
package com.fenlerel.office.word.spans;

import android.text.style.StrikethroughSpan;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class StrikethroughConverter extends SpanConverter<StrikethroughSpan>
{

    @Override
    protected Property createProperty(StrikethroughSpan span, DocumentModel dm)
    {
        return IntProperty.create(1);
    }

    @Override
    protected int getPropertyId()
    {
        return SpanProperties.strikeType;
    }    

}
