/*
 * Maps the script-position property to Android's superscript or subscript span.
 */
package com.fenlerel.office.word.spans;

import android.text.style.MetricAffectingSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;

import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class ScriptSpanProvider extends IntPropertySpanProvider<IntProperty>
{
	@Override
	protected Object createSpan(IntProperty property, ElementRangeSink document) 
	{
		MetricAffectingSpan span;
		// Value 1 gives a superscript span and 2 a subscript span. Any other value yields null,
		// and the builder sets no span for a null result.
		switch (property.getValue())
		{
		case 1:
			span = new SuperscriptSpan();
			break;
		case 2:
			span = new SubscriptSpan();
			break;
		default:
			span = null;
		}
		return span;
	}

	@Override
	protected int getPropertyId()
	{
		return SpanProperties.SCRIPT_POSITION;
	}
}
