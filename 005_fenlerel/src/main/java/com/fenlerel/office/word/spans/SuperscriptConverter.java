/*
 * Maps any SuperscriptSpan to the value 1 under doubleStrikeType, the id SubscriptConverter fills
 * with 2, so the value alone tells the two apart.
 */
package com.fenlerel.office.word.spans;

import android.text.style.SuperscriptSpan;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class SuperscriptConverter extends SpanConverter<SuperscriptSpan>
{

    @Override
    protected Property createProperty(SuperscriptSpan span, DocumentModel dm)
    {
        return IntProperty.create(1);
    }

    @Override
    protected int getPropertyId()
    {
        return SpanProperties.doubleStrikeType;
    }    

}
