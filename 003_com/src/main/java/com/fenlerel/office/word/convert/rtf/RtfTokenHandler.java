/*
 * Contract for byte-level parser states; accept returns false when the byte must be re-fed.
 */
package com.fenlerel.office.word.convert.rtf;

public interface RtfTokenHandler {

	public abstract void setBinaryCount(long count);
	
    boolean accept(byte b) throws BadRTFFormatException, UnsupportedRTFFormat;
}
