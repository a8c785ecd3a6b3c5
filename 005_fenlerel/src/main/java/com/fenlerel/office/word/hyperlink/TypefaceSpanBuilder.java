/*
 * Looks up the font name for the run's font id in the word document when the run is closed, and
 * wraps it in a TypefaceSpan.
 */
package com.fenlerel.office.word.hyperlink;

import android.text.style.TypefaceSpan;

import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class TypefaceSpanBuilder extends PropertySpanBuilder<IntProperty> {

	@Override
	protected int getPropertyId() {
		return SpanProperties.fontId;
	}

	@Override
	protected Object createSpan(
			IntProperty property, DocumentModelCore document) {
		String family = document.getWordDocument().getFontName(property.getValue());
		return new TypefaceSpan(family);
	}

}
