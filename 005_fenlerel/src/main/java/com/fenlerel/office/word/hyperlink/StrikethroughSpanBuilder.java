/*
 * Adds a StrikethroughSpan for runs with a non-zero strikethrough value; zero or a missing
 * property adds none.
 */
package com.fenlerel.office.word.hyperlink;

import android.text.style.StrikethroughSpan;

import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class StrikethroughSpanBuilder extends PropertySpanBuilder<IntProperty> {

	@Override
	protected int getPropertyId() {
		return SpanProperties.STRIKETHROUGH;
	}

	@Override
	protected Object createSpan(
			IntProperty property, DocumentModelCore document) {
		return (property.getValue() == 0) ? null : new StrikethroughSpan();
	}

}
