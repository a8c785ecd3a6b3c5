package com.fenlerel.office.word.spans;

import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.ElementCollection;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.documentModel.properties.RunPropertiesBase;

/**
 * One stateful provider per run property. Each remembers the current value and the offset where it
 * began. applySpan ends a span when the value changes; updateSpan resets without ending anything.
 */
interface SpanProvider2
{
	/**
	 * 
	 * @return Returns the flags of the spans
	 */
	public int getSpanFlags();
	
	/**
	 * 
	 * @param start Output parameter - start of the cached span.
	 * @return Returns the retrieved span or null if no span exists.
	 */
	public Object getCachedSpan(ElementRangeSink document, IntRef start);
	
	/**
	 * Updates the span for the given run. 
	 * 
	 * @param newOffset start of the new span in the buffer
	 * @param start Output argument - start of the old span in the buffer.
	 * @return Returns the old span (which was ended) or null if no such span exists.
	 */
	public Object applySpan(ParagraphPropertiesReader textRun, RunPropertiesBase props, ElementCollection parProps, int newOffset, IntRef start);
	
	/**
	 * Set the new span. Doesn't finish the previous one.
	 */
	public void updateSpan(ParagraphPropertiesReader textRun, RunPropertiesBase props, ElementCollection parProps, int newOffset);
}
