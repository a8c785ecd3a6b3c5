package com.fenlerel.office.word.convert.rtf;

/**
 * Handles one RTF control word (with its numeric parameter, or null) in the current decoder
 * state. Destinations keep these by control word name.
 */
public interface ControlWordHandler
{
	void handle(String controlName, Long parameter, DecoderState state)
			throws BadRTFFormatException, UnsupportedRTFFormat;
}
