/*
 * Decodes raw Word binary property operands for borders, highlights and color pairs into
 * document-model properties stored under property codes the caller passes in. The protected read
 * methods pull bytes from an IOLEDataStream and hand them to public static apply/to methods, which
 * can also be called directly on values already in hand. sizeFor gives the operand length for a
 * sprm's 3-bit size code, and subclasses such as SectionPropertiesReader use it to step over
 * operands. Stored colors have red and blue in swapped byte positions, and toColorProperty swaps
 * them back.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import com.fenlerel.office.word.convert.doc.BadWordFormatException;
import com.fenlerel.office.word.convert.doc.ConverterContext;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.HighlightProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

public class BorderHighlightReader
{
    /**
     * Maps a stored 0-based index (0..52) to the model index. PropertyWriterBase.shadingMap is its
     * inverse: highlightIndexMap[2] is 15, and shadingMap[15] is 2.
     */
    public final static int[] highlightIndexMap = {1, 2, 15, 16, 19, 20, 21,
        24, 26, 28, 31, 32, 33, 36, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 38,
        39, 17, 18, 40, 41, 42, 43, 22, 23, 44, 25, 45, 46, 27, 47, 29, 30, 48,
        49, 50, 51, 34, 35, 52, 37, 53};

    /**
     * Maps a stored border style byte (0..27) to the model border style. Every caller falls back
     * to style 2 for a byte outside the table.
     */
    public final static int[] borderTypeMap = {1, 2, 0, 4, 0, 2, 5, 6, 7, 8, 9, 10,
        11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26};

    ConverterContext converter;

    public BorderHighlightReader(ConverterContext converter)
    {
        this.converter = converter;
    }

    /**
     * Returns the operand length in bytes for a 3-bit size code: 0 or 1 gives 1, 2, 4 or 5 gives
     * 2, 3 gives 4, and 7 gives 3. Code 6 marks a variable-length operand, and its length byte is
     * read here, so the stream has moved past that byte when this returns.
     */
    protected int sizeFor(IOLEDataStream dataStream,
                          byte type,
                          short grpPrlLen) throws EOFStreamException
    {
        switch (type)
        {
        case 0:
        case 1:
            return 1;
        case 2:
        case 4:
        case 5:
            return 2;
        case 3:
            return 4;
        case 6:
            return dataStream.readUnsignedByte();
        case 7:
            return 3;
        default:
            // Codes outside 0..7 are rejected as malformed input.
            throw new BadWordFormatException();
        }
    }

    /**
     * Reads a single unsigned byte (0..255) widened to short, not a 2-byte value.
     */
    protected short readShort(IOLEDataStream dataStream) throws EOFStreamException
    {
        return dataStream.readUnsignedByte();
    }

    public static ColorProperty toColorProperty(final int argb)
    {

        // Any value whose top byte is 0xff counts as automatic color, including -1 and 0xff000000.
        if ((argb & 0xff000000) == 0xff000000)
        {
            return ColorProperty.AUTO;
        }

        int a = 0xff;
        int r = (argb & 0xff0000) >> 16;
        int g = (argb & 0x00ff00);
        int b = (argb & 0xff);

        // Sets alpha to 0xff, moves red into the low byte and blue into bits 16..23, and leaves
        // green in place. For example, 0x00112233 becomes 0xff332211.
        int rgba = a << 24 | r | g | b << 16;

        return new ColorProperty(rgba);
    }

    protected void readHighlight(final IOLEDataStream dataStream,
            final HashMapElementProperties elemProperties,
                                 final int propertyCode,
                                 final int foregroundColorPropertyCode,
                                 final int backgroundColorPropertyCode) throws EOFStreamException
    {
        // Reads one 2-byte packed flag word and decodes it.
        applyHighlight(dataStream.getShort(),
                       elemProperties, propertyCode,
                       foregroundColorPropertyCode,
                       backgroundColorPropertyCode);
    }

    /**
     * Splits the 16-bit flag word into background (bits 0..4), foreground (bits 5..9) and index
     * (bits 10..15). Because each field is masked, sign extension of the short does no harm.
     * Example: 0x0822 gives bg 2, fg 1 and idx 2, which stores model index 15.
     */
    public static void applyHighlight(final short colorsFlag,
            final HashMapElementProperties elemProperties,
                                      final int propertyCode,
                                      final int foregroundColorPropertyCode,
                                      final int backgroundColorPropertyCode)
    {

        int bgColor = (colorsFlag) & 0x1f;
        int fgColor = (colorsFlag >> 5) & 0x1f;
        int idx = (colorsFlag >> 10) & 0x3f;

        // The all-ones word (-1) only stores 0 under propertyCode and sets no colors.
        if (bgColor == 0x1f &&
            fgColor == 0x1f &&
            idx == 0x3f)
        {
            // Sharing property
            elemProperties.putProperty(propertyCode, IntProperty.create(0));
        }
        else if (idx >= highlightIndexMap.length)
        {
            // Indices 53 and above have no model value, so they store 0 and leave both color
            // properties unset.
            elemProperties.putProperty(propertyCode, IntProperty.create(0));
        }
        else
        {
            elemProperties.putProperty(propertyCode,
                    IntProperty.create(highlightIndexMap[idx]));
            elemProperties.putProperty(foregroundColorPropertyCode,
                    HighlightProperty.colorPropertyAt(bgColor));
            elemProperties.putProperty(backgroundColorPropertyCode,
                    HighlightProperty.colorPropertyAt(fgColor));
        }
    }

    protected void readColorPair(final IOLEDataStream dataStream,
                                 final HashMapElementProperties elemProperties,
                                 final int propertyCode,
                                 final int foregroundColorPropertyCode,
                                 final int backgroundColorPropertyCode) throws EOFStreamException
    {
        // Java evaluates the arguments left to right, so the stream is read in the order cBk (4
        // bytes), cFore (4 bytes), ico (2 bytes).
        applyColorPair(dataStream.getInt(), dataStream.getInt(),
                       dataStream.getShort(), elemProperties, propertyCode,
                       foregroundColorPropertyCode,
                       backgroundColorPropertyCode);
    }

    public static void applyColorPair(final int cBk,
                                      final int cFore,
                                      final short ico,
                                      final HashMapElementProperties properties,
                                      final int propertyCode,
                                      final int foregroundColorPropertyCode,
                                      final int backgroundColorPropertyCode)
    {

        // A stored ico of 0 maps to model index 1. A negative ico, or one of 53 or more, maps to
        // 0.
        int idx = (ico >= 0 && ico < highlightIndexMap.length) ? highlightIndexMap[ico] : 0;

        // Both colors -1 together with ico 0 store 0. Both colors 0xff000000 together with ico 0
        // store 1. Neither case sets any colors.
        if (cBk == -1 && cFore == -1 && idx == 1)
        {
            // Sharing
            properties.putProperty(propertyCode, IntProperty.create(0));
        }
        else if (cBk == -16777216 && cFore == -16777216 && idx == 1)
        {
            // AutoColored
            properties.putProperty(propertyCode, IntProperty.create(1));
        }
        else
        {
            properties.putProperty(propertyCode, IntProperty.create(idx));
            // Model index 0 is stored without colors.
            if (idx != 0)
            {
                properties.putProperty(foregroundColorPropertyCode,
                        toColorProperty(cBk));
                properties.putProperty(backgroundColorPropertyCode,
                        toColorProperty(cFore));
            }
        }
    }

    /**
     * Unpacks width from bits 0..7, the style byte from bits 8..15 and a color index from bits
     * 16..23, the same layout that PropertyWriterBase.toBrc80 packs. Example: 0x00020108 gives
     * width 8, style borderTypeMap[1] = 2 and color index 2. Both 0 and -1 give NONE.
     */
    public static BorderProperty toBorderProperty(int val)
    {
        if (val == -1 || val == 0)
        {
            return BorderProperty.NONE;
        }
        else
        {
            final short size = (short)((val >> 8) & 0xff);
            // After the mask, size lies in 0..255, so only the upper bound can send it to the
            // fallback style 2.
            final int lineStyle = (size >= 0 && size < borderTypeMap.length) ?
                borderTypeMap[size] : 2;
            final int width = (val) & 0xff;

            ColorProperty clr = HighlightProperty
                    .colorPropertyAt((short)((val >> 16) & 0xff));
            return BorderProperty.create(lineStyle, width, clr);
        }
    }

    /**
     * Reads a 4-byte packed border. NONE is not stored, so the property stays unset.
     */
    protected void readBorder(final IOLEDataStream dataStream,
            final HashMapElementProperties elemProperties, final int propertyId) throws EOFStreamException
    {
    	final int val = dataStream.getInt();
        final BorderProperty border = toBorderProperty(val);

        if (border != BorderProperty.NONE)
        {
            elemProperties.putProperty(propertyId, border);
        }
    }

    /**
     * A null record, meaning style byte 0xff, is not stored. NONE, which comes from -1, is stored,
     * unlike in readBorder.
     */
    protected void readOptionalBorder(final IOLEDataStream dataStream,
            final HashMapElementProperties properties, final int propertyId) throws EOFStreamException
    {
        BorderProperty border = readBorderRecord(dataStream);

        if (border != null)
        {
            properties.putProperty(propertyId, border);
        }
    }

    /**
     * Always reads 8 bytes, a color int followed by a style/size int, before any checks, so the
     * stream advances by the same amount in every case.
     */
    protected BorderProperty readBorderRecord(
            final IOLEDataStream dataStream) throws EOFStreamException
    {
        final int cFore = dataStream.getInt();
        final int sBorder = dataStream.getInt();

        // -1 is what PropertyWriterBase.putBorderValue writes for NONE or null, so that case comes
        // back as NONE here.
        if (sBorder == -1)
        {
            // sharing properties
            return BorderProperty.NONE;
        }
        else
        {
            int size = sBorder & 0xff;
            final int lineStyle = (sBorder >> 8) & 0xff;

            // Style bytes 0x40 and above carry the size in units 8 times coarser. For example,
            // size byte 3 with style 0x40 gives size 24, while the style itself falls outside the
            // table and becomes 2.
            if (lineStyle >= 0x40)
            {
                size *= 8;
            }

            BorderProperty border;

            // Style byte 0xff yields null, which readOptionalBorder skips.
            if (lineStyle == 0xff)
            {
                border = null;
            }
            else
            {
                ColorProperty color = toColorProperty(cFore);

                border = BorderProperty
                        .create(lineStyle >= 0 && lineStyle < borderTypeMap.length ?
                                borderTypeMap[lineStyle] :
                                2,
                                size,
                                color);
            }

            return border;
        }
    }
}
