/*
 * Decodes one PathElement from 2 little-endian bytes at offset and returns null when those bytes
 * would run past the buffer; size is not used.
 */
package com.fenlerel.office.word.convert.doc.escher.document;

class PathElementFactory extends ArrayElementFactory {

	@Override
	ArrayElement readFrom(byte[] buffer, int offset, int size) {
		if (offset < 0 || offset > buffer.length - 2) {
			return null;
		}
		short value = (short)((buffer[offset] & 0xff) | (buffer[offset+1] & 0xff) << 8);
		return new PathElement(value);
	}

}
