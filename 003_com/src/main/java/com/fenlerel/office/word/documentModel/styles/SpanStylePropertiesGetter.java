/*
 * A read-only property view of a span style: each lookup asks AbstractStyleResolver for the
 * style's value and falls back to the document's default properties when the style gives none.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.office.word.documentModel.implementation.DocumentModelImpl;
import com.fenlerel.office.word.documentModel.properties.AbstractStyleResolver;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.Property;

public class SpanStylePropertiesGetter extends ElementProperties
{
	private static final long serialVersionUID = 1L;
	private DocumentModelImpl _document;
	private SpanStyle _style;
	
	public SpanStylePropertiesGetter(DocumentModelImpl document, SpanStyle style)
    {
        _document = document;
        _style = style;
    }

	@Override
	public void copyTo(HashMapElementProperties props)
	{
		// Copying is not supported: with assertions enabled, any call fails here; with them
		// disabled, the call does nothing.
		assert false;
	}

	@Override
	public boolean isEmpty()
	{
		// Reports non-empty because the view stores no entries of its own and answers each request
		// by lookup.
		return false;
	}

	@Override
	public Property getRawProperty(int propertyCode)
	{
		// A null result means the style gives no value for this code; only then are the document
		// defaults consulted.
		Property spanProperty = AbstractStyleResolver.findSpanProperty(_document, _style, propertyCode);
		
		if (spanProperty != null)
			return spanProperty;
		
		return AbstractStyleResolver.findDefaultProperty(_document, propertyCode);
 
	}

}
