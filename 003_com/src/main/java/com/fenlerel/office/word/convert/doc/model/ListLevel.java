/*
 * Holds one list level and converts it in both directions. One constructor reads it field by field
 * from a PoiDocumentStream, the other builds it from document-model ElementProperties, write emits
 * the same fields to an OLEOutputStream2, and toLvlProperties turns the stored state into
 * LvlProperties. Both paths share the flags byte, whose bit fields hold the kind and the legal
 * flag, and the level text, which is kept with each placeholder as a single control character 0 to
 * 8. parseLevelText and encodeLevelText translate between that form and a percent-escaped form in
 * which %1 to %9 mark a level number. The paragraph and character property bytes are copied as
 * they are on writing and are decoded only in toLvlProperties.
 */
package com.fenlerel.office.word.convert.doc.model;

import android.util.SparseIntArray;

import com.fenlerel.office.word.convert.doc.ByteArrayDataStream;
import com.fenlerel.office.word.convert.doc.ConverterContext;
import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.olewriter.OLEOutputStream2;
import com.fenlerel.util.DynamicByteArray;

import org.apache.poi.util.BitField;
import org.apache.poi.util.BitFieldFactory;

import java.io.IOException;
import java.util.Arrays;

public final class ListLevel
{
    /**
     * Mask 3 is the two-bit kind field inside flags that getKind reads and setKind writes.
     */
    private static BitField levelKindBits = BitFieldFactory.getInstance(3);
    /**
     * Mask 4 is the single bit read by isLegal and written by setLegal.
     */
    private static BitField flagBits4 = BitFieldFactory.getInstance(4);
    /**
     * Mask 16 is a single bit that the model constructor always sets and no method here clears.
     */
    private static BitField flagBits16 = BitFieldFactory.getInstance(16);
    
    private int startAt;
    private byte numberFormat;
    private byte flags;
    
    /**
     *  Parameters affecting placeholders.
     */
    private byte[] placeholders;  
    
    private byte suffix;
    private int hangingIndent;
    private int trailingIndent;
    /**
     * Both lengths are read from the stream as unsigned bytes, so on that path each lies between 0
     * and 255.
     */
    private int characterPropsLength;
    private int paragraphPropsLength;
    private short extraFlags;
    
    /**
     * Stored with each placeholder already replaced by control character 0 to 8 instead of %1 to
     * %9.
     */
    private String levelText = null;
    
    private byte[] characterProps;
    private byte[] paragraphProps;
    
    /**
     * Emits the fields in the order the stream constructor reads them and returns the byte count:
     * 28 bytes of fixed fields, then the paragraph and the character property bytes, then whatever
     * writeCountedString reports for the level text.
     */
    public int write(final OLEOutputStream2 stream) throws IOException {
        int streamPos = 0;
        
        stream.writeDword(startAt);
        streamPos += 4;
        
        stream.writeByte(numberFormat);
        streamPos++;
        
        stream.writeByte(flags);
        streamPos++;
        
        // Both constructors make placeholders 9 bytes long, so this adds 9.
        stream.write(placeholders);
        streamPos += placeholders.length;
        
        stream.writeByte(suffix);
        streamPos++;
        
        stream.writeDword(hangingIndent);
        streamPos += 4;
        
        stream.writeDword(trailingIndent);
        streamPos += 4;
        
        stream.writeLowByte((short)characterPropsLength);
        streamPos += 1;
        
        stream.writeLowByte((short)paragraphPropsLength);
        streamPos += 1;
        
        stream.writeShort(extraFlags);
        streamPos += 2;
        
        // Null when the model constructor found no property 909; paragraphPropsLength then stays
        // 0, so the length already written agrees with the skipped body.
        if (paragraphProps != null)
        {
            stream.write(paragraphProps);
            streamPos += paragraphPropsLength;
        }
        
        if (characterProps != null)
        {
            stream.write(characterProps);
            streamPos += characterPropsLength;
        }
        
        streamPos += stream.writeCountedString(levelText);
        return streamPos;
    }
    
    /**
     * Reads one level starting at the stream's current position and leaves the stream just past
     * it, so ListTable can read levels back to back.
     */
    public ListLevel(PoiDocumentStream stream) throws EOFStreamException
    {
        startAt = stream.getInt();
        numberFormat = stream.readByte();
        flags = stream.readByte();
        placeholders = new byte[0x09];
        stream.read(placeholders);
        suffix = stream.readByte();
        hangingIndent = stream.getInt();
        trailingIndent = stream.getInt();
        characterPropsLength = stream.readUnsignedByte();
        paragraphPropsLength = stream.readUnsignedByte();
        
        extraFlags = stream.getShort();
        // Paragraph bytes come before character bytes in the stream, although the character length
        // was read first; write keeps the same order.
        paragraphProps = new byte[paragraphPropsLength];
        characterProps = new byte[characterPropsLength];
        stream.read(paragraphProps);
        stream.read(characterProps);
        
        // A count of zero or less yields an empty string rather than null, so equals and
        // encodeLevelText can always use levelText.
        short buff2 = stream.getShort();
        if (buff2 > 0)
        {
           char []buff3 = new char[buff2];
           stream.readChars(buff3);
           for (int i = 0; i < buff2; i++)
           {
               char c = buff3[i];
               // Codes in these ranges become spaces; codes 0 to 10 and 13 lie outside them, so
               // placeholder characters 0 to 8 are kept.
               if ( (c >= 0x0b && c <= 0x0c) || (c >= 0x0e && c <= 0x1f) || (c >= 0x7f && c <= 0x84) || 
                       (c >= 0x86 && c <= 0x9f) || (c >= 0xfdd0 && c <= 0xfddf) )
                   buff3[i] = ' ';
           }
           levelText = new String(buff3);
        } 
        else 
            levelText = "";
    }
        
    /**
     * Converts percent-escaped text into the stored form and records each placeholder's position
     * in placeHolders; a trailing lone '%' is kept, "%%" becomes '%', and '%' followed by anything
     * other than a digit 1 to 9 is kept with that character.
     */
    private String parseLevelText(String levelText, byte[] placeHolders)
    {
        String ret = new String();
        for (int i = 0; i < levelText.length(); i++)
        {
            char c = levelText.charAt(i);
            if (c == '%') // percent sign escape character
            {
                i++;
                if (i >= levelText.length())
                {
                    ret += c;
                    break;
                }
                c = levelText.charAt(i);
                if (c == '%')
                    ret += '%';
                else if (c >= '1' && c <= '9') 
                {
                    // The digit becomes control character 0 to 8, and its slot gets the text
                    // length after appending, which is the 1-based position of that character; for
                    // "%1.%2." slots 0 and 1 become 1 and 3.
                    ret += (char)(c - '1');
                    placeHolders[c - '1'] = (byte)ret.length();
                }
                else // other escape: keeps the percent sign and the character
                {
                    ret += "%" + c;
                }
            }
            else
            {
                ret += c;
            }
        }
        // begin from the first not null placeholder
        for (int i = 0; i < placeHolders.length; i++)
        {
            // Shifts the array left so the first nonzero slot lands at index 0; for "Step %2" slot
            // 1 holds 6 and moves to slot 0, and the last entries keep the values they had before
            // the shift.
            if (placeHolders[i] != 0)
            {
                for (int j = i; j < placeHolders.length; j++)
                {
                    placeHolders[j - i] = placeHolders[j]; 
                }
                break;
            }
        }
        
        return ret;
    }
    
    /**
     * Reverses parseLevelText: characters 0 to 8 become %1 to %9 and '%' is doubled, while every
     * other character, from code 9 upward, passes through unchanged.
     */
    private String encodeLevelText(String levelText)
    {
        String ret = new String();
        for (int i = 0; i < levelText.length(); i++)
        {
            char c = levelText.charAt(i);
            if (c > 0x08 && c != '%')
                ret += c;
            else
            {
                if (c == '%')
                    ret += "%%";
                else
                    ret += "%" + (char)(c+'1');
            }
        }
        return ret;
    }
    
    /**
     * Fills defaults where a property is absent: startAt 1, numberFormat 0 and suffix 0;
     * hangingIndent is always 360, and trailingIndent and extraFlags stay 0.
     */
    public ListLevel(int level, ElementProperties levelProps, SparseIntArray fontMap, Styles styles) {
        
        IntProperty startProp = (IntProperty)levelProps.getProperty(900);
        if (startProp != null)
            startAt = startProp.getValue();
        else
            startAt = 1;
        IntProperty numFmtProp = (IntProperty)levelProps.getProperty(902);
        if (numFmtProp != null)
            numberFormat = (byte)numFmtProp.getValue();
        else
            numberFormat = 0;
        
        IntProperty kindProp = (IntProperty)levelProps.getProperty(908);
        if (kindProp != null)
        {    
            // Only kind values 1 and 2 are stored; any other value leaves the kind bits as they
            // were.
            if (kindProp.getValue() == 1)
            {
                setKind(1);
            }
            else if (kindProp.getValue() == 2)
            {   
                setKind(2);
            }
        }
        
        BooleanProperty legalProp = (BooleanProperty)levelProps.getProperty(905);
        if (legalProp != null)
            setLegal(legalProp.getBooleanValue());
        
        IntProperty suffixProps = (IntProperty)levelProps.getProperty(906);
        if (suffixProps != null)
            suffix = (byte)suffixProps.getValue();
        else
            suffix = 0;
        
        hangingIndent = 360;
        
        flags = (byte)flagBits16.setBoolean(flags, true);
        
        ContainerProperty contPharProp = (ContainerProperty)levelProps.getProperty(909);
        if (contPharProp != null)
        {
            ElementProperties pharProps = contPharProp.getProperties();
            if (pharProps != null)
            {
                DocTableWriter sprmDecoder = new DocTableWriter(fontMap, styles, null, null);
                DynamicByteArray encoded = sprmDecoder.buildSimpleParagraph(pharProps);
                // Copying exactly getLength bytes keeps paragraphPropsLength equal to the number
                // of bytes write emits.
                paragraphProps = Arrays.copyOf(encoded.getData(), encoded.getLength());
                paragraphPropsLength = paragraphProps.length;
            }
        }
        
        ContainerProperty contChrProp = (ContainerProperty)levelProps.getProperty(910);
        if (contChrProp != null)
        {
            ElementProperties chrProps = contChrProp.getProperties();
            if (chrProps != null)
            {
                SpanSprmBuilder charsSprm = new SpanSprmBuilder(fontMap);
                DynamicByteArray encoded = charsSprm.buildSprms(chrProps, false);
                characterProps = Arrays.copyOf(encoded.getData(), encoded.getLength());
                characterPropsLength = characterProps.length;
            }
        }
        
        placeholders = new byte[9];
        StringProperty levelTextProperty = (StringProperty)levelProps.getProperty(907);
        if (levelTextProperty != null)
            levelText = parseLevelText(levelTextProperty.getValue(), placeholders);
        else
        {
            // Without property 907 the text is the level index as a control character followed by
            // a dot, with its placeholder at position 1; level 0 gives character 0 and '.', which
            // encodeLevelText renders as "%1.".
            levelText = (char)level + ".";
            placeholders[0] = (byte)1;
        }
    }
    
    /**
     * Re-escapes the level text and decodes both property byte arrays, so paragraphProps and
     * characterProps must be non-null, as the stream constructor ensures.
     */
    public LvlProperties toLvlProperties(ConverterContext context) throws EOFStreamException {
        LvlProperties ret = new LvlProperties();
        ret.setProperty(902, IntProperty.valueOf(numberFormat));
        ret.setProperty(900, IntProperty.valueOf(startAt));
        
        // Kinds other than 1 and 2 are reported as 0.
        int kind = getKind();
        if (kind == 1)
            ret.setProperty(908, IntProperty.valueOf(1));
        else if (kind == 2)
            ret.setProperty(908, IntProperty.valueOf(2));
        else
            ret.setProperty(908, IntProperty.valueOf(0));
            
        if (isLegal())
            ret.setProperty(905, BooleanProperty.TRUE);
            
        ret.setProperty(906, IntProperty.valueOf(suffix));
        String levelText_x = encodeLevelText(levelText);
        ret.setProperty(907, new StringProperty(levelText_x));
        
        ParagraphPropertiesLoader propLoader = new ParagraphPropertiesLoader(context);
        ByteArrayDataStream dataStream = new ByteArrayDataStream();
        dataStream.setBuffer(paragraphProps, 0, paragraphProps.length);
        ParagraphState tempModelNode = new ParagraphState();
        // The sprms are applied to a temporary ParagraphState, whose resulting paragraphProps
        // become property 909.
        propLoader.applyPapxSprms(dataStream, null, tempModelNode);
        
        ret.setProperty(909, new ContainerProperty(tempModelNode.paragraphProps));
        
        // the same data stream is reused for the character properties
        SpanPropertyReader charPropLoader = new SpanPropertyReader(context); 
        dataStream.setBuffer(characterProps, 0, characterProps.length);
        CharacterRun charProps = new CharacterRun();
        charPropLoader.parseSpanRecords(dataStream, charProps, null);
        ret.setProperty(910, new ContainerProperty(charProps.spanProperties));
        return ret;
    }
    
    public int getKind()
    {
        return levelKindBits.Gl(flags);
    }
    
    public boolean isLegal()
    {
        return flagBits4.isSet(flags);
    }

    public void setKind(int kind)
    {
        flags = (byte)levelKindBits.setValue(flags, kind);
    }

    
    public void setLegal(boolean legal)
    {
        flags = flagBits4.setByteBoolean(flags, legal);
    }
    
    @Override
    public boolean equals(Object o)
    {
        // Compares every field that write emits, arrays by content and levelText through
        // compareTo.
        boolean ret = false;
        if (o != null)
        {
            ListLevel level = (ListLevel)o;
            ret = (level.characterPropsLength == characterPropsLength &&
                    level.paragraphPropsLength == paragraphPropsLength &&
                    level.trailingIndent == trailingIndent &&
                    level.hangingIndent == hangingIndent &&
                    Arrays.equals(level.characterProps, characterProps) &&
                    Arrays.equals(level.paragraphProps, paragraphProps) &&
                    level.flags == flags &&
                    level.startAt == startAt &&
                    level.suffix == suffix &&
                    level.numberFormat == numberFormat &&
                    level.levelText.compareTo(levelText) == 0 &&
                    Arrays.equals(level.placeholders, placeholders) &&
                    level.extraFlags == extraFlags);
        }
        return ret;
    }
}
