/*
 * Decodes a list of character property records into a CharacterPropsBuffer, then folds the
 * collected toggle operands into combined properties. readAll loops until the stream ends. Each
 * record starts with a 16-bit flags word: its low 9 bits pick the handler in readSprm, and its top
 * 3 bits go with the reader to getOperandLength. After each handler the stream is moved to the
 * record start plus that length, so the next record is found however many bytes the handler read.
 * The style passed to readAll is kept in a field for the toggle handlers. Strike, double-strike,
 * outline, shadow, emboss and imprint operands are only stored during the loop and are turned into
 * STRIKETHROUGH and TEXT_EFFECT after it.
 */
package com.fenlerel.office.word.convert.doc.model;

import android.util.SparseIntArray;

import com.fenlerel.office.util.MutableBoolean;
import com.fenlerel.office.word.convert.doc.ConverterContext;
import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.HighlightProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;

public class CharacterPropertyReader extends ParserBase {
    /**
     * Maps a one-byte underline operand to the UNDERLINE value stored in SpanProperties.
     * readCodeProperty stores 1 for any code not listed, e.g. code 5. Because the operand is a
     * signed byte, codes 128 to 255 arrive negative and also store 1. TableSprmWriter.CODE_TABLE
     * holds the reverse mapping, indexed by the stored value.
     */
    static final SparseIntArray CODE_MAP;
    /**
     * Style of the run being read. It is set at the start of every readAll call and read by
     * readBooleanToggle, resolveUnderline and resolveTextEffects; null means no style values are
     * consulted.
     */
    SpanStyle style;

    public CharacterPropertyReader(ConverterContext cc) {
        super(cc);
    }

    static {
        CODE_MAP = new SparseIntArray();
        CODE_MAP.append(0, 0);
        CODE_MAP.append(1, 1);
        CODE_MAP.append(2, 17);
        CODE_MAP.append(3, 2);
        CODE_MAP.append(4, 4);
        CODE_MAP.append(6, 3);
        CODE_MAP.append(7, 5);
        CODE_MAP.append(9, 6);
        CODE_MAP.append(10, 7);
        CODE_MAP.append(11, 9);
        CODE_MAP.append(20, 16);
        CODE_MAP.append(23, 14);
        CODE_MAP.append(25, 13);
        CODE_MAP.append(26, 12);
        CODE_MAP.append(27, 11);
        CODE_MAP.append(39, 8);
        CODE_MAP.append(43, 10);
        CODE_MAP.append(55, 15);
    }

    private void readIntProperty(IOLEDataStream reader, int propertyId, SpanProperties props) throws EOFStreamException {
        // The unsigned 16-bit read keeps stored values in 0..65535.
        int value = reader.getUShort();
        props.setProperty(propertyId, IntProperty.create(value));
    }

    private void readPropertyFromInt(IOLEDataStream reader, int propertyId, SpanProperties props) throws EOFStreamException {
        // The 32-bit operand is turned into a color property by colorFromInt from the base class.
        int value = reader.getInt();
        props.setProperty(propertyId, colorFromInt(value));
    }

    private void readCodeProperty(IOLEDataStream reader, SpanProperties props) throws EOFStreamException {
        byte code = reader.getByte();
        // Looks the operand byte up in CODE_MAP, with 1 as the value for unlisted codes.
        props.setProperty(SpanProperties.UNDERLINE, IntProperty.create(CODE_MAP.get(code, 1)));
    }

    // Resolves a toggle operand against the style's value and records whether a value was set.
    private boolean applyToggle(int flag, boolean styleProp, MutableBoolean isATexEffect) {
        boolean isTrue = false;
        // Operand 0 means off and 1 means on, and both mark a value as set. 128 copies the style
        // value without marking anything, so a property reached only by 128 operands stays
        // unwritten. 129 yields the inverse of the style value. Any other operand returns false
        // and marks nothing.
        switch (flag) {
            case 0:
                isATexEffect._value = true;
                break;
            case 1:
                isTrue = true;
                isATexEffect._value = true;
                break;
            case 128:
                isTrue = styleProp;
                break;
            case 129:
                if (!styleProp) {
                    isTrue = true;
                }
                isATexEffect._value = true;
                break;
        }
        return isTrue;
    }

    /**
     * Combines the strike and doubleStrike operands into one STRIKETHROUGH value: 1 for strike, 2
     * for double, 0 for neither, with 1 winning if both come out true. The style's STRIKETHROUGH
     * value (-1 when there is no style) is what 128 and 129 resolve against. Example: with style
     * value 2, doubleStrike 129 inverts true to false and strike 0 marks the value set, so 0 is
     * written.
     */
    private void resolveUnderline(CharacterPropsBuffer propBuffer) {
        int styleUnderline;
        if (this.style != null) {
            styleUnderline = ((SpanProperties) this.style.getSpanProperties()).getIntValue(SpanProperties.STRIKETHROUGH, -1);
        } else {
            styleUnderline = -1;
        }
        MutableBoolean isATexEffect = new MutableBoolean();
        isATexEffect._value = false;
        boolean underline = applyToggle(propBuffer.strike, styleUnderline == 1, isATexEffect);
        boolean wdWordUnderline = applyToggle(propBuffer.doubleStrike, styleUnderline == 2, isATexEffect);
        // The property is left unset unless at least one operand was 0, 1 or 129.
        if (isATexEffect._value) {
            if (underline) {
                propBuffer.properties.setProperty(SpanProperties.STRIKETHROUGH, IntProperty.create(1));
            } else if (wdWordUnderline) {
                propBuffer.properties.setProperty(SpanProperties.STRIKETHROUGH, IntProperty.create(2));
            } else {
                propBuffer.properties.setProperty(SpanProperties.STRIKETHROUGH, IntProperty.create(0));
            }
        }
    }

    /**
     * Combines four toggle operands into TEXT_EFFECT: outline with shadow gives 5, outline alone
     * 4, shadow alone 1, emboss 3, imprint 2, none 0. Style value 5 counts as both outline and
     * shadow. Example: with style 5, outline 128 resolves true without marking, and shadow 129
     * resolves false and marks. If emboss and imprint resolve false, 4 is written.
     */
    private void resolveTextEffects(CharacterPropsBuffer propBuffer) {
        int styleEffect;
        if (this.style != null) {
            styleEffect = ((SpanProperties) this.style.getSpanProperties()).getIntValue(SpanProperties.TEXT_EFFECT, -1);
        } else {
            styleEffect = -1;
        }
        MutableBoolean isATexEffect = new MutableBoolean();
        isATexEffect._value = false;
        boolean textEffect1 = applyToggle(propBuffer.outline, styleEffect == 4 || styleEffect == 5, isATexEffect);
        boolean textEffect2 = applyToggle(propBuffer.shadow, styleEffect == 1 || styleEffect == 5, isATexEffect);
        boolean textEffect3 = applyToggle(propBuffer.emboss, styleEffect == 3, isATexEffect);
        boolean textEffect4 = applyToggle(propBuffer.imprint, styleEffect == 2, isATexEffect);
        if (isATexEffect._value) {
            // Earlier branches win, so emboss or imprint is dropped whenever outline or shadow is
            // on.
            if (textEffect1 && textEffect2) {
                propBuffer.properties.setProperty(SpanProperties.TEXT_EFFECT, IntProperty.create(5));
            } else if (textEffect1) {
                propBuffer.properties.setProperty(SpanProperties.TEXT_EFFECT, IntProperty.create(4));
            } else if (textEffect2) {
                propBuffer.properties.setProperty(SpanProperties.TEXT_EFFECT, IntProperty.create(1));
            } else if (textEffect3) {
                propBuffer.properties.setProperty(SpanProperties.TEXT_EFFECT, IntProperty.create(3));
            } else if (textEffect4) {
                propBuffer.properties.setProperty(SpanProperties.TEXT_EFFECT, IntProperty.create(2));
            } else {
                propBuffer.properties.setProperty(SpanProperties.TEXT_EFFECT, IntProperty.create(0));
            }
        }
    }

    public CharacterPropsBuffer parse(IOLEDataStream reader, SpanStyle style) {
        // The buffer starts empty; parseWithStyle does exactly the same.
        CharacterPropsBuffer propBuffer = new CharacterPropsBuffer();
        readAll(reader, propBuffer, style);
        return propBuffer;
    }

    public void readSprm(IOLEDataStream reader, int dataLength, short flags, CharacterPropsBuffer propBuffer) throws EOFStreamException {
        // Each case reads its own operand. A code with no case reads nothing, and the seek in
        // readAll skips its operand.
        switch ((byte) (flags & 511)) {
            case 0:
                readBooleanToggle(reader, SpanProperties.DELETED, propBuffer.properties);
                return;
            case 2:
                readBooleanToggle(reader, SpanProperties.HIDDEN, propBuffer.properties);
                return;
            case 3:
                propBuffer.pictureLocation = reader.getInt();
                return;
            case 6:
                propBuffer.dataFlag = reader.getByte();
                return;
            case 9:
                readChar(reader, propBuffer);
                return;
            case 10:
                boolean z;
                // Any nonzero byte sets isOle2.
                if (reader.getByte() != 0) {
                    z = true;
                } else {
                    z = false;
                }
                propBuffer.isOle2 = z;
                return;
            case 12:
                propBuffer.properties.setProperty(SpanProperties.HIGHLIGHT, HighlightProperty.create(reader.getUByte()));
                return;
            case 48:
                // When mapFontIndex returns -1 nothing is stored; otherwise the mapped index goes
                // to property id 0.
                int fontIndex = this.context.mapFontIndex(reader.getUShort());
                if (fontIndex != -1) {
                    propBuffer.properties.setProperty(0, IntProperty.create(fontIndex));
                    return;
                }
                return;
            case 53:
                readBooleanToggle(reader, SpanProperties.BOLD, propBuffer.properties);
                return;
            case 54:
                readBooleanToggle(reader, SpanProperties.ITALIC, propBuffer.properties);
                return;
            case 55:
                // Raw toggle operands here and in cases 56, 57, 83, 84 and 88 are only kept in the
                // buffer. They depend on one another and on the style, so they are resolved after
                // every record has been read.
                propBuffer.strike = readToggleOperand(reader);
                return;
            case 56:
                propBuffer.outline = readToggleOperand(reader);
                return;
            case 57:
                propBuffer.shadow = readToggleOperand(reader);
                return;
            case 58:
                readBooleanToggle(reader, SpanProperties.SMALL_CAPS, propBuffer.properties);
                return;
            case 59:
                readBooleanToggle(reader, SpanProperties.ALL_CAPS, propBuffer.properties);
                return;
            case 60:
                readBooleanToggle(reader, SpanProperties.HIDDEN, propBuffer.properties);
                return;
            case 62:
                readCodeProperty(reader, propBuffer.properties);
                return;
            case 64:
                propBuffer.properties.setProperty(SpanProperties.CHARACTER_SPACING, IntProperty.create((int) reader.getShort()));
                return;
            case 66:
                // Index 0 becomes autoColor and other indexes go through
                // HighlightProperty.getColor. A COLOR already in this buffer is kept, while case
                // 112 always overwrites, so a full color beats this index in either order.
                short value = reader.getUByte();
                if (((ColorProperty) propBuffer.properties.getProperty(SpanProperties.COLOR)) == null) {
                    propBuffer.properties.setProperty(SpanProperties.COLOR, value == 0 ? ColorProperty.autoColor : new ColorProperty(HighlightProperty.getColor(value)));
                    return;
                }
                return;
            case 67:
                propBuffer.properties.setProperty(SpanProperties.FONT_SIZE, IntProperty.create(reader.getUShort()));
                return;
            case 69:
                propBuffer.properties.setProperty(SpanProperties.POSITION, IntProperty.create((int) reader.getShort()));
                return;
            case 72:
                propBuffer.properties.setProperty(SpanProperties.VERTICAL_ALIGNMENT, IntProperty.create(reader.getUByte()));
                return;
            case 79:
                // The index is mapped through mapListIndex and stored only when the result is not
                // -1; cases 80, 81 and 94 do the same for EAST_ASIAN_FONT, OTHER_FONT and
                // COMPLEX_FONT.
                int listindex = this.context.mapListIndex(reader.getUShort());
                if (listindex != -1) {
                    propBuffer.properties.setProperty(SpanProperties.ASCII_FONT, IntProperty.create(listindex));
                    return;
                }
                return;
            case 80:
                int bulletListindex = this.context.mapListIndex(reader.getUShort());
                if (bulletListindex != -1) {
                    propBuffer.properties.setProperty(SpanProperties.EAST_ASIAN_FONT, IntProperty.create(bulletListindex));
                    return;
                }
                return;
            case 81:
                int numberListindex = this.context.mapListIndex(reader.getUShort());
                if (numberListindex != -1) {
                    propBuffer.properties.setProperty(SpanProperties.OTHER_FONT, IntProperty.create(numberListindex));
                    return;
                }
                return;
            case 82:
                propBuffer.properties.setProperty(SpanProperties.CHARACTER_SCALE, IntProperty.create((int) reader.getShort()));
                return;
            case 83:
                propBuffer.doubleStrike = readToggleOperand(reader);
                return;
            case 84:
                propBuffer.emboss = readToggleOperand(reader);
                return;
            case 88:
                propBuffer.imprint = readToggleOperand(reader);
                return;
            case 90:
                readBooleanToggle(reader, SpanProperties.RIGHT_TO_LEFT, propBuffer.properties);
                return;
            case 94:
                int lcListIndex = this.context.mapListIndex(reader.getUShort());
                if (lcListIndex != -1) {
                    propBuffer.properties.setProperty(SpanProperties.COMPLEX_FONT, IntProperty.create(lcListIndex));
                    return;
                }
                return;
            case 95:
                readIntProperty(reader, SpanProperties.COMPLEX_FONT_SIZE, propBuffer.properties);
                return;
            case 101:
                readBorder80(reader, propBuffer.properties, SpanProperties.BORDER);
                return;
            case 102:
                readShading80(reader, propBuffer.properties, SpanProperties.SHADING_FOREGROUND, SpanProperties.SHADING_BACKGROUND, SpanProperties.SHADING_PATTERN);
                return;
            case 104:
                readBooleanToggle(reader, SpanProperties.WEB_HIDDEN, propBuffer.properties);
                return;
            case 109:
                // Cases 109 and 115 both write LANGUAGE, and 110 and 116 both write
                // EAST_ASIAN_LANGUAGE, so the later record in the list overwrites the earlier.
                readIntProperty(reader, SpanProperties.LANGUAGE, propBuffer.properties);
                return;
            case 110:
                readIntProperty(reader, SpanProperties.EAST_ASIAN_LANGUAGE, propBuffer.properties);
                return;
            case 112:
                readPropertyFromInt(reader, SpanProperties.COLOR, propBuffer.properties);
                return;
            case 113:
                readShading(reader, propBuffer.properties, SpanProperties.SHADING_FOREGROUND, SpanProperties.SHADING_BACKGROUND, SpanProperties.SHADING_PATTERN);
                return;
            case 114:
                readBorder(reader, propBuffer.properties, SpanProperties.BORDER);
                return;
            case 115:
                readIntProperty(reader, SpanProperties.LANGUAGE, propBuffer.properties);
                return;
            case 116:
                readIntProperty(reader, SpanProperties.EAST_ASIAN_LANGUAGE, propBuffer.properties);
                return;
            case 119:
                readPropertyFromInt(reader, SpanProperties.UNDERLINE_COLOR, propBuffer.properties);
                return;
            default:
                return;
        }
    }

    protected void readChar(IOLEDataStream reader, CharacterPropsBuffer propBuffer) throws EOFStreamException {
        // The operand is a 16-bit font number followed by a 16-bit character. The character
        // becomes the run's symbol even when the font cannot be mapped. A mapped font is stored as
        // both ASCII_FONT and OTHER_FONT.
        int ftc = reader.getUShort();
        char ch = (char) reader.getUShort();
        propBuffer.hasSymbol = true;
        propBuffer.symbol = ch;
        int listindex = this.context.mapListIndex(ftc);
        if (listindex != -1) {
            propBuffer.properties.setProperty(SpanProperties.ASCII_FONT, IntProperty.create(listindex));
            propBuffer.properties.setProperty(SpanProperties.OTHER_FONT, IntProperty.create(listindex));
        }
    }

    public void readAll(IOLEDataStream reader, CharacterPropsBuffer propBuffer, SpanStyle style) {
        this.style = style;
        try {
            while (!reader.isEnd()) {
                short flags = reader.getShort();
                // The mask 57344 keeps the top three bits of flags, and the shift by 13 turns them
                // into 0..7.
                byte spra = (byte) ((flags & 57344) >> 13);
                int dataLength = getOperandLength(reader, spra, flags);
                long pos = reader.position();
                readSprm(reader, dataLength, flags, propBuffer);
                // The stream is repositioned absolutely, so the next record starts at pos plus
                // dataLength regardless of what readSprm consumed.
                reader.seek(IOLEDataStream.SeekType.begin, ((long) dataLength) + pos);
            }
        } catch (EOFStreamException e) {
            // a truncated property list ends reading; what was read so far is kept
        }
        // These run even after an EOF ends the loop, so toggles read before the truncation still
        // produce properties.
        resolveTextEffects(propBuffer);
        resolveUnderline(propBuffer);
    }

    public CharacterPropsBuffer parseWithStyle(IOLEDataStream reader, SpanStyle style) {
        CharacterPropsBuffer propBuffer = new CharacterPropsBuffer();
        readAll(reader, propBuffer, style);
        return propBuffer;
    }

    protected void readBooleanToggle(IOLEDataStream reader, int propertyId, SpanProperties properties) throws EOFStreamException {
        // Operands 0 and 1 store false and true. 129 stores the inverse of the style's boolean for
        // the same id, treating a missing style or value as false, so 129 without a style stores
        // true. Any other operand, 128 included, leaves the property untouched.
        boolean currentValue = false;
        short flag = readToggleOperand(reader);
        if (flag == (short) 0) {
            properties.setProperty(propertyId, BooleanProperty.falseValue);
        } else if (flag == (short) 1) {
            properties.setProperty(propertyId, BooleanProperty.trueValue);
        } else if (flag == (short) 129) {
            if (this.style != null) {
                SpanProperties styleProperties = (SpanProperties) this.style.getSpanProperties();
                if (styleProperties != null) {
                    BooleanProperty styleVal = (BooleanProperty) styleProperties.getProperty(propertyId);
                    if (styleVal != null) {
                        currentValue = styleVal.getValue();
                    }
                }
            }
            properties.setProperty(propertyId, BooleanProperty.fromBoolean(!currentValue));
        }
    }
}
