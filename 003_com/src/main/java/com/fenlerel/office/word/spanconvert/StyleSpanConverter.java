/*
 * Sets BOLD and ITALIC to true from the style bits of a StyleSpan, so BOLD_ITALIC sets both.
 */
package com.fenlerel.office.word.spanconvert;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.spans.SpanPropertyApplier;

/**
 * Implements SpanPropertyApplier directly because one StyleSpan can set two properties, bold and
 * italic.
 */
final class StyleSpanConverter implements SpanPropertyApplier
{
    @Override
    public void apply(Object nativeSpan, HashMapElementProperties dst,
        DocumentModel docModel)
    {
        int style = ((StyleSpan)nativeSpan).getStyle();
        
        // A clear bit writes nothing, so a NORMAL style leaves in place a bold or italic value
        // that another span on the same run set.
        if ((style & Typeface.BOLD) != 0)
            dst.setProperty(SpanProperties.BOLD, BooleanProperty.trueValue);
        
        if ((style & Typeface.ITALIC) != 0)
            dst.setProperty(SpanProperties.ITALIC, BooleanProperty.trueValue);
    }
}
