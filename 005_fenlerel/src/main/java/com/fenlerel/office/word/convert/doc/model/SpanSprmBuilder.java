/*
 * Encodes a run's properties back into a byte list of the character codes that SpanPropertyReader
 * decodes. addSprms writes each set property under its code. Each public build method resets the
 * shared buffer, adds those codes and appends a fixed tail of index and flag entries. Every build
 * method returns the builder's own buffer, so its contents must be used before the next build call
 * resets it.
 */
package com.fenlerel.office.word.convert.doc.model;

import android.util.SparseIntArray;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.util.DynamicByteArray;

public class SpanSprmBuilder extends PropertyWriterBase
{
	/**
	 * This is the inverse of SpanPropertyReader.ID_MAP: the model's underline type is the index
	 * and the stored code is the entry. Types outside 0 to 17 throw an index exception.
	 */
	private static final short[] CODE_TABLE = { 0, 1, 3, 6, 4, 7, 9, 0x0a, 0x27, 0x0b, 0x2b, 0x1b, 0x1a, 0x19, 0x17, 0x37, 0x14, 2 };
	/**
	 * Maps model style ids to the stored index for code 0x4a30; ids missing from the map give 0
	 * through SparseIntArray's default.
	 */
	SparseIntArray styleIndexMap;

	public SpanSprmBuilder(SparseIntArray styleIndexMap)
	{
		this.styleIndexMap = styleIndexMap;
	}

	public DynamicByteArray buildSprms(ElementProperties props, boolean isDraft)
	{
		buffer.reset();
		if (props != null)
		{
			addSprms(props);
		}
		if (isDraft)
		{
			putBooleanByte(0x0855, true);
		}
		return buffer;
	}
	public DynamicByteArray buildDefaultSprms(ElementProperties props)
	{
		buffer.reset();
		if (props != null)
		{
			addSprms(props);
		}
		putIntAt(0x6a03, 0);
		putBooleanByte(0x0855, true);
		return buffer;
	}
	public DynamicByteArray buildWithUnknown(ElementProperties props, ElementProperties special)
	{
		buffer.reset();
		if (props != null)
		{
			addSprms(props);
		}
		if (special != null)
		{
			SimpleUnknownDataProperty data = (SimpleUnknownDataProperty) special.
				getPropertyIfSet(1);
			if (data != null)
			{
				// The special data's location takes the place of the zero written at the end
				// otherwise, and the extra flags are added only in this case.
				putIntAt(0x6a03, data.getDataLocation());
				putBooleanByte(0x080a, true);
				putBooleanByte(0x0855, true);
				putBooleanByte(0x0856, true);
				return buffer;
			}
		}
		putIntAt(0x6a03, 0);
		putBooleanByte(0x0855, true);
		return buffer;

	}

	protected void addSprms(ElementProperties props)
	{
		IntProperty paraStyle = (IntProperty) props.getPropertyIfSet(0);
		if (paraStyle != null)
		{
			int id = paraStyle.getValue();
			// Written first, before any other property code.
			putIntAsShort(0x4a30, styleIndexMap.get(id));
		}
		writeByteProperty(props, SpanProperties.highlight, 0x2a0c);
		writeBooleanByte(props, SpanProperties.bold, 0x0835);
		writeBooleanByte(props, SpanProperties.italic, 0x0836);
		IntProperty strike = (IntProperty) props.getPropertyIfSet(SpanProperties.strikeType);
		if (strike != null)
		{
			// For strikeType 2 this writes 0x0837 false and then 0x2a53 true; for 1 the order
			// flips; for 0 both are false. The reader's resolveDualToggle turns these back into
			// the same value.
			boolean isDouble = strike.getValue() == 2;
			// the one that is off goes first: a reader that keeps one strike for both takes the last
			putBooleanByte(isDouble ? 0x0837 : 0x2a53, false);
			putBooleanByte(isDouble ? 0x2a53 : 0x0837, strike.getValue() != 0);
		}
		IntProperty textEffect = (IntProperty) props.getPropertyIfSet(SpanProperties.textEffect);
		if (textEffect != null)
		{
			// All four flags are written, so each is explicit. For example, effect 5 sets 0x0838
			// and 0x0839, which resolveUnderline reads back as 5.
			int effect = textEffect.getValue();
			putBooleanByte(0x0838, effect == 4 || effect == 5);
			putBooleanByte(0x0839, effect == 1 || effect == 5);
			putBooleanByte(0x0854, effect == 3);
			putBooleanByte(0x0858, effect == 2);
		}
		writeBooleanByte(props, SpanProperties.smallCaps, 0x083a);
		writeBooleanByte(props, SpanProperties.allCaps, 0x083b);
		writeBooleanByte(props, SpanProperties.hidden, 0x083c);
		IntProperty underlineType = (IntProperty) props.getPropertyIfSet(SpanProperties.underlineType);
		if (underlineType != null)
		{
			putShortAsByte(0x2a3e, CODE_TABLE[underlineType.getValue()]);
		}
		writeShortProperty(props, SpanProperties.characterSpacingValue, 0x8840);
		writeShortProperty(props, SpanProperties.FONT_SIZE, 0x4a43);
		writeShortProperty(props, SpanProperties.textPosition, 0x4845);
		writeByteProperty(props, SpanProperties.verticalAlign, 0x2a48);
		writeShortProperty(props, SpanProperties.fontId, 0x4a4f);
		writeShortProperty(props, SpanProperties.FONT_EAST_ASIA, 0x4a50);
		writeShortProperty(props, SpanProperties.fontHAnsi, 0x4a51);
		writeShortProperty(props, SpanProperties.scaleWidth, 0x4852);
		writeShortProperty(props, SpanProperties.fontComplex, 0x4a5e);
		writeShortProperty(props, SpanProperties.bidiLanguage, 0x485f);
		writeShortProperty(props, SpanProperties.fontSizeComplexScript, 0x4a61);
		// Each language is written under two codes, and the reader maps both codes to the same
		// key.
		writeShortProperty(props, SpanProperties.language, 0x486d);
		writeShortProperty(props, SpanProperties.eastAsianLanguage, 0x486e);
		writeShortProperty(props, SpanProperties.language, 0x4873);
		writeShortProperty(props, SpanProperties.eastAsianLanguage, 0x4874);
		writeColorProperty(props, SpanProperties.fontColor, 0x6870);
		writeShadingProperty(props, SpanProperties.shadingPattern, SpanProperties.backgroundColor, SpanProperties.shadingColor, 0xca71);
		writeBorderSimple(props, SpanProperties.border, 0xca72);
		writeColorProperty(props, SpanProperties.underlineColor, 0x6877);
		writeBooleanByte(props, SpanProperties.webHidden, 0x0868);
	}
	
	public DynamicByteArray buildSpanSprms(SpanProperties spanProps, int istd)
	{
		buffer.reset();
		if (spanProps != null)
		{
			addSprms(spanProps);
		}
		// After the properties, this adds an explicit istd under 0x6a03, which the reader's case
		// 0x03 reads as a 32-bit int, plus fixed flags.
		putByteAt(0x0802, (byte) 0x81);
		putIntAt(0x6a03, istd);
		putBooleanByte(0x0806, true);
		putBooleanByte(0x0855, true);
		return buffer;
	}

	public DynamicByteArray buildWithIndex(ElementProperties props, int index)
	{
		buffer.reset();
		if (props != null)
		{
			addSprms(props);
		}
		putIntAt(0x6a03, index);
		putBooleanByte(0x0855, true);
		return buffer;
	}

	public DynamicByteArray buildWithIndexAndFlag(ElementProperties props, int index)
	{
		buffer.reset();
		if (props != null)
		{
			addSprms(props);
		}
		putIntAt(0x6a03, index);
		putBooleanByte(0x0855, true);
		putBooleanByte(0x080a, true);
		return buffer;
	}
}
