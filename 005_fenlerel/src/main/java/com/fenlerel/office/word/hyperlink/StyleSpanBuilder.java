/*
 * Combines the bold and italic properties into one Typeface style for a StyleSpan, so the run
 * changes whenever either flag changes.
 */
package com.fenlerel.office.word.hyperlink;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.PropertiesReader;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesCursorBase;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesResolver;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class StyleSpanBuilder extends SpanBuilder<Integer> {

	@Override
	protected Integer computeValue(
			ParagraphPropertiesResolver resolver, 
			ElementPropertiesCursorBase cursor,
			PropertiesReader provider) {
		return resolveValue(resolver, cursor, provider);
	}

	@Override
	protected Object createSpan(Integer value,
			DocumentModelCore document) {
		return new StyleSpan(value.intValue());
	}
	
	protected Integer resolveValue(
			ParagraphPropertiesResolver resolver, 
			ElementPropertiesCursorBase cursor,
			PropertiesReader provider) {
		BooleanProperty boldProp = (BooleanProperty) cursor.getProperty(SpanProperties.bold);
		BooleanProperty italicProp = (BooleanProperty) cursor.getProperty(SpanProperties.italic);
		// A missing property counts as false.
		boolean bold = (boldProp != null) && boldProp.getValue();
		boolean italic = (italicProp != null) && italicProp.getValue();
		Integer value;
		// Plain text gives null and so no span; otherwise the value is BOLD, ITALIC or
		// BOLD_ITALIC, compared by equals in SpanBuilder.
		if (bold)
			value = italic ? 
					Integer.valueOf(Typeface.BOLD_ITALIC) :
					Integer.valueOf(Typeface.BOLD);
		else
			value = italic ?
					Integer.valueOf(Typeface.ITALIC) :
					null;
		return value;
	}
}
