/*
 * Stores 2 under VERTICAL_ALIGNMENT for a SubscriptSpan; superscript writes 1 to the same id, so
 * on a run with both, the later span in the array wins.
 */
package com.fenlerel.office.word.spanconvert;

import android.text.style.SubscriptSpan;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class SubscriptSpanConverter extends SpanConverter<SubscriptSpan>
{
    @Override
    protected Property toProperty(SubscriptSpan span, DocumentModel docModel)
    {
        return IntProperty.create(2);
    }

    @Override
    protected int getPropertyId()
    {
        return SpanProperties.VERTICAL_ALIGNMENT;
    }
}
