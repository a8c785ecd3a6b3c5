/*
 * Reads and writes a font table: a 16-bit font count, two more bytes, then one variable-length
 * entry per font. readFontTable decodes each entry's packed flag byte, charset, alternate-name
 * index, 10-byte panose, 24-byte font signature and two-byte-char name text into a FontProperties
 * keyed 1700–1707. It hands that to the context under the font's index. writeFontTable walks the
 * model's fonts and emits the same layout from those keys, filling defaults for absent ones, and
 * returns the byte total. The three bit masks are shared by both directions so the flag byte
 * round-trips.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.ConverterContext;
import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.FontProperties;
import com.fenlerel.office.word.documentModel.properties.FontSignatureProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PanoseProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.olewriter.OLEOutputStream2;

import org.apache.poi.util.BitField;
import org.apache.poi.util.BitFieldFactory;

import java.io.IOException;

public class FontTableCodec
{
    /**
     * Masks over the packed flag byte: bits 0–1 pitch, bit 2 TrueType, bits 4–6 family. On write
     * the values are shifted into place, so family 3 becomes 0x30.
     */
    static BitField pitchMask = BitFieldFactory.getInstance( 0x03 );
    static BitField trueTypeMask = BitFieldFactory.getInstance( 0x04 );
    static BitField familyMask = BitFieldFactory.getInstance( 0x70 );
    
    public static void readFontTable(PoiDocumentStream dataStream, ConverterContext context) throws EOFStreamException
    {
        short _fontCount = dataStream.getShort();
        // Skips the two header bytes after the count; the writer emits zero there.
        dataStream.seek( IOLEDataStream.SeekType.current, 2 );
        
        // One panose buffer is refilled for every font in turn.
        byte _panose[] = new byte[10];
        for ( int i =0; i< _fontCount; i++)
        {
            // The entry length byte counts the bytes that follow it, not itself, matching the
            // writer's szWritten.
            short szFfn = dataStream.readUnsignedByte(); // cbFfnM1
            byte _prq = dataStream.readByte();
            // Skips two bytes; the writer puts the constant 400 here.
            dataStream.seek( IOLEDataStream.SeekType.current, 2 );
            short _chs = dataStream.readUnsignedByte(); // charSet
            // Char index where the alternate name starts inside the name text; 0 means no
            // alternate.
            short ixchSzAlt = dataStream.readUnsignedByte();
            
            dataStream.read( _panose );
            
            FontSignatureProperty.FontSignature _fs = new FontSignatureProperty.FontSignature();
            _fs._fsUsb[0] = dataStream.getInt();
            _fs._fsUsb[1] = dataStream.getInt();
            _fs._fsUsb[2] = dataStream.getInt();
            _fs._fsUsb[3] = dataStream.getInt();
            
            _fs._fsCsb[0] = dataStream.getInt();
            _fs._fsCsb[1] = dataStream.getInt();
            
            // The fixed part after the length byte is 39 bytes (flags 1, skipped 2, charset 1, alt
            // index 1, panose 10, signature 24), and the rest is two-byte chars. For example,
            // szFfn 62 leaves 23 bytes, giving 11 chars and one trailing byte to skip. A length
            // under 39 is clamped to no name text.
            int szFfn1 = szFfn - (_panose.length + 5 + 24);
            if ( szFfn1 < 0 )
                szFfn1 = 0;
            int strLen = szFfn1 >> 1;
            int odd = szFfn1 & 1;
            
            char _str[] = new char[strLen];
            for (int j = 0; j< strLen; j++)
                _str[j] = dataStream.getChar();
            // Consumes the odd leftover byte so the next entry starts at its length byte.
            if ( odd == 1)
                dataStream.readByte();
            
            String _name;
            String _nameAlt;
            
            if ( strLen > 0 )
            {
                if ( ixchSzAlt > 0 )
                {
                    // When the char just before the alternate index is a NUL, the text is split
                    // there. For 'Arial\0Helv\0' (11 chars) with index 6, the name is 'Arial' and
                    // the alternate is the 4 chars 'Helv', leaving out the final NUL.
                    if ( ixchSzAlt <= strLen && _str[ixchSzAlt-1] == 0x0 )
                    {
                        _name = new String( _str, 0, ixchSzAlt -1);
                        if ( strLen -ixchSzAlt-1> 0)
                            _nameAlt = new String( _str, (int)ixchSzAlt, strLen -ixchSzAlt-1);
                        else 
                            _nameAlt = "";
                    }
                    else 
                    {
                        // If the index cannot be used, the first NUL is searched for instead; with
                        // no NUL, the whole text is the name and the alternate is empty.
                        int k = 0;
                        for (; k < strLen; k++)
                        {
                            if (_str[k] == 0x0)
                                break;
                        }
                        
                        if ( k == strLen )
                        {
                            _name = new String( _str, 0, strLen );
                            _nameAlt = new String();
                        }
                        else
                        {
                            _name = new String(_str, 0, k);
                            
                            // Chars left after the first NUL. A final NUL is excluded from the
                            // alternate, and an empty remainder gives a null alternate, so key
                            // 1706 is not set.
                            int remain = strLen - k - 1;
                            
                            if ( _str[strLen-1] == 0x0 )
                            {
                                if ( remain - 1 > 0 )
                                    _nameAlt = new String(_str, ++k, remain -1);
                                else
                                    _nameAlt = null;
                            }
                            else
                            {
                                if ( remain > 0 )
                                    _nameAlt = new String(_str, ++k, remain);
                                else
                                    _nameAlt = null;
                            }
                        }
                    }
                }
                else
                {
                    // With no alternate, the last char is dropped as the terminator.
                    _name = new String(_str, 0, strLen-1);
                    _nameAlt = null;
                }
                
                // Cuts each name at its first NUL, so no NUL reaches the property values.
                int k = _name.indexOf( 0 );
                if (k != -1)
                    _name = _name.substring(0, k);
                
                if ( _nameAlt != null )
                {
                    k = _nameAlt.indexOf(0);
                    if ( k != -1 )
                        _nameAlt = _nameAlt.substring( 0, k );
                }
                
                // Only entries with name chars are applied. An entry whose length leaves no chars,
                // such as the writer's 39-byte stub, sets nothing for its index.
                FontProperties fontProperties = new FontProperties();
                
                fontProperties.put(1700, new StringProperty(_name));
                if ( _nameAlt != null )
                    fontProperties.put(1706, new StringProperty(_nameAlt));
                
                // Keys 1701 (TrueType), 1702 (family) and 1707 (pitch) all come from the one flag
                // byte.
                fontProperties.put(1701, BooleanProperty.fromBoolean(trueTypeMask.isSet(_prq)));
                fontProperties.put(1702, IntProperty.fromInt(familyMask.Gl(_prq)));
                fontProperties.put(1703, IntProperty.fromInt(_chs));
                fontProperties.put(1704, new PanoseProperty(_panose) );
                
                fontProperties.put(1705, new FontSignatureProperty( _fs ) );
                fontProperties.put(1707, IntProperty.fromInt(pitchMask.Gl(_prq)));
                
                context.applyElementProperties(fontProperties, i);
            }
        }
    }
    
    /**
     * Emits an entry for every model font in index order and returns the bytes written, including
     * the 4-byte header. Any font that has properties must have key 1700 set, since its name is
     * read unconditionally.
     */
    public static int writeFontTable( OLEOutputStream2 os, DocumentModel docModel ) throws IOException
    {
        int _fontCount = docModel.getFontCount();
        os.writeShort((short)_fontCount);
        os.writeShort((short) 0);
        
        // Running total: the header, plus each font's length byte and the bytes that byte counts.
        int dwWritten = 2 + 2; 
        
        for ( int i =0; i< _fontCount; i++ )
        {
            ElementProperties elementProperties = docModel.getElementProperties( i );
            if ( elementProperties == null)
            {
                // A font with no properties gets a 39-byte all-zero entry, the fixed part with no
                // name; the reader applies nothing for it because it has no name chars.
                int stubSize = 6 * 4 + 1 + 1 + 1 + 1 + 10 + 1;
                os.writeLowByte((short)stubSize);
                for (int k = 0; k < stubSize; k++)
                    os.writeByte((byte)0);
                dwWritten += stubSize + 1;
                continue;
            }
            
            StringProperty nameProperty = (StringProperty) elementProperties.get(1700);
            StringProperty nameAuxProperty = (StringProperty) elementProperties.get(1706);
            
            // The size is the fixed 39 bytes plus each name as two-byte chars with a terminator.
            // 'Arial' alone gives 39 + 12 = 51, and the total grows by 52 once the length byte is
            // counted.
            int szWritten = 6 * 4 + 1 + 1 + 1 + 1 + 10 + 1;
            int len = nameProperty.getValue().length();
            szWritten += (len+1) * 2;
            if ( nameAuxProperty != null)
            {
                len = nameAuxProperty.getValue().length();
                szWritten += (len+1) * 2;
            }
            
            // The length goes out as a single byte, so an entry must stay below 256.
            assert( szWritten < 256);
            
            dwWritten += szWritten + 1;
            
            os.writeLowByte((short)szWritten);
            BooleanProperty trueTypeProperty = (BooleanProperty)elementProperties.get(1701);
            // TrueType defaults to set when key 1701 is absent. Pitch outside 0–2 or family
            // outside 0–5 leaves those bits zero.
            byte _prq = 0;
            if ( trueTypeProperty != null)
                _prq = trueTypeMask.setByteBoolean(_prq, trueTypeProperty.getValue());
            else
                _prq = trueTypeMask.setByteBoolean(_prq, true);
            
            IntProperty pitchProperty = (IntProperty)elementProperties.get(1707);
            if ( pitchProperty != null )
            {
                int pitch = pitchProperty.getValue();
                if ( pitch >= 0 && pitch <= 2 )
                    _prq = (byte)pitchMask.setShortValue((short)_prq, (short)pitch);
            }
            
            IntProperty familyProperty = (IntProperty)elementProperties.get(1702);
            if ( familyProperty != null )
            {
                int family = familyProperty.getValue();
                if ( family >= 0 && family <= 5 )
                    _prq = (byte)familyMask.setShortValue((short)_prq, (short)family);
            }
            os.writeByte(_prq);
        
            // Fills the two bytes the reader skips.
            os.writeShort( (short)400 );
            
            IntProperty charSetProperty = (IntProperty)elementProperties.get(1703);
            // Charset defaults to 1 when it is absent or outside the byte range 0–255.
            int chs = 1;
            if ( charSetProperty != null)
            {
                chs = charSetProperty.getValue();
                if (chs < 0 || chs > 255)
                    chs = 1;
            }
            os.writeByte((byte)chs);
            
            // The alternate-name index is the name length plus its terminator, for example 6 for
            // 'Arial', which is where the reader splits the text.
            if ( nameAuxProperty == null )
                os.writeLowByte((short)0);
            else
                os.writeLowByte( (short)(nameProperty.getValue().length() + 1));
            
            // Panose and signature fall back to 10 and 24 zero bytes, so the fixed part stays 39
            // bytes.
            PanoseProperty panoseProperty = (PanoseProperty) elementProperties.get(1704);
            if ( panoseProperty != null)
                os.write(panoseProperty.getValue());
            else
            {
                for (int k = 0; k < 10; k++)
                    os.writeByte((byte)0);
            }
            
            FontSignatureProperty fsProperty = (FontSignatureProperty) elementProperties.get(1705);
            if ( fsProperty != null)
            {
                FontSignatureProperty.FontSignature fs = fsProperty.getFontSignature();
                os.writeDword(fs._fsUsb[0]);
                os.writeDword(fs._fsUsb[1]);
                os.writeDword(fs._fsUsb[2]);
                os.writeDword(fs._fsUsb[3]);
                
                os.writeDword(fs._fsCsb[0]);
                os.writeDword(fs._fsCsb[1]);
            }
            else
            {
                for ( int k = 0; k < 24; k++)
                    os.writeByte((byte)0);
            }
        
            // The name is written last and the alternate after it, in the order the reader splits
            // them.
            os.writeTerminatedString( nameProperty.getValue() );
            if ( nameAuxProperty != null )
                os.writeTerminatedString( nameAuxProperty.getValue());
        }
        
        return dwWritten;
    }
}
