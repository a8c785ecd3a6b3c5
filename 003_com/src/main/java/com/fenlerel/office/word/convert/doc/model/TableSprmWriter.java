/*
 * Encodes element or span properties into the inherited buffer, in the codes
 * CharacterPropertyReader reads. The low 9 bits of each code select the matching readSprm case,
 * e.g. 2101 & 511 = 53 for BOLD, and the top three bits give the value getOperandLength receives,
 * e.g. 26736 >> 13 = 3. Every build method resets the buffer, writes the properties if any are
 * given and appends its own fixed tail of codes. It then returns that same buffer, whose contents
 * change with the next build call.
 */
package com.fenlerel.office.word.convert.doc.model;

import android.util.SparseIntArray;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.util.Cell;

public class TableSprmWriter extends ElementWriterBase {
    /**
     * Indexed by the stored UNDERLINE value 0..17 to get the operand written with code 10814. It
     * inverts CharacterPropertyReader.CODE_MAP, e.g. stored 2 writes 3. A value outside 0..17
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final short[] CODE_TABLE = {0, 1, 3, 6, 4, 7, 9, 10, 39, 11, 43, 27, 26, 25, 23, 55, 20, 2};
    /**
     * Maps the font index in property 0 to the word written with code 18992; SparseIntArray.get
     * returns 0 for an index with no entry.
     */
    SparseIntArray codeMap;

    public TableSprmWriter(SparseIntArray codeMap) {
        this.codeMap = codeMap;
    }

    public Cell buildCell(ElementProperties properties) {
        // The result is the same as buildWithValue with a value of 0.
        buffer.reset();
        if (properties != null) {
            writeProperties(properties);
        }
        addLongSprm(27139, 0);
        addFlagSprm(2133, true);
        return buffer;
    }

    protected void writeProperties(ElementProperties properties) {
        // Each property is written only when present, in a fixed order.
        boolean isOverline = true;
        IntProperty p = (IntProperty) properties.getProperty(0);
        if (p != null) {
            addWordSprm(18992, this.codeMap.get(p.getValue()));
        }
        writeByteProperty(properties, SpanProperties.HIGHLIGHT, 10764);
        writeBooleanProperty(properties, SpanProperties.BOLD, 2101);
        writeBooleanProperty(properties, SpanProperties.ITALIC, 2102);
        // STRIKETHROUGH splits back into two flags: 2103 is on for value 1 and 10835 is on for
        // value 2, and both are written off for 0.
        IntProperty underlineProp = (IntProperty) properties.getProperty(SpanProperties.STRIKETHROUGH);
        if (underlineProp != null) {
            addFlagSprm(2103, underlineProp.getValue() == 1);
            addFlagSprm(10835, underlineProp.getValue() == 2);
        }
        IntProperty textEffectProp = (IntProperty) properties.getProperty(SpanProperties.TEXT_EFFECT);
        // TEXT_EFFECT splits back into four flags; value 5, for example, turns on 2104 and 2105
        // and writes 2132 and 2136 off.
        if (textEffectProp != null) {
            int value = textEffectProp.getValue();
            addFlagSprm(2104, value == 4 || value == 5);
            addFlagSprm(2105, value == 1 || value == 5);
            addFlagSprm(2132, value == 3);
            // isOverline starts true and is cleared for every value but 2, so 2136 is on only for
            // imprint.
            if (value != 2) {
                isOverline = false;
            }
            addFlagSprm(2136, isOverline);
        }
        writeBooleanProperty(properties, SpanProperties.SMALL_CAPS, 2106);
        writeBooleanProperty(properties, SpanProperties.ALL_CAPS, 2107);
        writeBooleanProperty(properties, SpanProperties.HIDDEN, 2108);
        p = (IntProperty) properties.getProperty(SpanProperties.UNDERLINE);
        if (p != null) {
            addSprm(10814, CODE_TABLE[p.getValue()]);
        }
        writeShortProperty(properties, SpanProperties.CHARACTER_SPACING, 34880);
        writeShortProperty(properties, SpanProperties.FONT_SIZE, 19011);
        writeShortProperty(properties, SpanProperties.POSITION, 18501);
        writeByteProperty(properties, SpanProperties.VERTICAL_ALIGNMENT, 10824);
        writeShortProperty(properties, SpanProperties.ASCII_FONT, 19023);
        writeShortProperty(properties, SpanProperties.EAST_ASIAN_FONT, 19024);
        writeShortProperty(properties, SpanProperties.OTHER_FONT, 19025);
        writeShortProperty(properties, SpanProperties.CHARACTER_SCALE, 18514);
        writeBooleanProperty(properties, SpanProperties.RIGHT_TO_LEFT, 2138);
        writeShortProperty(properties, SpanProperties.COMPLEX_FONT, 19038);
        writeShortProperty(properties, SpanProperties.COMPLEX_FONT_SIZE, 18527);
        // LANGUAGE and EAST_ASIAN_LANGUAGE are each written under two codes, which the reader's
        // cases 109/115 and 110/116 map back to the same properties.
        writeShortProperty(properties, SpanProperties.LANGUAGE, 18541);
        writeShortProperty(properties, SpanProperties.EAST_ASIAN_LANGUAGE, 18542);
        writeShortProperty(properties, SpanProperties.LANGUAGE, 18547);
        writeShortProperty(properties, SpanProperties.EAST_ASIAN_LANGUAGE, 18548);
        writeColorProperty(properties, SpanProperties.COLOR, 26736);
        writeShading(properties, SpanProperties.SHADING_FOREGROUND, SpanProperties.SHADING_BACKGROUND, SpanProperties.SHADING_PATTERN, 51825);
        writeBorder(properties, SpanProperties.BORDER, 51826);
        writeColorProperty(properties, SpanProperties.UNDERLINE_COLOR, 26743);
        writeBooleanProperty(properties, SpanProperties.WEB_HIDDEN, 2152);
    }

    public Cell buildWithUnknownData(ElementProperties properties, ElementProperties unknownProperties) {
        buffer.reset();
        if (properties != null) {
            writeProperties(properties);
        }
        if (unknownProperties != null) {
            // With an unknown-data property under id 1, its int data replaces the 0 for 27139, and
            // flags 2058, 2133 and 2134 are added; otherwise the tail is the same as buildCell's.
            SimpleUnknownDataProperty unknownProp = (SimpleUnknownDataProperty) unknownProperties.getProperty(1);
            if (unknownProp != null) {
                addLongSprm(27139, unknownProp.getIntData());
                addFlagSprm(2058, true);
                addFlagSprm(2133, true);
                addFlagSprm(2134, true);
                return buffer;
            }
        }
        addLongSprm(27139, 0);
        addFlagSprm(2133, true);
        return buffer;
    }

    public Cell buildWithFlag(ElementProperties properties, boolean flag) {
        buffer.reset();
        if (properties != null) {
            writeProperties(properties);
        }
        // No 27139 entry is written here, and 2133 is added only when flag is true.
        if (flag) {
            addFlagSprm(2133, true);
        }
        return buffer;
    }

    public Cell buildForSpan(SpanProperties spanProperties, int paraMark) {
        buffer.reset();
        if (spanProperties != null) {
            writeProperties(spanProperties);
        }
        // The byte -127 is 0x81, or 129 as an unsigned byte; it is written before paraMark and the
        // two flags.
        addByteSprm(2050, (byte) -127);
        addLongSprm(27139, paraMark);
        addFlagSprm(2054, true);
        addFlagSprm(2133, true);
        return buffer;
    }

    public Cell buildWithValue(ElementProperties properties, int value) {
        buffer.reset();
        if (properties != null) {
            writeProperties(properties);
        }
        addLongSprm(27139, value);
        addFlagSprm(2133, true);
        return buffer;
    }

    public Cell buildWithValueAndFlag(ElementProperties properties, int value) {
        buffer.reset();
        if (properties != null) {
            writeProperties(properties);
        }
        // Same as buildWithValue, with flag 2058 appended after 2133.
        addLongSprm(27139, value);
        addFlagSprm(2133, true);
        addFlagSprm(2058, true);
        return buffer;
    }
}
