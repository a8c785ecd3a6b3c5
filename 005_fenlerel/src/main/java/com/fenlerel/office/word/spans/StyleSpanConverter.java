/*
 * Sets italic and bold to TRUE from a StyleSpan's style bits, each checked on its own, so
 * BOLD_ITALIC sets both. NORMAL sets nothing, and a clear bit never writes a false value.
 */
package com.fenlerel.office.word.spans;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class StyleSpanConverter implements SpanPropertyApplier
{

    @Override
    public void apply(Object _span, HashMapElementProperties props, DocumentModel dm)
    {
        StyleSpan span = (StyleSpan)_span;
        int style = span.getStyle();
        if ((style & Typeface.ITALIC) != 0)
        {
            props.putProperty(SpanProperties.italic, BooleanProperty.TRUE);
        }
        if ((style & Typeface.BOLD) != 0)
        {
            props.putProperty(SpanProperties.bold, BooleanProperty.TRUE);
        }
    }

}
