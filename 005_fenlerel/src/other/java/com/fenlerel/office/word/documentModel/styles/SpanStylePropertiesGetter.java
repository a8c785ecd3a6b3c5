/*
 * A read-only ElementProperties view of one span style inside a document. Nothing is stored: each
 * lookup asks StyleAwarePropertyLookup for the style's value first and, if that gives null, the
 * document-level span value.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.office.word.documentModel.implementation.WordDocument;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.StyleAwarePropertyLookup;

public class SpanStylePropertiesGetter extends ElementProperties
{
    private static final long serialVersionUID = 1L;
    private WordDocument _document;
    private SpanStyle _style;

    public SpanStylePropertiesGetter(WordDocument document, SpanStyle style)
    {
        _document = document;
        _style = style;
    }

    @Override
    public boolean isEmpty()
    {
        // Always reports non-empty, because values are resolved on each lookup instead of being
        // held in a map.
        return false;
    }

    // not supported for this read-only view
    @Override
    public void copyTo(HashMapElementProperties propertyMap)
    {
        assert(false);
    }

    @Override
    public Property getRawProperty(int propertyId)
    {
        Property property = StyleAwarePropertyLookup.findStyleProperty(_document, _style, propertyId);
        // A property the style does not provide falls through to the document lookup, which may
        // itself return null to the caller.
        if(property == null)
            property = StyleAwarePropertyLookup.findSpanProperty(_document, propertyId);
        return property;
    }
}
