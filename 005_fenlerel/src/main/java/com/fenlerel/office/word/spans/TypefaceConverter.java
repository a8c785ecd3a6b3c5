/*
 * Turns a TypefaceSpan's family name into a font properties entry under id 1700 and adds it to the
 * document model. The int that addFontProperties returns becomes the charStyleId property, with a
 * new FontProperties built on every call.
 */
package com.fenlerel.office.word.spans;

import android.text.style.TypefaceSpan;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.FontProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

final class TypefaceConverter extends SpanConverter<TypefaceSpan>
{
    @Override
    protected Property createProperty(TypefaceSpan span, DocumentModel dm)
    {
        FontProperties fp = new FontProperties();
        fp.putProperty(1700,
            new StringProperty(span.getFamily()));
        return IntProperty.create(dm.addFontProperties(fp));
    }

    @Override
    protected int getPropertyId()
    {
        return SpanProperties.charStyleId;
    }    
}
