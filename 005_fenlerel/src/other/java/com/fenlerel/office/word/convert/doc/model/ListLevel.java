/*
 * Holds one list level record: start value, number format, flag bits, nine placeholder positions,
 * trailing character, indents, raw paragraph and character property bytes, and the number text. It
 * is read from a document stream or built from level properties, written back by write, and turned
 * into model properties by toProperties. In memory the number text stores each level placeholder
 * as a character 0 to 8, while the model form writes them as %1 to %9 with a literal percent as
 * %%; decodeText and encodeNumberText convert between the two.
 */
package com.fenlerel.office.word.convert.doc.model;

import android.util.SparseIntArray;

import com.fenlerel.office.word.convert.doc.ByteArrayDataStream;
import com.fenlerel.office.word.convert.doc.DocConverterContext;
import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.olewriter.OLEOutputStream2;

import org.apache.poi.util.BitField;
import org.apache.poi.util.BitFieldFactory;

import java.util.Arrays;

public final class ListLevel
{
    /**
     * The low two bits of flags hold the level type, read by getLevelType and set by setLevelType.
     */
    private static BitField levelTypeMask = BitFieldFactory
            .getInstance(0x0003);
    private static BitField noRestartFlag = BitFieldFactory
            .getInstance(0x0004);

    private static BitField legacyFlag = BitFieldFactory
            .getInstance(0x0010);
    private int startAt;
    private byte numberFormat;
    private byte flags;
    private byte[] numberPositions; // %1-%9 absolute char positions in
                                    // levelNumberText or 0
    private byte trailingChar;
    private int hangingIndent;
    private int tabStop;
    private int charPropsLength;
    private int paragraphPropsLength;
    private byte[] charProps;
    private byte[] paragraphProps;

    private short extraFlags;
    private String numberText = null; // raw level number text

    /**
     * Fields are read in record order: the two property-byte lengths come before extraFlags, and
     * the bytes themselves follow with the paragraph bytes first, the same order write uses.
     */
    public ListLevel(DocumentStream os)
    {
        startAt = os.getInt();

        numberFormat = os.readByte();
        flags = os.readByte();

        numberPositions = new byte[9];
        os.read(numberPositions);

        trailingChar = os.readByte();
        hangingIndent = os.getInt();
        tabStop = os.getInt();

        charPropsLength = os.readShort();
        paragraphPropsLength = os.readShort();
        // Lengths are read as shorts, so a negative value is clamped to 0 to keep the array
        // allocations valid.
        if (charPropsLength < 0)
        {
            charPropsLength = 0;
        }
        if (paragraphPropsLength < 0)
        {
            paragraphPropsLength = 0;
        }

        extraFlags = os.getShort();

        paragraphProps = new byte[paragraphPropsLength];
        charProps = new byte[charPropsLength];

        os.read(paragraphProps);
        os.read(charProps);

        // The count is in characters, since it sizes the char array that fillChars fills; 0 or a
        // negative count gives an empty string.
        short numberTextBytes = os.getShort();
        if (numberTextBytes > 0)
        {
            char[] chars = new char[numberTextBytes];
            os.fillChars(chars);
            // replace control and non-character codes with spaces
            for (int r = 0; r < numberTextBytes; r++)
            {
                char ch = chars[r];
                // Characters 0x0 to 0x8 are left alone because they stand for level placeholders,
                // and tab, line feed, carriage return and 0x85 are kept as well.
                if (((ch >= 0xB && ch <= 0xC) || (ch >= 0xE && ch <= 0x1F)
                        || (ch >= 0x7F && ch <= 0x84)
                        || (ch >= 0x86 && ch <= 0x9F) || (ch >= 0xFDD0 && ch <= 0xFDDF)))
                {
                    chars[r] = ' ';
                }
            }
            numberText = new String(chars);
        }
        else
        {
            numberText = "";
        }

    }

    public int write(OLEOutputStream2 os)
    {
        int written = 0;

        os.writeInt(startAt);
        written += 4;
        os.writeByte(numberFormat);
        os.writeByte(flags);
        written += 2;

        os.write(numberPositions);
        written += numberPositions.length;

        os.writeByte(trailingChar);
        written += 1;

        os.writeInt(hangingIndent);
        os.writeInt(tabStop);
        written += 8;

        // Lengths go out before extraFlags and the paragraph bytes before the character bytes,
        // matching the stream constructor.
        os.writeUnsignedShort((short) charPropsLength);
        os.writeUnsignedShort((short) paragraphPropsLength);
        os.writeShort(extraFlags);
        written += 4;

        // The arrays stay null when the property constructor found no paragraph or character
        // container; the matching lengths are then 0, so the counted size still agrees.
        if (paragraphProps != null)
        {
            os.write(paragraphProps);
        }

        if (charProps != null)
        {
            os.write(charProps);
        }

        written += paragraphPropsLength;
        written += charPropsLength;

        // The number text's byte count comes from writeString.
        written += os.writeString(numberText);
        return written;
    }

    public int getLevelType()
    {
        return levelTypeMask.LV(flags);
    }

    public boolean isNoRestart()
    {
        return noRestartFlag.isSet(flags);
    }

    public void setNoRestart(boolean noRestart)
    {
        flags = noRestartFlag.setByteBoolean(flags, noRestart);
    }

    public void setLevelType(int levelType)
    {
        flags = (byte) levelTypeMask.setValue(flags, levelType);
    }

    public boolean equals(Object obj)
    {
        if (obj != null)
        {
            ListLevel other = (ListLevel) obj;

            if ((charPropsLength == other.charPropsLength)
                    && (other.paragraphPropsLength == paragraphPropsLength)
                    && (other.tabStop == tabStop)
                    && (other.hangingIndent == hangingIndent)
                    && Arrays.equals(other.charProps, charProps)
                    && Arrays.equals(other.paragraphProps, paragraphProps)
                    && (other.flags == flags)
                    && (other.startAt == startAt)
                    && (other.trailingChar == trailingChar)
                    && (other.numberFormat == numberFormat)
                    && ((other.numberText.compareTo(numberText)) == 0)
                    && Arrays.equals(other.numberPositions, numberPositions)
                    && (other.extraFlags == extraFlags))
            {
                return true;
            }
        }

        return false;
    }

    public ListLevel(int lvl, ElementProperties props,
            SparseIntArray styleIndexes, Styles styles)
    {
        // Builds from level properties: a missing start value defaults to 1, a missing number
        // format to 0 and a missing trailing character to 0.
        IntProperty startAtProp = (IntProperty) props
                .getPropertyIfSet(900);

        if (startAtProp != null)
        {
            startAt = startAtProp.getValue();
        }
        else
        {
            startAt = 0x01;
        }
        IntProperty numbeFormatProp = (IntProperty) props
                .getPropertyIfSet(902);

        if (numbeFormatProp != null)
        {
            numberFormat = (byte) numbeFormatProp.getValue();
        }
        else
        {
            numberFormat = (byte) 0;
        }
        // Formats of 60 or more are stored as -1, which is 0xFF in the byte.
        if (numberFormat >= 60)
        {
            numberFormat = (byte) -1;
        }
        IntProperty lvlTypeProp = (IntProperty) props
                .getPropertyIfSet(908);

        // Only types 1 and 2 are stored; any other value leaves the type bits at 0.
        if (lvlTypeProp != null)
        {
            if (lvlTypeProp.getValue() == 1)
            {
                setLevelType(1);
            }
            else
            {
                if (lvlTypeProp.getValue() == 2)
                {
                    setLevelType(2);
                }
            }
        }
        BooleanProperty noRestart = (BooleanProperty) props
                .getPropertyIfSet(905);

        if (noRestart != null)
        {
            setNoRestart(noRestart.getValue());
        }
        IntProperty trailingCharProp = (IntProperty) props
                .getPropertyIfSet(906);

        if (trailingCharProp != null)
        {
            trailingChar = (byte) trailingCharProp.getValue();
        }
        else
        {
            trailingChar = (byte) 0;
        }
        // hangingIndent is fixed at 0x168 (360) and tabStop stays 0 whatever the properties hold.
        hangingIndent = 0x168;
        flags = (byte) legacyFlag.ao(flags, true);
        DocTableWriter tableWriter;

        ContainerProperty paragraphProp = (ContainerProperty) props
                .getPropertyIfSet(909);
        ElementProperties paragraphProps;

        if (paragraphProp != null)
        {
            paragraphProps = paragraphProp.getProperties();
            if (paragraphProps != null)
            {
                // Paragraph properties from container 909 are turned into bytes through
                // DocTableWriter.buildSimpleParagraph, and their length is recorded for write.
                tableWriter = new DocTableWriter(styleIndexes, styles, null,
                        null);
                this.paragraphProps = tableWriter
                        .buildSimpleParagraph(paragraphProps).toByteArray();
                paragraphPropsLength = this.paragraphProps.length;
            }
        }

        ContainerProperty charProp = (ContainerProperty) props
                .getPropertyIfSet(910);
        ElementProperties charProps;

        if (charProp != null)
        {
            charProps = charProp.getProperties();
            if (charProps != null)
            {
                // Character properties from container 910 are turned into bytes through
                // SpanSprmBuilder, with their length recorded the same way.
                SpanSprmBuilder builder = new SpanSprmBuilder(styleIndexes);
                
                this.charProps = builder.buildSprms(charProps, false).toByteArray();
                charPropsLength = this.charProps.length;
            }
        }

        // Filled by decodeText, or given 1 in its first slot for the default text.
        numberPositions = new byte[9];

        StringProperty text = (StringProperty) props
                .getPropertyIfSet(907);

        if (text != null)
        {
            numberText = decodeText(text.getValue(), numberPositions);
        }
        else
        {
            // The default text is the character whose code is lvl followed by a period, so level 0
            // gives placeholder 0 then '.', with position 1.
            numberText = ((char) lvl) + ".";
            numberPositions[0] = 1;
        }
    }

    /**
     * Expects both property byte arrays to be non-null, as the stream constructor always leaves
     * them; paragraph bytes are replayed through ParagraphPropertiesLoader and character bytes
     * through SpanPropertyReader, reusing one ByteArrayDataStream by resetting its buffer.
     */
    public LvlProperties toProperties(DocConverterContext context)
    {
        LvlProperties props = new LvlProperties();

        props.putProperty(902,
                IntProperty.create(numberFormat));
        props.putProperty(900, IntProperty.create(startAt));

        // Type values other than 1 and 2, including 3, are reported as 0.
        int type = getLevelType();
        
        if (type == 1)
        {
            props.putProperty(908, IntProperty.create(1));
        }
        else if (type == 2)
        {
            props.putProperty(908, IntProperty.create(2));
        }
        else
        {
            props.putProperty(908, IntProperty.create(0));
        }

        // 905 is added only when the no-restart bit is set; otherwise it is left out rather than
        // set to false.
        if (isNoRestart())
        {
            props.putProperty(905, BooleanProperty.TRUE);
        }

        props.putProperty(906, IntProperty
                .create(trailingChar));

        String text = encodeNumberText(numberText);
        props.putProperty(907, new StringProperty(text));

        ParagraphPropertiesLoader loader = new ParagraphPropertiesLoader(context);
        ElementProperties paragraphProps;
        ByteArrayDataStream ds = new ByteArrayDataStream();

        ds.setBuffer(this.paragraphProps, 0, this.paragraphProps.length);

        ParagraphState state = new ParagraphState();

        loader.applyPapxSprms(ds, null, state);
        paragraphProps = state.paragraphProps;

        ContainerProperty containerProp = new ContainerProperty(paragraphProps);

        props.putProperty(909, containerProp);

        SpanPropertyReader reader = new SpanPropertyReader(context);
        ElementProperties charProps;

        ds.setBuffer(this.charProps, 0, this.charProps.length);

        CharacterRun run = new CharacterRun();

        reader.parseSpanRecords(ds, run, null);
        charProps = run.spanProperties;
        props.putProperty(910,
                new ContainerProperty(charProps));
        
        return props;
    }

    /**
     * Inverse of decodeText: characters 0 to 8 become %1 to %9, a percent becomes %%, and anything
     * else is copied; placeholder 0, '.', placeholder 1 gives "%1.%2".
     */
    private String encodeNumberText(String t)
    {
        String text = new String();

        for (int i = 0; i < t.length(); i++)
        {
            int c =  t.charAt(i);

            if (c > 0x8 && c != '%')
            {
                text += (char)c;
            }
            else
            {
                if (c == '%')
                {
                    text += "%%";
                }
                else
                {
                    text += "%" + (char)(c + '1');
                }
            }
        }

        return text;
    }

    /**
     * Turns %1 to %9 into characters 0 to 8 and records for each level the text length just after
     * its placeholder, which is the placeholder's 1-based position; %% gives a single percent and
     * any other % pair is kept as written.
     */
    private String decodeText(String doc, byte[] levelNumberPositions)
    {
        String text = new String();

        for (int i = 0; i < doc.length(); i++)
        {
            char c = doc.charAt(i);

            if (c == '%')
            {
                i++;
                if (i < doc.length())
                {
                    c = doc.charAt(i);
                    
                    if (c == '%')
                    {
                        text += '%';
                    }
                    else
                    {
                        if ((c >= '1') && (c <= '9'))
                        {
                            text += (char)(c - '1');
                            // For "%1.%2" this stores 1 for level 0 and 3 for level 1.
                            levelNumberPositions[c - '1'] = (byte)text.length();
                        }
                        else
                        {
                            text += "%" + c;
                        }
                    }
                }
                else
                {
                    // A % at the very end has no pair and is kept as is.
                    text += c;
                }
            }
            else
            {
                text += c;
            }
        }

        /*
         * Shift the positions left past the leading empty entries.
         */
        for (int i = 0; i < levelNumberPositions.length; i++)
        {
            if (levelNumberPositions[i] == 0)
            {
                continue;
            }
            // Copies entries from the first non-zero one down to index 0, so "%2.%3" with
            // positions 0, 1, 3 ends as 1, 3, 0 and so on; an all-zero array is left unchanged.
            for (int j = i; j < levelNumberPositions.length; j++)
            {
                levelNumberPositions[(j - i)] = levelNumberPositions[j];
            }
            break;
        }

        return text;
    }

}
