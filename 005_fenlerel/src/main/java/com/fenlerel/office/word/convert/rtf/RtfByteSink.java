/*
 * Byte-at-a-time RTF input sink; a false acceptByte result means the byte must be sent again.
 */
package com.fenlerel.office.word.convert.rtf;

public interface RtfByteSink {

	void setBinaryLength(long length);

	boolean acceptByte(byte b) throws BadRTFFormatException;
}
