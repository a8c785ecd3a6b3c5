/*
 * Decodes one GradientStop from 8 little-endian bytes starting at offset.
 */
package com.fenlerel.office.word.convert.doc.escher.document;

class GradientStopFactory extends ArrayElementFactory {

	@Override
	public ArrayElement readFrom(byte[] buffer, int offset, int size) {
		int color;
		int position;
		
		// Returns null unless all 8 bytes lie inside the buffer; size is not consulted.
		if (offset < 0 || offset > buffer.length - 8) {
			return null;
		}
		
		// The masks strip the sign extension that byte-to-int promotion adds, so byte 0xFF
		// contributes 0xFF rather than -1.
		color = buffer[offset+0] & 0x000000ff;
		color |= (buffer[offset+1]  << 8) & 0x0000ff00 ;
		color |= (buffer[offset+2]  << 16) & 0x00ff0000;
		color |= (buffer[offset+3]  << 24) & 0xff000000;
		
		position = buffer[offset+4]  & 0x000000ff;
		position |= (buffer[offset+5]  << 8) & 0x0000ff00;
		position |= (buffer[offset+6]  << 16) & 0x00ff0000;
		position |= (buffer[offset+7]  << 24) & 0xff000000;
		
		return new GradientStop(color, position);
	}
}
