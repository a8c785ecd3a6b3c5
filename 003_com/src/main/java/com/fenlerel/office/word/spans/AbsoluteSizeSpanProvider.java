/*
 * Turns the font-size property into an AbsoluteSizeSpan, reading the value through the shared
 * int-property lookup and scaling it by screen density.
 */
package com.fenlerel.office.word.spans;

import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;

import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class AbsoluteSizeSpanProvider extends IntPropertySpanProvider<IntProperty>
{
	@Override
	protected Object createSpan(IntProperty property, ElementRangeSink document)
	{
		DisplayMetrics dm = UnitConverter.getDisplayMetrics();
		// The value is multiplied by density and truncated. For example, density 2.0 and value 12
		// give 24.
		int sizePx = (int)(dm.density * property.getValue());

		/* AbsoluteSizeSpan takes its size in px */
		return new AbsoluteSizeSpan(sizePx);
	}

	@Override
	protected int getPropertyId()
	{
		return SpanProperties.FONT_SIZE;
	}
}
