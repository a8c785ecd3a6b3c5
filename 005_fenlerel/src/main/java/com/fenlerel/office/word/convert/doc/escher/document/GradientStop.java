/*
 * Represents one gradient stop as an 8-byte array element: a 32-bit color then a 32-bit position,
 * both written little-endian by writeTo and read back by GradientStopFactory.
 */
package com.fenlerel.office.word.convert.doc.escher.document;

public class GradientStop extends ArrayElement {
	
	public static GradientStopFactory factory = new GradientStopFactory();
	/**
	 * ELEMENT_FACTORY is the same instance as factory, typed as the base factory.
	 */
	public static final ArrayElementFactory ELEMENT_FACTORY = factory;
	
	public GradientStop(int color, int position) {
		this.color = color;
		this.position = position;
	}

	@Override
	short getRecordSize() {
		return 8;
	}

	@Override
	void writeTo(byte[] buffer, int offset) {
		int bufferIndex = offset;
		// Example: color 0x00112233 is written as 33 22 11 00, and the position follows at
		// offset+4.
		buffer[bufferIndex + 0] = (byte)((color & 0x000000ff) >> 0);
		buffer[bufferIndex + 1] = (byte)((color & 0x0000ff00) >> 8);
		buffer[bufferIndex + 2] = (byte)((color & 0x00ff0000) >> 16);
		buffer[bufferIndex + 3] = (byte)((color & 0xff000000) >> 24);
		bufferIndex += 4;
		buffer[bufferIndex + 0] = (byte)((position & 0x000000ff) >> 0);
		buffer[bufferIndex + 1] = (byte)((position & 0x0000ff00) >> 8);
		buffer[bufferIndex + 2] = (byte)((position & 0x00ff0000) >> 16);
		buffer[bufferIndex + 3] = (byte)((position & 0xff000000) >> 24);
	}

	@Override
	public String toString() {
		return "Color:" + color + ", pos:" + position;
	}
	public int color;
	public int position;
}
