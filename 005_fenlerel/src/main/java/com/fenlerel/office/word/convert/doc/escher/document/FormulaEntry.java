/*
 * Holds one formula of an escher formula array: an operation code and three parameters, each
 * flagged as a reference or a literal, packed into a fixed 8-byte record.
 */
package com.fenlerel.office.word.convert.doc.escher.document;

public class FormulaEntry extends ArrayElement
{
	public static EscherHeaderReader FORMULA_READER		= new EscherHeaderReader();

	protected boolean param1IsRef, param2IsRef, param3IsRef;
	
	protected short operation;
	
	protected int param1, param2, param3;

	public FormulaEntry(short operation,int parm1,int parm2,int parm3,
			boolean parm1IsRef, boolean parm2IsRef, boolean parm3IsRef) {
		this.operation = operation;
		this.param1IsRef = parm1IsRef;
		this.param2IsRef = parm2IsRef;
		this.param3IsRef = parm3IsRef;
		this.param1 = parm1;
		this.param2 = parm2;
		this.param3 = parm3;
	}

	@Override
	short getRecordSize() {
		return 8;
	}

	/**
	 * Byte 1 takes the five operation bits under mask 0x1f00 and the reference flags in bits 5 to
	 * 7, all ORed in, so byte 1 must start at zero; parameters keep only their low 16 bits.
	 * Example: operation 0x0102 with only param1 a reference gives bytes 0x02 and 0x21.
	 */
	@Override
	void writeTo(byte[] buffer, int offset) {
		if(param1IsRef)
			buffer[offset + 1] |= 0x20;
		if(param2IsRef)
			buffer[offset + 1] |= 0x40;
		if(param3IsRef)
			buffer[offset + 1] |= 0x80;
		
		buffer[offset] = (byte)(operation & 0x00ff);
		buffer[offset + 1] |= (byte)((operation & 0x1f00) >> 8);
		
		buffer[offset + 2] = (byte)(param1 & 0x00ff);
		buffer[offset + 3] = (byte)((param1 & 0xff00) >> 8);
		
		buffer[offset + 4] = (byte)(param2 & 0x00ff);
		buffer[offset + 5] = (byte)((param2 & 0xff00) >> 8);
		
		buffer[offset + 6] = (byte)(param3 & 0x00ff);
		buffer[offset + 7] = (byte)((param3 & 0xff00) >> 8);
	}
	
	@Override
	public String toString() {
		return "";
	}
}
