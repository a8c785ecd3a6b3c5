/*
 * Base for converters that map one span type to a single property: apply casts the span to T and
 * stores createProperty's result under getPropertyId. The cast is unchecked, so a span of another
 * type fails with ClassCastException inside createProperty.
 */
package com.fenlerel.office.word.spans;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.Property;

abstract class SpanConverter<T> implements SpanPropertyApplier
{
    protected abstract Property createProperty(T span, DocumentModel dm);
    protected abstract int getPropertyId();
    
    @Override
    @SuppressWarnings("unchecked")
    public void apply(Object span, HashMapElementProperties props, DocumentModel dm)
    {
        props.putProperty(getPropertyId(), createProperty((T)span, dm));
    }    
}
