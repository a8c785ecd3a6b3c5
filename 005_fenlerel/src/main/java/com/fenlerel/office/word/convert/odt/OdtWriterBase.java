package com.fenlerel.office.word.convert.odt;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.odf.PropertyBase;

/**
 * Common extension points for ODF writer objects
 */
public interface OdtWriterBase<T extends ParseState> extends PropertyBase<T> {
	
	/**
	 * Span context and style state shared by the ODF writer objects.
	 */
	StyleStack getSpanContext();

	OdtStateManager getStateManager();
}
