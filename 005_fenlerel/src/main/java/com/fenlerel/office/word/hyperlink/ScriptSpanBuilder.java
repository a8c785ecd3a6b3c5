/*
 * Maps the vertical alignment property to a SuperscriptSpan for 1 and a SubscriptSpan for 2.
 */
package com.fenlerel.office.word.hyperlink;

import android.text.style.MetricAffectingSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;

import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class ScriptSpanBuilder extends PropertySpanBuilder<IntProperty> {

	@Override
	protected int getPropertyId() {
		return SpanProperties.verticalAlign;
	}

	@Override
	protected Object createSpan(IntProperty property, DocumentModelCore document) {
		MetricAffectingSpan span;
		switch (property.getValue()) {
			case 1:
				span = new SuperscriptSpan();
				break;
			case 2:
				span = new SubscriptSpan();
				break;
			default:
				// A null here gives no span for the run, but the value stays current, so the run
				// still ends at the next change.
				span = null;
				break;
		}
		return span;
	}

}
