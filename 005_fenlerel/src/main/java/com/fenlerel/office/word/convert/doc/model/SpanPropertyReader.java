/*
 * Decodes a list of character property codes from a stream into a CharacterRun. Each two-byte code
 * selects an operation from its low bits and an operand size from its top three bits. The operand
 * goes into the run's SpanProperties or its plain fields, and the stream is then moved past it.
 * Toggle operands can depend on a character style named earlier in the same list or on the base
 * style passed in; both are kept in fields for one parse. After the list ends, the fontIndex
 * fields filled by codes 0x37 to 0x58 are resolved as toggles into text effect and strike type
 * values.
 */
package com.fenlerel.office.word.convert.doc.model;

import android.util.SparseIntArray;

import com.fenlerel.office.util.BooleanHolder;
import com.fenlerel.office.word.convert.doc.ConverterContext;
import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.HighlightProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.office.word.documentModel.styles.Style;

public class SpanPropertyReader extends BorderHighlightReader
{

	/**
	 * Character style chosen by code 0x30 in the list being parsed. It is reset at the start of
	 * each parse and searched before baseStyle whenever a toggle needs the style's value.
	 */
	SpanStyle charStyle = null;

	/**
	 * Fallback style for toggle lookups, replaced on each parse.
	 */
	SpanStyle baseStyle;

	public SpanPropertyReader(ConverterContext converter)
	{
		super(converter);
	}

	/**
	 * Both entry points build a fresh run and fill it through parseSpanRecords, so the returned
	 * run holds only what this list sets plus the resolved toggles.
	 */
	public CharacterRun parseSpanProperties(IOLEDataStream stream, SpanStyle baseStyle)
	{
		CharacterRun charProps = new CharacterRun();
		parseSpanRecords(stream, charProps, baseStyle);
		return charProps;
	}

	public CharacterRun parseSpanPropertiesDefault(IOLEDataStream stream, SpanStyle baseStyle)
	{
		CharacterRun charProps = new CharacterRun();
		parseSpanRecords(stream, charProps, baseStyle);
		return charProps;
	}

	public void parseSpanRecords(IOLEDataStream stream, CharacterRun charProps, SpanStyle baseStyle)
	{
		this.baseStyle = baseStyle;
		charStyle = null;
		try
		{
			while(!stream.isAtEnd())
			{
				int type;
				short code = stream.getShort();
				// The top three bits give the operand type for sizeFor. For example, code 0xca71
				// is sign-extended as a short, gives type 6, and selects operation 0x71 in
				// readSprm.
				type = (code & 0xE000) >> 13;
				int size = sizeFor(stream, (byte) type, code);
				// The operand start is saved so the seek below lands on the next code whatever the
				// handler read; codes with no case read nothing and are skipped this way.
				long next = stream.position();
				readSprm(stream, size, code, charProps);
				stream.seek(IOLEDataStream.SeekType.begin, next + size);
			}
		}
		catch(EOFStreamException ex)
		{
			// the end of the stream ends the sprm list
		}
		// Resolution runs after the whole list, so a style set by 0x30 anywhere in it is seen; the
		// two resolvers write different keys.
		resolveUnderline(charProps);
		resolveDualToggle(charProps);
	}

	/*
	 * Applies a single character sprm, selected by its operation code.
	 */
	public void readSprm(IOLEDataStream stream, int size, short code, CharacterRun charProps) throws EOFStreamException
	{
		// Only the low eight bits survive the byte cast, so 0x4a30 selects case 0x30 and 0x0835
		// selects case 0x35; codes without a case leave charProps unchanged.
		switch((byte) (code & 0x1ff))
		{
			case 0:
				readBooleanSprm(stream, SpanProperties.noProof, charProps.spanProperties);
				break;
			case 0x02:
				readBooleanSprm(stream, SpanProperties.smallCaps, charProps.spanProperties);
				break;
			case 0x03:
				charProps.styleIndex = stream.getInt();
				break;
			case 0x06:
				charProps.flags = stream.readByte();
				break;
			case 9:
				readSymbol(stream, charProps);
				break;
			case 10:
				charProps.hasSpecialData = stream.readByte() != 0;
				break;
			case 12:
				short sIco = stream.readUnsignedByte();
				charProps.spanProperties.putProperty(SpanProperties.highlight, HighlightProperty.fromIndex(sIco));
				break;
			case 0x30:
				// An index that maps to -1 is dropped. Otherwise it is stored under key 0, which
				// SpanSprmBuilder writes back as 0x4a30, and a style of type 1 becomes the
				// charStyle used by later 0x81 toggles and by the final resolution.
				int istd = converter.mapStyleIndex(stream.readUnsignedShort());
				if(istd != -1)
				{
					charProps.spanProperties.putProperty(0, IntProperty.create(istd));
					Style s = converter.getDocument().getStyles().getStyle(istd);
					if(s != null && s.getType() == 1)
					{
						charStyle = (SpanStyle) s;
					}
				}
				break;
			case 0x35:
				readBooleanSprm(stream, SpanProperties.bold, charProps.spanProperties);
				break;
			case 0x36:
				readBooleanSprm(stream, SpanProperties.italic, charProps.spanProperties);
				break;
			case 0x37:
				// The fontIndex fields are interpreted later as toggle values (0, 1, 0x80, 0x81)
				// by resolveUnderline and resolveDualToggle.
				charProps.fontIndexAscii = readShort(stream);
				break;
			case 0x38:
				charProps.fontIndexHAnsi = readShort(stream);
				break;
			case 0x39:
				charProps.fontIndexComplex = readShort(stream);
				break;
			case 0x3a:
				readBooleanSprm(stream, SpanProperties.smallCaps, charProps.spanProperties);
				break;
			case 0x3b:
				readBooleanSprm(stream, SpanProperties.allCaps, charProps.spanProperties);
				break;
			case 0x3c:
				readBooleanSprm(stream, SpanProperties.hidden, charProps.spanProperties);
				break;
			case 0x3e:
				readStyleIdSprm(stream, charProps.spanProperties);
				break;
			case 0x40:
				short dxaSpace = stream.getShort();
				charProps.spanProperties.putProperty(SpanProperties.characterSpacingValue, IntProperty.create(dxaSpace));
				break;
			case 0x42:
				// only applied if no color has been set yet
				short sIcoHigh = stream.readUnsignedByte();
				// Index 0 means automatic color and other indexes go through the highlight color
				// table. A later 0x70 code still overwrites this, since readLongSprm puts its
				// value unconditionally.
				ColorProperty prop = (ColorProperty) charProps.spanProperties.getPropertyIfSet(SpanProperties.fontColor);
				if(prop == null)
				{
					prop = sIcoHigh == 0 ? ColorProperty.AUTO : new ColorProperty(HighlightProperty.colorAt(sIcoHigh));
					charProps.spanProperties.putProperty(SpanProperties.fontColor, prop);
				}
				break;
			case 0x43:
				int width = stream.readUnsignedShort();
				charProps.spanProperties.putProperty(SpanProperties.FONT_SIZE, IntProperty.create(width));
				break;
			case 0x45:
				short hpsPos = stream.getShort();
				charProps.spanProperties.putProperty(SpanProperties.textPosition, IntProperty.create(hpsPos));
				break;
			case 0x48:
				short scriptPosition = stream.readUnsignedByte();
				charProps.spanProperties.putProperty(SpanProperties.verticalAlign, IntProperty.create(scriptPosition));
				break;
			case 0x4F:
				// Font indexes are mapped through the converter; -1 means no mapping, and the
				// property is then left unset.
				istd = converter.mapFontIndex(stream.readUnsignedShort());
				if(istd != -1)
				{
					charProps.spanProperties.putProperty(SpanProperties.fontId, IntProperty.create(istd));
				}
				break;
			case 0x50:
				istd = converter.mapFontIndex(stream.readUnsignedShort());
				if(istd != -1)
				{
					charProps.spanProperties.putProperty(SpanProperties.FONT_EAST_ASIA, IntProperty.create(istd));
				}
				break;
			case 0x51:
				istd = converter.mapFontIndex(stream.readUnsignedShort());
				if(istd != -1)
				{
					charProps.spanProperties.putProperty(SpanProperties.fontHAnsi, IntProperty.create(istd));
				}
				break;
			case 0x52:
				short shScent = stream.getShort();
				charProps.spanProperties.putProperty(SpanProperties.scaleWidth, IntProperty.create(shScent));
				break;
			case 0x53:
				charProps.fontIndexFarEast = readShort(stream);
				break;
			case 0x54:
				charProps.fontIndexHint = readShort(stream);
				break;
			case 0x58:
				charProps.fontIndexOther = readShort(stream);
				break;
			case 0x5a:
				readBooleanSprm(stream, SpanProperties.rightToLeft, charProps.spanProperties);
				break;
			case 0x5e:
				istd = converter.mapFontIndex(stream.readUnsignedShort());
				if(istd != -1)
				{
					charProps.spanProperties.putProperty(SpanProperties.fontComplex, IntProperty.create(istd));
				}
				break;
			case 0x5f:
				readIntSprm(stream, SpanProperties.bidiLanguage, charProps.spanProperties);
				break;
			case 0x61:
				readIntSprm(stream, SpanProperties.fontSizeComplexScript, charProps.spanProperties);
				break;
			case 0x65:
				readBorder(stream, charProps.spanProperties, SpanProperties.border);
				break;
			case 0x66:
				readHighlight(stream, charProps.spanProperties, SpanProperties.shadingPattern, SpanProperties.backgroundColor, SpanProperties.shadingColor);
				break;
			case 0x68:
				readBooleanSprm(stream, SpanProperties.webHidden, charProps.spanProperties);
				break;
			case 0x6d:
				readIntSprm(stream, SpanProperties.language, charProps.spanProperties);
				break;
			case 0x6e:
				readIntSprm(stream, SpanProperties.eastAsianLanguage, charProps.spanProperties);
				break;
			case 0x70:
				readLongSprm(stream, SpanProperties.fontColor, charProps.spanProperties);
				break;
			case 0x71:
				readColorPair(stream, charProps.spanProperties, SpanProperties.shadingPattern, SpanProperties.backgroundColor, SpanProperties.shadingColor);
				break;
			case 0x72:
				readOptionalBorder(stream, charProps.spanProperties, SpanProperties.border);
				break;
			// 0x73 and 0x74 fill the same keys as 0x6d and 0x6e, so whichever comes last in the
			// list wins.
			case 0x73:
				readIntSprm(stream, SpanProperties.language, charProps.spanProperties);
				break;
			case 0x74:
				readIntSprm(stream, SpanProperties.eastAsianLanguage, charProps.spanProperties);
				break;
			case 0x77:
				readLongSprm(stream, SpanProperties.underlineColor, charProps.spanProperties);
				break;
		}
	}

	/**
	 * Reads an unsigned 16-bit operand, giving values from 0 to 65535.
	 */
	private void readIntSprm(IOLEDataStream stream, int key, SpanProperties properties) throws EOFStreamException
	{
		properties.putProperty(key, IntProperty.create(stream.readUnsignedShort()));
	}

	/**
	 * Reads a 32-bit value and converts it through toColorProperty; used for font color and
	 * underline color.
	 */
	private void readLongSprm(IOLEDataStream stream, int key, SpanProperties properties) throws EOFStreamException
	{
		ColorProperty prop = toColorProperty(stream.getInt());
		properties.putProperty(key, prop);
	}

	/**
	 * Maps stored underline codes to the model's underline types. SpanSprmBuilder's CODE_TABLE is
	 * its exact inverse: for example, 39 maps to 8, and CODE_TABLE[8] is 0x27, which is 39.
	 */
	static final SparseIntArray ID_MAP = new SparseIntArray();

	static
	{
		ID_MAP.append(0, 0);
		ID_MAP.append(1, 1);
		ID_MAP.append(2, 17);
		ID_MAP.append(3, 2);
		ID_MAP.append(4, 4);
		ID_MAP.append(6, 3);
		ID_MAP.append(7, 5);
		ID_MAP.append(9, 6);
		ID_MAP.append(10, 7);
		ID_MAP.append(11, 9);
		ID_MAP.append(20, 16);
		ID_MAP.append(23, 14);
		ID_MAP.append(25, 13);
		ID_MAP.append(26, 12);
		ID_MAP.append(27, 11);
		ID_MAP.append(39, 8);
		ID_MAP.append(43, 10);
		ID_MAP.append(55, 15);
	}

	/**
	 * Codes not found in ID_MAP fall back to underline type 1.
	 */
	private void readStyleIdSprm(IOLEDataStream inf, SpanProperties charSprms) throws EOFStreamException
	{
		short sur = inf.readByte();
		charSprms.putProperty(SpanProperties.underlineType, IntProperty.create(ID_MAP.get(sur, 1)));
	}

	/**
	 * 0 and 1 set the value directly. 0x81 stores the opposite of the style's value, or true when
	 * neither style holds a boolean. Any other operand leaves the key unset.
	 */
	protected void readBooleanSprm(IOLEDataStream inf, int key, SpanProperties charSprms) throws EOFStreamException
	{
		short b = readShort(inf);
		if(b == 0)
		{
			charSprms.putProperty(key, BooleanProperty.FALSE);
		}
		else if(b == 1)
		{
			charSprms.putProperty(key, BooleanProperty.TRUE);
		}
		else if(b == 0x81)
		{
			Property p = findProperty(key);
			charSprms.putProperty(key, BooleanProperty.valueOf(p == null || !(p instanceof BooleanProperty) ? true : !((BooleanProperty) p).getValue()));
		}
	}

	/**
	 * Looks in charStyle first, then baseStyle, and returns null when neither sets the key; values
	 * already set on the run are not consulted.
	 */
	private Property findProperty(int key)
	{
		Property p = null;
		if(charStyle != null)
		{
			ElementProperties styleProps = charStyle.getSpanProps();
			if(styleProps != null)
			{
				p = styleProps.getPropertyIfSet(key);
			}
		}
		if(p == null && baseStyle != null)
		{
			ElementProperties styleProps = baseStyle.getSpanProps();
			if(styleProps != null)
			{
				p = styleProps.getPropertyIfSet(key);
			}
		}
		return p;
	}

	/**
	 * The style's strike type decides what 0x80 and 0x81 mean, and a value is written only when
	 * some toggle is explicit. Example: with style strike 1, fontIndexAscii 0x81 gives false, and
	 * fontIndexFarEast 0 also gives false while marking set, so strikeType becomes 0.
	 */
	private void resolveDualToggle(CharacterRun props)
	{
		int strike = -1;
		// in case of conflicts, resolve them in this order, if one of them is present
		Property property = findProperty(SpanProperties.strikeType);
		if(property != null && (property instanceof IntProperty))
		{
			strike = ((IntProperty) property).getValue();
		}

		BooleanHolder set = new BooleanHolder();
		set._value = false;
		boolean bAscii = applyToggle(props.fontIndexAscii, strike == 1, set);
		boolean bFarEast = applyToggle(props.fontIndexFarEast, strike == 2, set);

		if(set._value)
		{
			if(bAscii)
			{
				props.spanProperties.putProperty(SpanProperties.strikeType, IntProperty.create(1));
			}
			else if(bFarEast)
			{
				props.spanProperties.putProperty(SpanProperties.strikeType, IntProperty.create(2));
			}
			else
			{
				props.spanProperties.putProperty(SpanProperties.strikeType, IntProperty.create(0));
			}
		}

	}

	/**
	 * Returns the effective on/off state for one toggle value and marks set for each explicit
	 * value (0, 1, 0x81). 0x80 copies wantOn without marking, and unknown values give false
	 * without marking.
	 */
	private boolean applyToggle(int fontIndex, boolean wantOn, BooleanHolder set)
	{
		boolean setVal = false;
		switch(fontIndex)
		{
			case 0:
				// off
				set._value = true;
				break;
			case 1:
				// on
				setVal = true;
				set._value = true;
				break;
			case 0x80:
				// same as in the style
				setVal = wantOn;
				break;
			case 0x81:
				// opposite of the style
				setVal = !wantOn;
				set._value = true;
				break;
		}
		return setVal;
	}

	/**
	 * Both HAnsi and complex on gives 5; otherwise single toggles win in the order HAnsi 4,
	 * complex 1, hint 3, other 2, else 0. Example: with style effect 5, complex 0x81 and the rest
	 * 0x80, HAnsi stays true, complex turns false and marks set, so textEffect becomes 4.
	 */
	private void resolveUnderline(CharacterRun props)
	{
		int effect = -1;
		// in case of conflicts, resolve them in this order, if one of them is present
		Property property = findProperty(SpanProperties.textEffect);
		if(property != null && (property instanceof IntProperty))
		{
			effect = ((IntProperty) property).getValue();
		}

		BooleanHolder set = new BooleanHolder();
		set._value = false;
		boolean bHAnsi = applyToggle(props.fontIndexHAnsi, effect == 4 || effect == 5, set);
		boolean bComplex = applyToggle(props.fontIndexComplex, effect == 1 || effect == 5, set);
		boolean bHint = applyToggle(props.fontIndexHint, effect == 3, set);
		boolean bOther = applyToggle(props.fontIndexOther, effect == 2, set);

		if(set._value)
		{
			if(bHAnsi && bComplex)
			{
				props.spanProperties.putProperty(SpanProperties.textEffect, IntProperty.create(5));
			}
			else if(bHAnsi)
			{
				props.spanProperties.putProperty(SpanProperties.textEffect, IntProperty.create(4));
			}
			else if(bComplex)
			{
				props.spanProperties.putProperty(SpanProperties.textEffect, IntProperty.create(1));
			}
			else if(bHint)
			{
				props.spanProperties.putProperty(SpanProperties.textEffect, IntProperty.create(3));
			}
			else if(bOther)
			{
				props.spanProperties.putProperty(SpanProperties.textEffect, IntProperty.create(2));
			}
			else
			{
				props.spanProperties.putProperty(SpanProperties.textEffect, IntProperty.create(0));
			}
		}
	}

	/**
	 * Reads a font index, then a character code. The run is flagged special either way, and a
	 * mapped font is set for both fontId and fontHAnsi.
	 */
	protected void readSymbol(IOLEDataStream src, CharacterRun props) throws EOFStreamException
	{
		int fontIndex = src.readUnsignedShort();
		char special = (char) src.readUnsignedShort();

		props.special = true;
		props.specialChar = special;

		int istd = converter.mapFontIndex(fontIndex);
		if(istd != -1)
		{
			props.spanProperties.putProperty(SpanProperties.fontId, IntProperty.create(istd));
			props.spanProperties.putProperty(SpanProperties.fontHAnsi, IntProperty.create(istd));
		}
	}
}
