/*
 * Turns an AbsoluteSizeSpan into the FONT_SIZE property by dividing the span size by the display
 * density and truncating, so size 33 at density 2 gives 16.
 */
package com.fenlerel.office.word.spanconvert;

import android.text.style.AbsoluteSizeSpan;

import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class AbsoluteSizeSpanConverter extends SpanConverter<AbsoluteSizeSpan>
{
    @Override
    protected Property toProperty(AbsoluteSizeSpan span,
        DocumentModel docModel)
    {
        float scale = UnitConverter.getDisplayMetrics().density;
        return IntProperty.create((int)(span.getSize() / scale));
    }
    
    @Override
    protected int getPropertyId()
    {
        return SpanProperties.FONT_SIZE;
    }
}
