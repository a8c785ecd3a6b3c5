/*
 * Reads and writes a font table: a 16-bit count and two spare bytes, then one length-prefixed
 * record per font. readFonts decodes each record's flag byte, weight, PANOSE bytes, font signature
 * and one or two names into a FontProperties and hands it to the context under the font's
 * position. writeFonts builds the same layout from the document model and fills defaults for
 * anything unset. The byte after the weight holds the character index of the alternative name, and
 * both directions depend on it.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import com.fenlerel.office.word.convert.doc.ConverterContext;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.FontProperties;
import com.fenlerel.office.word.documentModel.properties.FontSignatureProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PanoseProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.olewriter.OLEOutputStream2;

import org.apache.poi.util.BitField;
import org.apache.poi.util.BitFieldFactory;

import java.io.IOException;

public class FontTableIo
{
  /**
   * In the flag byte, bits 0-1 hold the pitch, bit 2 the value stored as italic, and bits 4-6 the
   * family.
   */
  static BitField pitchMask = BitFieldFactory.getInstance(3);
  static BitField italicMask = BitFieldFactory.getInstance(4);
  static BitField familyMask = BitFieldFactory.getInstance(112);

  public static void readFonts(PoiDocumentStream istr, ConverterContext context) throws EOFStreamException
  {
    short fontCount = istr.getShort();

    istr.seek(IOLEDataStream.SeekType.current, 2L);

    byte[] panose = new byte[10];
    char[] extraName = null;
    for (int i = 0; i < fontCount; i++) {
      short cbFFN = istr.readUnsignedByte();
      // newPos is where the next record begins, however much of this one gets parsed.
      long newPos = istr.position() + cbFFN;
      // The stream length is set to the record's end while it is parsed, and the finally block
      // restores it with resetLength.
      istr.setLength(newPos);
      try {
        byte prq = istr.readByte();
        // Skips the word that writeFonts fills with 400.
        istr.seek(IOLEDataStream.SeekType.current, 2L);
        short wWeight = istr.readUnsignedByte();
        // chs is used as the character index where the alternative name starts, or 0 when there is
        // none, which matches what writeFonts writes there.
        short chs = istr.readUnsignedByte();
        istr.read(panose);
        FontSignatureProperty.FontSignature fontSignature = new FontSignatureProperty.FontSignature();

        fontSignature._fsUsb[0] = istr.getInt();
        fontSignature._fsUsb[1] = istr.getInt();
        fontSignature._fsUsb[2] = istr.getInt();
        fontSignature._fsUsb[3] = istr.getInt();
        fontSignature._fsCsb[0] = istr.getInt();
        fontSignature._fsCsb[1] = istr.getInt();

        // the rest of the record holds the font name and the optional alternative name
        int extraLength = cbFFN - (panose.length + 5 + 24);
        // The 39 fixed bytes are 5 for the flags, spare word, weight and chs, 10 for PANOSE and 24
        // for the signature; the rest is UTF-16, and an odd trailing byte is skipped. For "Arial"
        // and "Helv" with terminators, cbFFN is 61, extraLength 22 and extraLen 11.
        int extraLen = extraLength >> 1;
        int extraLenRemMod2 = extraLength & 0x1;

        if (extraLen > 0) {
          extraName = new char[extraLen];
        }

        String altName = null;
        for (int j = 0; j < extraLen; j++) {
          extraName[j] = istr.getChar();
        }
        if (extraLenRemMod2 == 1) {
          istr.readByte();
        }

        if (extraLen > 0)
        {
          String name;
          if (chs > 0)
          {
            // When chs points past the data or the character before it is not a terminator, the
            // code falls back to scanning for the first zero.
            if ((chs > extraLen) || (extraName[(chs - 1)] != 0))
            {
              int zeroPos = 0;
              while ((zeroPos < extraLen) && (extraName[zeroPos] != 0)) {
                zeroPos++;
              }
              // With no terminator, every character belongs to the name and the alternative
              // becomes an empty string.
              if (zeroPos == extraLen) {
                name = new String(extraName, 0, extraLen);
                altName = new String();
              }
              else {
                name = new String(extraName, 0, zeroPos);
                int altLen = extraLen - zeroPos - 1;

                // A trailing terminator is left out of the alternative name; if nothing remains
                // between the two zeros, altName stays null.
                if (extraName[(extraLen - 1)] == 0)
                {
                  if (altLen - 1 > 0)
                    altName = new String(extraName, zeroPos + 1, altLen - 1);
                  else {
                    altName = null;
                  }
                }

                else if (altLen > 0) {
                  altName = new String(extraName, zeroPos + 1, altLen);
                }
                else {
                  altName = null;
                }
              }
            }
            else {
              // For "Arial\0Helv\0", chs is 6, so the name is the first 5 characters and the
              // alternative is the 4 characters from index 6, without the final terminator.
              name = new String(extraName, 0, chs - 1);
              if (extraLen - chs - 1 > 0)
                altName = new String(extraName, chs, extraLen - chs - 1);
              else {
                altName = "";
              }
            }
          }
          else
          {
            // With chs 0, the last character is taken as the terminator and there is no
            // alternative name.
            name = new String(extraName, 0, extraLen - 1);
            altName = null;
          }

          int nIndex = name.indexOf('\000');

          if (nIndex != -1) {
            name = name.substring(0, nIndex);
          }

          if (altName != null) {
            nIndex = altName.indexOf('\000');

            if (nIndex != -1) {
              altName = altName.substring(0, nIndex);
            }
          }

          FontProperties props = new FontProperties();

          props.putProperty(1700, new StringProperty(name));

          if (altName != null) {
            props.putProperty(1706, new StringProperty(altName));
          }

          props.putProperty(1701, BooleanProperty.valueOf(italicMask.isSet(prq)));

          props.putProperty(1702, IntProperty.create(familyMask.LV(prq)));

          props.putProperty(1703, IntProperty.create(wWeight));

          props.putProperty(1704, new PanoseProperty(panose));

          props.putProperty(1705, new FontSignatureProperty(fontSignature));

          props.putProperty(1707, IntProperty.create(pitchMask.LV(prq)));

          // The key is the font's position i, so records without names leave gaps and later fonts
          // keep their indices.
          context.applyElementProperties(props, i);
        }
      }
      catch (IOException ioe)
      {
        if (DebugFlags.DEBUG) {
          ioe.printStackTrace();
        }
      }
      finally {
        istr.resetLength();
        // Seeking to newPos keeps later records aligned whether this one was read fully, partly or
        // past its end.
        if (istr.position() != newPos)
          istr.seek(IOLEDataStream.SeekType.begin, newPos);
      }
    }
  }

  public static int writeFonts(OLEOutputStream2 ostr, DocumentModel documentModel) throws IOException
  {
    int fontCount = documentModel.getFontCount();

    // The header is the count plus a zero word, which makes the first 4 bytes of writeLen.
    ostr.writeShort((short)fontCount);
    ostr.writeShort((short)0);
    int writeLen = 4;

    for (int i = 0; i < fontCount; i++) {
      ElementProperties props = documentModel.getFontProperties(i);
      if (props == null) {
        // an empty slot keeps its place in the count: a record without a name
        ostr.writeLowByte((short)39);
        for (int j = 0; j < 39; j++)
          ostr.writeByte((byte)0);
        writeLen += 40;
        continue;
      }
      String fontName = ((StringProperty)props.getPropertyIfSet(1700)).getValue();

      StringProperty altNameProp = (StringProperty)props.getPropertyIfSet(1706);

      // The size is 39 fixed bytes plus each name as UTF-16 with a terminator; "Arial" alone gives
      // (5 + 1) * 2 + 39 = 51, and writeLen grows by 52 with its length byte.
      int cbFfn = (fontName.length() + 1) * 2 + 39;
      if (altNameProp != null) {
        cbFfn += (altNameProp.getValue().length() + 1) * 2;
      }

      // cbFfn has to fit in the single length byte; without an alternative name this limits the
      // name to 107 characters.
      assert (cbFfn < 256);

      // the length byte itself is not part of cbFfn
      writeLen += cbFfn + 1;
      ostr.writeLowByte((short)cbFfn);

      byte flags = 0;
      BooleanProperty italicProp = (BooleanProperty)props.getPropertyIfSet(1701);

      // When there is no italic property, the bit is set rather than cleared.
      if (italicProp != null)
      {
        flags = italicMask.setByteBoolean(flags, italicProp.getValue());
      }
      else {
        flags = italicMask.setByteBoolean(flags, true);
      }
      IntProperty pitchProp = (IntProperty)props.getPropertyIfSet(1707);

      if (pitchProp != null)
      {
        int pitch = pitchProp.getValue();

        // Pitch values outside 0 to 2 and family values outside 0 to 5 are ignored, which leaves
        // those bits zero.
        if ((pitch >= 0) && (pitch <= 2))
        {
          flags = (byte)pitchMask.setShortValue((short)flags, (short)pitch);
        }
      }

      IntProperty familyProp = (IntProperty)props.getPropertyIfSet(1702);

      if (familyProp != null)
      {
        int family = familyProp.getValue();

        if ((family >= 0) && (family <= 5))
        {
          flags = (byte)familyMask.setShortValue((short)flags, (short)family);
        }
      }

      ostr.writeByte(flags);

      // The constant 400 fills the word that readFonts skips; the next byte carries the weight,
      // which defaults to 1 when it is unset or outside 0 to 255.
      ostr.writeShort((short)400);
      IntProperty weightProp = (IntProperty)props.getPropertyIfSet(1703);

      int weight = 1;
      if (weightProp != null)
      {
        weight = weightProp.getValue();

        if ((weight < 0) || (weight > 255)) {
          weight = 1;
        }
      }
      ostr.writeByte((byte)weight);

      // The alternative name starts right after the main name and its terminator, so its character
      // index is fontName.length() + 1, for example 6 for "Arial".
      if (altNameProp == null)
      {
        ostr.writeLowByte((short)0);
      }
      else {
        ostr.writeLowByte((short)(fontName.length() + 1));
      }
      PanoseProperty panoseProp = (PanoseProperty)props.getPropertyIfSet(1704);

      // Missing PANOSE or signature data is written as zeros, so the fixed 39-byte head keeps its
      // layout.
      if (panoseProp != null) {
        ostr.write(panoseProp.getValue());
      }
      else {
        for (int j = 0; j < 10; j++)
        {
          ostr.writeByte((byte)0);
        }
      }
      FontSignatureProperty signatureProperty = (FontSignatureProperty)props.getPropertyIfSet(1705);

      if (signatureProperty != null) {
        FontSignatureProperty.FontSignature fontSignature = signatureProperty.getFontSignature();
        ostr.writeDword(fontSignature._fsUsb[0]);
        ostr.writeDword(fontSignature._fsUsb[1]);
        ostr.writeDword(fontSignature._fsUsb[2]);
        ostr.writeDword(fontSignature._fsUsb[3]);
        ostr.writeDword(fontSignature._fsCsb[0]);
        ostr.writeDword(fontSignature._fsCsb[1]);
      }
      else {
        for (int j = 0; j < 24; j++)
        {
          ostr.writeByte((byte)0);
        }
      }
      ostr.writeTerminatedString(fontName);

      if (altNameProp != null) {
        ostr.writeTerminatedString(altNameProp.getValue());
      }
    }

    return writeLen;
  }
}
