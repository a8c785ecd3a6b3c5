/*
 * Produces a BackgroundColorSpan for a run. A non-zero highlight property takes precedence.
 * Otherwise the explicit background color is used, and an automatic background becomes the inverse
 * of an explicit text color.
 */
package com.fenlerel.office.word.spans;

import android.text.style.BackgroundColorSpan;

import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.ElementCollection;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.HighlightProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.documentModel.properties.RunPropertiesBase;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class HighlightSpanProvider extends SpanProvider<Integer>
{
	@Override
	protected Object createSpan(Integer value, ElementRangeSink document)
	{
		return new BackgroundColorSpan(value);
	}

	@Override
	protected Integer computeValue(ParagraphPropertiesReader textRun, RunPropertiesBase props, ElementCollection parProps)
	{
		return resolveColor(textRun, props, parProps);
	}

	/**
	 * See {@link ForegroundColorSpanProvider#resolveColor(ParagraphPropertiesReader, RunPropertiesBase, ElementCollection)}
	 */
	protected Integer resolveColor(ParagraphPropertiesReader textRun, RunPropertiesBase props, ElementCollection parProps)
	{
		HighlightProperty highlightProp = (HighlightProperty) props.getProperty(SpanProperties.HIGHLIGHT);
		// A highlight value of zero is treated as absent, so the background color decides.
		if (highlightProp != null && highlightProp.getHighlight() != 0)
			return highlightProp.getHighlightColor();
	
		ColorProperty bgColor = (ColorProperty)props.getProperty(SpanProperties.BACKGROUND_COLOR);
		// No background property means no span, even if a text color is set.
		if (bgColor == null)
			return null;
		
		// Automatic background mirrors the text-color rule: no text color or an automatic one
		// applies no span, otherwise the text color is inverted, so 0xFF000000 gives 0xFFFFFFFF.
		if (bgColor.isAutoColor())
		{
			ColorProperty fgColor = (ColorProperty)props.getProperty(SpanProperties.FOREGROUND_COLOR);
			if (fgColor == null || fgColor.isAutoColor())
			{
				return null;
			}
			else
			{ 
				/* inverse */
				return Integer.valueOf(0xFF000000 | (~fgColor.getColor() & 0xFFFFFF));
			}
		}
		else
			return bgColor.getColor();
	} 
}
