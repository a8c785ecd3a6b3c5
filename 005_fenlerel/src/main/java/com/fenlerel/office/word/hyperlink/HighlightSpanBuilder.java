/*
 * Derives a background color per run for a BackgroundColorSpan, preferring the highlight, then the
 * shading, then the inverse of the font color.
 */
package com.fenlerel.office.word.hyperlink;

import android.text.style.BackgroundColorSpan;

import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.PropertiesReader;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesCursorBase;
import com.fenlerel.office.word.documentModel.properties.HighlightProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesResolver;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class HighlightSpanBuilder extends SpanBuilder<Integer> {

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
		return new BackgroundColorSpan(value.intValue());
	}
	
	protected Integer resolveValue(
			ParagraphPropertiesResolver resolver, 
			ElementPropertiesCursorBase cursor,
			PropertiesReader provider) {
		Integer value;
		HighlightProperty highlight = (HighlightProperty) cursor.getProperty(SpanProperties.highlight);
		// A highlight index of 0 counts as no highlight, and the shading is used instead. No
		// shading gives null, and explicit shading is used as is. Auto shading becomes the
		// inverted font color with opaque alpha, so font 0xFF000000 gives 0xFFFFFFFF; a missing or
		// auto font color gives null.
		if ((highlight == null) || (highlight.getIndex() == 0)) {
			ColorProperty shadingColor = (ColorProperty) cursor.getProperty(SpanProperties.shadingColor);
			if (shadingColor == null)
				value = null;
			else if (shadingColor.isAutocolor()) {
				ColorProperty fontColor = (ColorProperty) cursor.getProperty(SpanProperties.fontColor);
				if ((fontColor == null) || fontColor.isAutocolor()) 
					value = null;
				else 
					value = Integer.valueOf(0xFF000000 | ~(fontColor.getColor() & 0x00FFFFFF));
			} else
				value = shadingColor.getColor();
		} else 
			value = highlight.getHighlightColor();
		return value;
	}
	
}
