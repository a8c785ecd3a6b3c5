/*
 * Tracks one formatting attribute for the run in progress, along with that run's start index in
 * the built string, and turns each change of value into a finished span. apply seeds this state.
 * applyChange compares the newly computed value and, on a change, reports the old run's start and
 * creates its span. restoreSpan does the same for the final run. Subclasses supply computeValue
 * and createSpan, and a null value means no span.
 */
package com.fenlerel.office.word.hyperlink;

import android.text.Spannable;

import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.PropertiesReader;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesCursorBase;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesResolver;

abstract class SpanBuilder<T> implements FontRunList {
	
	@Override
	public final void apply(
			ParagraphPropertiesResolver resolver,
			ElementPropertiesCursorBase propertiesCursor,
			PropertiesReader propertiesProvider,
			int spanStart) {
		this.spanStart = spanStart;
		this.currentValue = computeValue(resolver, propertiesCursor, propertiesProvider);
	}
	
	@Override
	public final Object applyChange(
			ParagraphPropertiesResolver resolver,
			ElementPropertiesCursorBase propertiesCursor,
			PropertiesReader propertiesProvider,
			int textPos, IntRef spanStartOut) {
		Object span;
		
		// For example, with bold over [0, 5) and plain text from 5, this call at textPos 5 writes
		// 0 to spanStartOut, sets spanStart to 5 and returns a bold span.
		T newValue = computeValue(resolver, propertiesCursor, propertiesProvider);
		// The identity check covers both values being null, and equals is used only when both
		// values are non-null.
		if (newValue == this.currentValue) {
			span = null;
		} else if ((newValue != null) && (this.currentValue != null) && newValue.equals(this.currentValue)) {
			span = null;
		} else {
			// report start pos of the finished run, the new run starts here
			spanStartOut._value = this.spanStart;
			spanStart = textPos;
			
			// span for prev run
			if (this.currentValue != null)
				span = createSpan(this.currentValue, resolver.getTextDocument());
			else
				span = null;
			
			// update current value
			this.currentValue = newValue;
		}
		
		return span;
	}
	
	@Override
	public final Object restoreSpan(
			DocumentModelCore document,
			IntRef spanStartOut) {
		Object span;
		
		// start pos of last span
		spanStartOut._value = spanStart;
		
		// The state is left as it is and stays until the next apply.
		if (this.currentValue == null)
			span = null;
		else
			span = createSpan(currentValue, document);
		
		return span;
	}

	protected final T getCurrentValue() {
		return this.currentValue;
	}

	@Override
	public int getSpanFlags() {
		return Spannable.SPAN_EXCLUSIVE_INCLUSIVE; // derived types may customize
	}

	/**
	 * An index into the built string, not a document position.
	 */
	private int spanStart;
	private T currentValue;
	
	protected abstract T computeValue(
			ParagraphPropertiesResolver resolver,
			ElementPropertiesCursorBase propertiesCursor,
			PropertiesReader propertiesProvider);
	
	protected abstract Object createSpan(T value, DocumentModelCore document);

}
