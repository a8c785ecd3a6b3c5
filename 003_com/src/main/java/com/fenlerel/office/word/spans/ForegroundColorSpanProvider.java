/*
 * Produces a ForegroundColorSpan for a run's text color, taken from the run properties. An
 * automatic text color is replaced by the inverse of an explicit background color.
 */
package com.fenlerel.office.word.spans;

import android.text.style.ForegroundColorSpan;

import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.ElementCollection;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.documentModel.properties.RunPropertiesBase;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class ForegroundColorSpanProvider extends SpanProvider<Integer>
{
	@Override
	protected Object createSpan(Integer value, ElementRangeSink document) 
	{
		return new ForegroundColorSpan(value);
	}

	@Override
	protected Integer computeValue(ParagraphPropertiesReader textRun, RunPropertiesBase props, ElementCollection parProps)
	{
		return resolveColor(textRun, props, parProps);
	}

	/**
	 * @return Returns the span color arguments or null if not applied
	 */
	protected Integer resolveColor(ParagraphPropertiesReader textRun, RunPropertiesBase props, ElementCollection parProps)
	{
		ColorProperty prop = (ColorProperty)props.getProperty(SpanProperties.FOREGROUND_COLOR);
		if (prop == null)
			return null;
			
		// An automatic text color takes the inverse of an explicit background. With no background,
		// or an automatic one, no span is applied.
		if (prop.isAutoColor())
		{
			prop = (ColorProperty)props.getProperty(SpanProperties.BACKGROUND_COLOR); 
			// Inversion flips each RGB bit and forces full alpha, so a background of 0xFF202020
			// yields 0xFFDFDFDF.
			if (prop == null || prop.isAutoColor())
			{
				return null;
			}
			else
			{
				/* inverse */
				return Integer.valueOf(0xFF000000 | (~prop.getColor() & 0xFFFFFF));
			}
		}
		else
			return prop.getColor();
	}
}
