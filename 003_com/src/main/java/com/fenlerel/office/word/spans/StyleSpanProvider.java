/*
 * Combines the bold and italic run properties into one StyleSpan style constant, so that a single
 * provider tracks both.
 */
package com.fenlerel.office.word.spans;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.ElementCollection;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.documentModel.properties.RunPropertiesBase;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class StyleSpanProvider extends SpanProvider<Integer>
{
	@Override
	protected Object createSpan(Integer value, ElementRangeSink document) 
	{
		return new StyleSpan(value);
	}

	@Override
	protected Integer computeValue(ParagraphPropertiesReader textRun, RunPropertiesBase props, ElementCollection parProps) 
	{
		return resolveStyle(textRun, props, parProps);
	}

	/**
	 * Returning one Integer means that turning on italic inside bold text ends the BOLD span and
	 * starts a BOLD_ITALIC one, because the value comparison sees a change.
	 */
	protected Integer resolveStyle(ParagraphPropertiesReader textRun, RunPropertiesBase props, ElementCollection parProps)
	{
		BooleanProperty boldProp = (BooleanProperty)props.getProperty(SpanProperties.BOLD);
		BooleanProperty iProp = (BooleanProperty)props.getProperty(SpanProperties.ITALIC);

		// A missing property counts as false.
		boolean isBold = boldProp != null && boldProp.getValue();
		boolean isItalic = iProp != null && iProp.getValue();

		// Bold with italic gives BOLD_ITALIC, bold alone BOLD, and italic alone ITALIC. Neither
		// gives null, so plain text gets no span and ends any open style span.
		if (isBold)
		{
			if (isItalic)
				return Integer.valueOf(Typeface.BOLD_ITALIC);
			else
				return Integer.valueOf(Typeface.BOLD);
		}
		else
		{
			if (isItalic)
				return Integer.valueOf(Typeface.ITALIC);
			else
				return null;
		}
	}
}
