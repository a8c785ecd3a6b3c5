/*
 * Base for converters that map one span type to one property: apply casts the span to T and stores
 * the toProperty result under getPropertyId in dst, replacing any value already there for that id.
 */
package com.fenlerel.office.word.spanconvert;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.spans.SpanPropertyApplier;

abstract class SpanConverter<T> implements SpanPropertyApplier
{
    protected abstract Property toProperty(T span, DocumentModel docModel);

    protected abstract int getPropertyId();
    
    @Override
    public void apply(Object nativeSpan, HashMapElementProperties dst, DocumentModel docModel)
    {
        dst.setProperty(getPropertyId(), toProperty((T)nativeSpan, docModel));
    }
}
