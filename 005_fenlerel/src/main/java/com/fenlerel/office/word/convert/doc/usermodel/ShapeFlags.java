/*
 * Holds two 16-bit flag words that write appends to a byte array in order, flagsWord first; reset
 * zeroes both, equals compares both, and clone copies the fields through Object.clone.
 */
package com.fenlerel.office.word.convert.doc.usermodel;

import com.fenlerel.util.DynamicByteArray;

import org.apache.poi.util.BitField;
import org.apache.poi.util.BitFieldFactory;

public class ShapeFlags implements Cloneable
{

	private static final BitField byteMask = BitFieldFactory.getInstance(0xFF);
	private static final BitField highByteMask = BitFieldFactory.getInstance(0xFF00);
	private static final BitField lowByteMask = BitFieldFactory.getInstance(0x00FF);

	/**
	 * Masks over a 16-bit word: bits 8 to 12, bit 13 and bit 14.
	 */
	private static final BitField instanceMask = BitFieldFactory.getInstance(0x1F00);
	private static final BitField fBitMask = BitFieldFactory.getInstance(0x2000);
	private static final BitField fCustomMask = BitFieldFactory.getInstance(0x4000);

	private short flagsWord;
	private short extraFlags;

	public void write(DynamicByteArray runList)
	{
		runList.writeShort(flagsWord);
		runList.writeShort(extraFlags);
	}

	public void reset()
	{
		flagsWord = 0;
		extraFlags = 0;
	}

	public boolean equals(Object o)
	{
		ShapeFlags lhs = (ShapeFlags) o;

		return lhs.flagsWord == flagsWord && lhs.extraFlags == extraFlags;
	}

	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
