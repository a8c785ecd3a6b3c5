/*
 * Packs one path segment into a 16-bit value: bits 13-15 hold the segment type. For type 5 (an
 * escape), bits 8-12 hold the escape code and bits 0-7 the data; for other types, bits 0-12 are
 * data. The short constructor unpacks a value as read by PathElementFactory, writeTo packs it back
 * little-endian, and toString names the type and escape.
 */
package com.fenlerel.office.word.convert.doc.escher.document;

public class PathElement extends ArrayElement {
	
	public static PathElementFactory factory = new PathElementFactory();
	
	public PathElement(byte type, short data, Byte escape) {
		this.type = type;
		this.data = data;
		this.escape = escape;
	}
	
	/**
	 * Example: 0x4001 gives type 2 (MoveTo) with data 1, and 0xA301 gives type 5, escape 3 (ArcTo)
	 * and data 1. Here escape is set only for type 5; for other types it stays null.
	 */
	public PathElement(short value) {
		this.type = (byte) ((value & 0xE000) >> 13);
		// type 5 is an escape
		if (this.type == 5) {
			escape = (byte) ((value & 0x1F00) >> 8);
			data = (short) (value & 0x00FF);
		} else {
			data = (short) (value & 0x1FFF);
		}
	}
	
	@Override
	short getRecordSize() {
		return 2;
	}
	
	@Override
	void writeTo(byte[] buffer, int offset) {
		// Each field is masked to its width before packing, so a data value above 0x1FFF (or above
		// 0xFF for escapes) loses its high bits instead of spilling into the type or escape bits.
		short value = (short)((this.type & 0x7) << 13);
		if (type == 5) {
			value |= (short)(escape.byteValue() & 0x1f) << 8;
			value |= (short)(data & 0x00ff);
		} else {
			value |= (short)(data & 0x1fff);
		}
		// Low byte first, matching PathElementFactory.
		buffer[offset+0] = (byte)((0x00ff & value) >> 0);
		buffer[offset+1] = (byte)((0xff00 & value) >> 8);
	}
	
	public byte getType() {
		return type;
	}
	public short getData() {
		return data;
	}
	public byte getEscape() {
		return escape;
	}
	protected byte type;
	protected short data;
	protected Byte escape;
	
	@Override
	public String toString() {
		// Types 6 and 7 print as Unknown, and escape codes above 22 print as Unknown Escape; the
		// data value is appended after a colon.
		String text = new String();
		switch (type) {
		case 0:
			text += "LineTo";
			break;
		case 1:
			text += "CurveTo";
			break;
		case 2:
			text += "MoveTo";
			break;
		case 3:
			text += "Close";
			break;
		case 4:
			text += "End";
			break;
		case 5:
			switch (escape) {
			case 0: 
				text += "msopathEscapeExtension";
				break;
			case 1: 
				text += "msopathEscapeAngleEllipseTo";
				break;
			case 2: 
				text += "msopathEscapeAngleEllipse";
				break;
			case 3: 
				text += "msopathEscapeArcTo";
				break;
			case 4: 
				text += "msopathEscapeArc";
				break;
			case 5: 
				text += "msopathEscapeClockwiseArcTo";
				break;
			case 6: 
				text += "msopathEscapeClockwiseArc";
				break;
			case 7: 
				text += "msopathEscapeEllipticalQuadrantX";
				break;
			case 8: 
				text += "msopathEscapeEllipticalQuadrantY";
				break;
			case 9: 
				text += "msopathEscapeQuadraticBezier";
				break;
			case 10: 
				text += "msopathEscapeNoFill";
				break;
			case 11: 
				text += "msopathEscapeNoLine";
				break;
			case 12: 
				text += "msopathEscapeAutoLine";
				break;
			case 13: 
				text += "msopathEscapeAutoCurve";
				break;
			case 14: 
				text += "msopathEscapeCornerLine";
				break;
			case 15: 
				text += "msopathEscapeCornerCurve";
				break;
			case 16: 
				text += "msopathEscapeSmoothLine";
				break;
			case 17: 
				text += "msopathEscapeSmoothCurve";
				break;
			case 18: 
				text += "msopathEscapeSymmetricLine";
				break;
			case 19: 
				text += "msopathEscapeSymmetricCurve";
				break;
			case 20: 
				text += "msopathEscapeFreeform";
				break;
			case 21: 
				text += "msopathEscapeFillColor";
				break;
			case 22: 
				text += "msopathEscapeLineColor";
				break;
			default:
				text += "Unknown Escape";
				break;
			}
			break;
		default:
			text += "Unknown";
			break;
		}
		text += ":" + (int)data;
		return text;
	}
}
