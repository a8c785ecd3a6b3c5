/*
 * Turns the font-name property, an int, into a TypefaceSpan, resolving it to a family name through
 * the document's getFontName when the span is created.
 */
package com.fenlerel.office.word.spans;

import android.text.style.TypefaceSpan;

import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class TypefaceSpanProvider extends IntPropertySpanProvider<IntProperty> 
{
	@Override
	protected Object createSpan(IntProperty property, ElementRangeSink document) 
	{
		String family = document.getWordDocument().getFontName(property.getValue());
		return new TypefaceSpan(family);
	}

	@Override
	protected int getPropertyId()
	{
		return SpanProperties.FONT_NAME;
	}
}
