/*
 * Stores 1 under VERTICAL_ALIGNMENT for a SuperscriptSpan; subscript writes 2 to the same id, so
 * only one of the two survives on a run.
 */
package com.fenlerel.office.word.spanconvert;

import android.text.style.SuperscriptSpan;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class SuperscriptSpanConverter extends SpanConverter<SuperscriptSpan>
{
    @Override
    protected Property toProperty(SuperscriptSpan span, DocumentModel docModel)
    {
        return IntProperty.create(1);
    }
    
    @Override
    protected int getPropertyId()
    {
        return SpanProperties.VERTICAL_ALIGNMENT;
    }
}
