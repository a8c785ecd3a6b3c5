/*
 * Maps any SubscriptSpan to the value 2 under doubleStrikeType, the same property id that
 * SuperscriptConverter fills with 1; the span carries no data of its own.
 */
package com.fenlerel.office.word.spans;

import android.text.style.SubscriptSpan;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class SubscriptConverter extends SpanConverter<SubscriptSpan>
{

    @Override
    protected Property createProperty(SubscriptSpan span, DocumentModel dm)
    {
        return IntProperty.create(2);
    }

    @Override
    protected int getPropertyId()
    {
        return SpanProperties.doubleStrikeType;
    }    

}
