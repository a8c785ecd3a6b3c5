package com.fenlerel.office.word.spanconvert;

import android.text.style.TypefaceSpan;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.FontProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

final class TypefaceSpanConverter extends SpanConverter<TypefaceSpan>
{
    @Override
    protected Property toProperty(TypefaceSpan span,
        DocumentModel docModel)
    {
        // The family name is resolved through the document's font table (a family it lacks is
        // added to it), and the index is stored as the font id.
        FontProperties fp = new FontProperties();
        fp.setProperty(1700, new StringProperty(span.getFamily()));
        int fontId = docModel.indexOfFontName(span.getFamily());
        if (fontId == -1)
            fontId = docModel.addFontProperties(fp);
        return IntProperty.create(fontId);
    }

    @Override
    protected int getPropertyId()
    {
        return SpanProperties.FONT_ID;
    }
}
