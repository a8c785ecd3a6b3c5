/*
 * Derives a text color for each run and wraps it in a ForegroundColorSpan. Runs whose color
 * resolves to null get no span.
 */
package com.fenlerel.office.word.hyperlink;

import android.text.style.ForegroundColorSpan;

import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.PropertiesReader;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesCursorBase;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesResolver;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class ForegroundColorSpanBuilder extends SpanBuilder<Integer> {

	@Override
	protected Integer computeValue(
			ParagraphPropertiesResolver resolver, 
			ElementPropertiesCursorBase cursor,
			PropertiesReader provider) {
		return resolveValue(resolver, cursor, provider);
	}

	@Override
	protected Object createSpan(
			Integer value, DocumentModelCore document) {
		return new ForegroundColorSpan(value.intValue());
	}
	
	protected Integer resolveValue(
			ParagraphPropertiesResolver resolver, 
			ElementPropertiesCursorBase cursor,
			PropertiesReader provider) {
		Integer value;
		// If there is no font color, the result is null, and an explicit font color is used as is.
		// An auto font color is resolved against the shading: if the shading is set and not auto,
		// the result is its RGB inverted with alpha forced opaque. For example, shading 0xFF336699
		// gives 0xFFCC9966. Otherwise the result is null.
		ColorProperty fontColor = (ColorProperty) cursor.getProperty(SpanProperties.fontColor);
		if (fontColor == null)
			value = null;
		else if (fontColor.isAutocolor()) {
			ColorProperty shadingColor = (ColorProperty) cursor.getProperty(SpanProperties.shadingColor);
			if ((shadingColor == null) || shadingColor.isAutocolor()) 
				value = null;
			else 
				value = Integer.valueOf(0xFF000000 | ~(shadingColor.getColor() & 0x00FFFFFF));
		} else
			value = fontColor.getColor();
		return value;
	}
	
}
