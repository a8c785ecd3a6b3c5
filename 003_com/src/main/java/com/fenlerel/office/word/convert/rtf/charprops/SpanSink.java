package com.fenlerel.office.word.convert.rtf.charprops;

import com.fenlerel.office.word.documentModel.properties.Property;

/**
 * Receives the character properties that the handlers of this package decode.
 */
public interface SpanSink
{
	public void setCharacterProperty(int id, Property value);
}
