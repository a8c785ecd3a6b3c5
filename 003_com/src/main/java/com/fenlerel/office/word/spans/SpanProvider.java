/*
 * Tracks, for one formatting property, the value in force and the buffer offset where it began.
 * updateSpan sets the first value. applySpan is called at each run boundary and ends and returns
 * the old span when the value changes. getCachedSpan closes the last one.
 */
package com.fenlerel.office.word.spans;

import android.text.Spanned;

import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.ElementCollection;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.documentModel.properties.RunPropertiesBase;

/**
 * Handles a one specific property
 */
abstract class SpanProvider<T> implements SpanProvider2
{
	private int cachedStart;
	/**
	 * Holds a value, not a span. createSpan builds spans from it on demand, and null means none
	 * applies.
	 */
	private T cachedSpan;

	@Override
	public final Object getCachedSpan(ElementRangeSink document, IntRef start)
	{
		start._value = cachedStart;
		return cachedSpan == null ? null : createSpan(cachedSpan, document);
	}

	protected abstract T computeValue(ParagraphPropertiesReader textRun, RunPropertiesBase props, ElementCollection parProps);

	@Override
	public final Object applySpan(ParagraphPropertiesReader textRun, RunPropertiesBase props, ElementCollection parProps, int newOffset, IntRef start)
	{
		Object oldSpan = null;
		T value = computeValue(textRun, props, parProps);
		// Equal values, including two nulls, keep the current span open. A change reports the old
		// start, begins the new value at newOffset and returns the old span.
		if (value != cachedSpan && (value == null || cachedSpan == null || !value.equals(cachedSpan)))
		{
			start._value = cachedStart;
			cachedStart = newOffset;
			if (cachedSpan != null)
				oldSpan = createSpan(cachedSpan, textRun.getDocument());
			cachedSpan = value;
		}
		return oldSpan;
	}

	protected abstract Object createSpan(T value, ElementRangeSink document);

	@Override
	public final void updateSpan(ParagraphPropertiesReader textRun, RunPropertiesBase props, ElementCollection parProps, int newOffset)
	{
		cachedStart = newOffset;
		cachedSpan = computeValue(textRun, props, parProps);
	}

	protected final T getCachedValue()
	{
		return cachedSpan;
	}

	@Override
	public int getSpanFlags()
	{
		return Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
	}
}
