/*
 * Converts an AbsoluteSizeSpan into the fontSize property by dividing its size by the display
 * density and truncating to int, so 48 at density 3.0 gives 16 and 50 gives 16 as well.
 */
package com.fenlerel.office.word.spans;

import android.text.style.AbsoluteSizeSpan;

import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class AbsoluteSizeConverter extends SpanConverter<AbsoluteSizeSpan>
{

    @Override
    protected Property createProperty(AbsoluteSizeSpan span, DocumentModel dm)
    {
        return IntProperty.create((int) (span.getSize() /
            UnitConverter.getDisplayMetrics().density));
    }

    @Override
    protected int getPropertyId()
    {
        return SpanProperties.fontSize;
    }    

}
