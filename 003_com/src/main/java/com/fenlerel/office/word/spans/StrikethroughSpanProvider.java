/*
 * Adds a StrikethroughSpan for runs whose strikethrough property is non-zero. A zero value yields
 * null, so no span is set.
 */
package com.fenlerel.office.word.spans;

import android.text.style.StrikethroughSpan;

import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class StrikethroughSpanProvider extends IntPropertySpanProvider<IntProperty>
{
	@Override
	protected Object createSpan(IntProperty property, ElementRangeSink document)
	{
		return property.getValue() != 0
			?	new StrikethroughSpan()
			: 	null;
	}

	@Override
	protected int getPropertyId()
	{
		return SpanProperties.STRIKETHROUGH;
	}
}
