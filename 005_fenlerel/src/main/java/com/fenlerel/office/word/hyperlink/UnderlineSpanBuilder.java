/*
 * Adds a plain UnderlineSpan for any non-zero underline type. A change between two non-zero types
 * still closes the run.
 */
package com.fenlerel.office.word.hyperlink;

import android.text.style.UnderlineSpan;

import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class UnderlineSpanBuilder extends PropertySpanBuilder<IntProperty> {

	@Override
	protected int getPropertyId() {
		return SpanProperties.underlineType;
	}

	@Override
	protected Object createSpan(
			IntProperty property, DocumentModelCore document) {
		return (property.getValue() == 0) ? null : new UnderlineSpan();
	}

}
