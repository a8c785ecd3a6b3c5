/*
 * Reads a Word binary style sheet into the document's style list and keeps a map from Word's style
 * slot numbers to the ids the document assigns. readStyles must be called first. It reads the
 * header, then passes each non-empty record to readStyle, which parses the fixed descriptor, the
 * name and the property blocks, and adds the style to the document. A second pass needs every
 * style to exist already: it resolves base, link and next references through the slot-to-id map
 * and applies the flag bits. The getters answer from the maps filled by that call.
 */
package com.fenlerel.office.word.convert.doc.model;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.fenlerel.office.word.convert.doc.BadWordFormatException;
import com.fenlerel.office.word.convert.doc.BuiltInStyleNames;
import com.fenlerel.office.word.convert.doc.ConverterContext;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.convert.doc.TableFormatSelector;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.styles.NumberingStyle;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.TableStyle;

import org.apache.poi.util.BitField;
import org.apache.poi.util.BitFieldFactory;

import java.util.HashSet;

public class StyleSheet
{
  /**
   * The fixed part of one style record, kept per Word slot so the second pass in readStyles can
   * resolve references once all styles exist. BitField.getValue masks and then shifts down: on
   * 0x0121, baseStyleMask gives 0x12 and styleTypeMask gives 1.
   */
  public static class StyleDescriptor
  {
    public static BitField istdMask               = BitFieldFactory.getInstance(0x0fff);
    public static BitField bit12Mask              = BitFieldFactory.getInstance(0x1000);
    public static BitField bit13Mask              = BitFieldFactory.getInstance(0x2000);
    public static BitField bit14Mask              = BitFieldFactory.getInstance(0x4000);
    public static BitField bit15Mask              = BitFieldFactory.getInstance(0x8000);
    public static BitField styleTypeMask          = BitFieldFactory.getInstance(0x000f);
    public static BitField baseStyleMask          = BitFieldFactory.getInstance(0xfff0);
    public static BitField upxCountMask           = BitFieldFactory.getInstance(0x000f);
    public static BitField paragraphBaseMask      = BitFieldFactory.getInstance(0xfff0);
    public static BitField bit0Mask               = BitFieldFactory.getInstance(0x0001);
    public static BitField bit1Mask               = BitFieldFactory.getInstance(0x0002);
    public static BitField bit2Mask               = BitFieldFactory.getInstance(0x0004);
    public static BitField bit3Mask               = BitFieldFactory.getInstance(0x0008);
    public static BitField bit4Mask               = BitFieldFactory.getInstance(0x0010);
    public static BitField bit5Mask               = BitFieldFactory.getInstance(0x0020);
    public static BitField bit6Mask               = BitFieldFactory.getInstance(0x0040);
    public static BitField bit7Mask               = BitFieldFactory.getInstance(0x0080);
    public static BitField bit8Mask               = BitFieldFactory.getInstance(0x0100);
    public static BitField bit9Mask               = BitFieldFactory.getInstance(0x0200);
    public static BitField bit10Mask              = BitFieldFactory.getInstance(0x0400);
    public static BitField bit11Mask              = BitFieldFactory.getInstance(0x0800);
    public static BitField bit12FlagMask          = BitFieldFactory.getInstance(0x1000);
    public static BitField bits13to15Mask         = BitFieldFactory.getInstance(0xe000);
    public static BitField charStyleIndexMask     = BitFieldFactory.getInstance(0x0fff);
    public static BitField charBit12Mask          = BitFieldFactory.getInstance(0x1000);
    public static BitField charBits13to15Mask     = BitFieldFactory.getInstance(0xe000);
    public static BitField listIndexMask          = BitFieldFactory.getInstance(0xfff0);
    public static BitField bit3FlagMask           = BitFieldFactory.getInstance(0x0008);
    public static BitField lowThreeBitsMask       = BitFieldFactory.getInstance(0x7);

    public short istd;
    public short typeAndFlags; // StyleType:4, BaseStyleID:12
    public short upxInfo; // UPXCount:4, next style:12
    public short reserved;
    public short styleFlags;
    
    /**
     * charIstd, reservedInt and listInfo are read only when the header's descriptor size exceeds
     * 10; otherwise they stay 0.
     */
    public short charIstd;
    public int reservedInt;
    public short listInfo;
  }

  /**
   * Names already given out, so readStyle can make every name unique. nextNameSuffix is one
   * counter shared by all names, not one per name.
   */
  private HashSet<String> usedStyleNames = new HashSet<String>();
  private int nextNameSuffix = 1;

  protected Style defaultSpanStyle;
  protected Style defaultTableStyle;
  protected Style defaultNumberingStyle;
  // Map key: Word style index -> Our style index
  protected SparseIntArray styleIdMap = new SparseIntArray();
  // Map key: Word style index -> StyleDescriptor
  protected SparseArray<StyleDescriptor> styleDescriptors = new SparseArray<StyleDescriptor> ();
  // Map key: Our style index -> Style
  protected SparseArray<Style> stylesById = new SparseArray<Style> ();
  /**
   * Set in the second pass of readStyles; stays null when no paragraph style matches.
   */
  protected ParagraphStyle _defaultParagraphStyle;

  public StyleSheet()
  {

  }

  /**
   * Header fields filled by readStyles. styleBaseSize is the fixed descriptor size of every record
   * and decides how much readStyle reads before the name.
   */
  private int stshiSize;
  private int styleBaseSize;
  private int ftcAscii;
  private int ftcFarEast;
  private int ftcNonFarEast;
  private int[] stdFontIndexes;
  private int _flags;

  /**
   * Set on each readStyles call; the two readers parse the property blocks of the records.
   */
  ConverterContext document;
  ParagraphPropertiesLoader paragraphReader;
  SpanPropertyReader charPropertyReader;

  public void readStyles(PoiDocumentStream sheetStream, PoiDocumentStream dataStream, ConverterContext document) throws IOException
  {
    this.document = document;
    paragraphReader = new ParagraphPropertiesLoader(document);
    charPropertyReader = new SpanPropertyReader(document);

    // The header size counts the bytes after this field. The nine shorts read below take 18 of
    // them, and the seek skips the rest, so a longer header is passed over.
    stshiSize = sheetStream.getShort();

    short stdCount = sheetStream.getShort();

    styleBaseSize = sheetStream.getShort();
    _flags = sheetStream.getShort();
    ftcAscii = sheetStream.getShort();
    ftcFarEast = sheetStream.getShort();
    ftcNonFarEast = sheetStream.getShort();
    stdFontIndexes = new int[3];
    stdFontIndexes[0] = sheetStream.getShort();
    stdFontIndexes[1] = sheetStream.getShort();
    stdFontIndexes[2] = sheetStream.getShort();
    sheetStream.seek(IOLEDataStream.SeekType.current, stshiSize - 18);
    // styleId counts every slot, empty or not, so it equals the Word index that records use to
    // refer to one another.
    for (int styleId = 0; styleId < stdCount; styleId++)
    {
      // Size of the style record; empty slots have none.
      short stdBaseSize = sheetStream.getShort();
      if (stdBaseSize > 0)
      {
        // Seeking from the record start by its declared size keeps the stream aligned even when
        // readStyle reads fewer bytes, such as property blocks it does not parse.
        long beginPos = sheetStream.position();
        Style style = readStyle(sheetStream, dataStream, styleId, true);          
  
        // The document's id can differ from the slot number, because empty slots add nothing; both
        // maps are kept for that reason.
        int ourStyleId = this.document.getDocument().addStyle(style);
        stylesById.append(ourStyleId, style);
        styleIdMap.append(styleId, ourStyleId);
        sheetStream.seek(IOLEDataStream.SeekType.begin, beginPos + stdBaseSize);
      }
    }

    // Resolve the base, link and next style ids and apply the style flags.
    for (int record = 0; record < styleIdMap.size(); record++)
    {
      /**
       * SparseIntArray keeps its keys sorted, so styles are visited in slot order, and a later
       * match replaces an earlier default below.
       */
      int wordStyleId = styleIdMap.keyAt(record);          // the style id in word's stylesheet
      int styleNum = styleIdMap.valueAt(record);
      Style us = stylesById.get(styleNum);
      StyleDescriptor sd = styleDescriptors.get(wordStyleId);
      us.setUnhideWhenUsed(StyleDescriptor.bit11Mask.getValue(sd.styleFlags) == 1);

      // Base style
      int baseStyleId = mapStyleIndex(StyleDescriptor.baseStyleMask.getValue(sd.typeAndFlags));
      /**
       * A reference to a slot with no style, such as an empty one, maps to -1.
       */
      us.setBaseId(baseStyleId);

      // Link style
      if (us instanceof SpanStyle)
      {
        int linkStyleId = mapStyleIndex(StyleDescriptor.charStyleIndexMask.getValue(sd.charIstd));
        ((SpanStyle)us).setLinkStyleId(linkStyleId);
      }

      // Next style
      if (us instanceof ParagraphStyle)
      {
        int nextStyleId = mapStyleIndex(StyleDescriptor.paragraphBaseMask.getValue(sd.upxInfo));
        ((ParagraphStyle)us).setNextStyleId(nextStyleId);
      }
      // Set some boolean flags.

      int istd = StyleDescriptor.istdMask.getValue(sd.istd);

      /**
       * Only the slot value 0x0ffe marks a quick style.
       */
      us.setQuickStyle(((short)0x0ffe) == istd);

      /**
       * A style becomes a default through its slot value or through its built-in name together
       * with its type; the else chain assigns at most one default per style.
       */
      if ((istd == 0 || isNormalStyle(us)) && us instanceof ParagraphStyle)
        _defaultParagraphStyle = (ParagraphStyle) us;
      else if ((istd == 0x41 || isDefaultCharStyle(us)) && us instanceof SpanStyle)
        defaultSpanStyle = us;
      else if ((istd == 0x69 || isDefaultTableStyle(us)) && us instanceof TableStyle)
        defaultTableStyle = us;
      else if ((istd == 0x6b || isDefaultNumberingStyle(us)) && us instanceof NumberingStyle)
        defaultNumberingStyle = us;

      us.setHidden(StyleDescriptor.bit1Mask.getValue(sd.styleFlags) == 1);
      us.setLocked(StyleDescriptor.bit9Mask.getValue(sd.styleFlags) == 1);
      /**
       * Property 1207 follows bit 8, then bit 12 forces it true, so it ends true when either bit
       * is set.
       */
      us.setProperty(1207, BooleanProperty.valueOf(StyleDescriptor.bit8Mask.getValue(sd.styleFlags) == 1));
      // bit 12
      if (((StyleDescriptor.bit12FlagMask.getValue(sd.styleFlags)) == 1))
      {
        us.setProperty(1207, BooleanProperty.TRUE);
      }
      /**
       * Priority is the upper 12 bits of listInfo, which is 0 when the descriptor is the short
       * 10-byte form.
       */
      us.setPriority(StyleDescriptor.listIndexMask.getValue(sd.listInfo));
    }
  }

  /**
   * Compares the trimmed, lower-cased name with the built-in name for slot 0; the next three
   * checks do the same for slots 0x41, 0x69 and 0x6b with their own type values.
   */
  private boolean isNormalStyle(Style us)
  {
    boolean isNormal = (us.getType() == 0) && (0 == us.getName().trim().toLowerCase().compareTo(
        BuiltInStyleNames.names[0]));
    return isNormal;
  }
  
  private boolean isDefaultCharStyle(Style us)
  {
    return (us.getType() == 1) && (0 == us.getName().trim().toLowerCase().compareTo(BuiltInStyleNames.names[0x41]));
  }
  
  private boolean isDefaultTableStyle(Style us)
  {
    return (us.getType() == 2) && (0 == us.getName().trim().toLowerCase().compareTo(BuiltInStyleNames.names[0x69]));
  }
  
  private boolean isDefaultNumberingStyle(Style us)
  {
    return (us.getType() == 3) && (0 == us.getName().trim().toLowerCase().compareTo(BuiltInStyleNames.names[0x6b]));
  }
  
  /**
   * Maps a Word slot to a document id, or -1 when the slot held no style; getStyleId gives the
   * same result publicly.
   */
  private int mapStyleIndex(int wordIstd)
  {
    int sheetId = styleIdMap.get(wordIstd, -1);
    return sheetId;
  }

  /** The file's font for ASCII text where no style or run names one (rgftcStandardChpStsh). */
  public int getStandardAsciiFont()
  {
    // Valid only after readStyles has filled the header fields.
    return stdFontIndexes[0];
  }

  public int getStyleId(int wordIstd)
  {
    int ourStyleId = styleIdMap.get(wordIstd, -1);
    return ourStyleId;
  }

  public Style getStyle(int ourStyleId)
  {
    return stylesById.get(ourStyleId);
  }

  /**
   * Reads one record, starting at its descriptor, and returns the new style. The caller
   * repositions the stream afterwards.
   */
  private Style readStyle(PoiDocumentStream in, PoiDocumentStream data, int styleId, boolean isUnicode) throws IOException
  {
    long beginPos = in.position();

    // StyleDescriptor struct
    StyleDescriptor sd = new StyleDescriptor();
    // Registered before the fields are read, so the second pass in readStyles finds it by slot
    // number.
    styleDescriptors.append(styleId, sd);
    sd.istd = in.getShort();
    sd.typeAndFlags = in.getShort(); // StyleType:4, BaseStyleID:12
    sd.upxInfo = in.getShort(); // UPXCount:4, next style:12
    sd.reserved = in.getShort();
    sd.styleFlags = in.getShort();

    if (styleBaseSize > 10)
    {
      sd.charIstd = in.getShort(); // LinkedStyleID:12
      sd.reservedInt = in.getInt();
      sd.listInfo = in.getShort();
    }
    // Skips whatever the declared descriptor size holds beyond the fields read, so the name is
    // read from the right place.
    in.seek(IOLEDataStream.SeekType.begin, beginPos + styleBaseSize);

    // The name length counts characters. In the Unicode form each character takes two bytes, so a
    // length of 6 reads 12 bytes.
    short nameLen = isUnicode? in.getShort(): (short)in.readByte();
    String stdName = in.readStringSkipTerminator((isUnicode ? nameLen * 2 : nameLen), "UTF-16LE");

    // The low four bits of upxInfo give how many property blocks follow the name; each reader
    // stops after the blocks it handles.
    int upx = StyleDescriptor.upxCountMask.getValue(sd.upxInfo);
    int styleType = StyleDescriptor.styleTypeMask.getValue(sd.typeAndFlags);
    Style style;
    // Type codes 1 to 4 select paragraph, span, table and numbering styles; any other value ends
    // reading with BadWordFormatException.
    switch (styleType)
    {
      case 1:
      {
        ParagraphStyle ps = new ParagraphStyle();
        readParagraphProperties(in, data, ps, upx);
        style = ps;
        break;
      }
      case 2:
      {
        SpanStyle cs = new SpanStyle();        
        readSpanProperties(in, data, cs, upx);
        style = cs;
        break;
      }
      case 3:
      {
        TableStyle ts = new TableStyle();
        readTableProperties(in, data, ts, upx);
        style = ts;
        break;
      }
      case 4:
      {
        NumberingStyle ns = new NumberingStyle();
        readNumberingProperties(in, data, ns, upx);
        style = ns;
        break;
      }
      default:
      {
        throw (new BadWordFormatException());
      }
    }

    // Built-in styles take their standard name.
    int istd = StyleDescriptor.istdMask.getValue(sd.istd);
    // A slot value inside the built-in table replaces the stored name; a null or empty result
    // falls back to Unnamed.
    String name = stdName;
    if ((istd >= 0) && (istd < BuiltInStyleNames.names.length))
      name = BuiltInStyleNames.names[istd];
    if (name == null || name.length() == 0)
      name = "Unnamed";
    
    // Make sure no two styles have the same name.
    if (usedStyleNames.contains(name))
    {
      // On a clash, the shared counter is appended until the name is free. Two styles named Title
      // become Title and Title1, and a later clash on Heading then gives Heading2.
      String newName; 
      do
      {
        newName = name + Integer.toString(nextNameSuffix);
        nextNameSuffix++;
      } while (usedStyleNames.contains(newName));
      name = newName;
    }
    usedStyleNames.add(name);
    // The name must be set before the default checks below, because they compare it.
    style.setName(name);

    // We make this a default style if it's the standard working style.
    if ((istd == 0x0) || (istd == 0x41) || (istd == 0x69) || (istd == 0x6b)
        || isNormalStyle(style) || isDefaultCharStyle(style) || isDefaultTableStyle(style)
        || isDefaultNumberingStyle(style))
      style.setDefault(true);
    return style;
  }

  /**
   * Numbering styles use only the first block, read as paragraph properties. Any further blocks
   * are skipped by the caller's seek to the end of the record.
   */
  private void readNumberingProperties(PoiDocumentStream in, PoiDocumentStream data, NumberingStyle ns, int remnant) throws EOFStreamException
  {
    // keep up-to-date with readTableProperties code
    if (remnant > 0)
    {
      // Each block is a byte count followed by that many bytes. The stream length is limited to
      // the block while it is parsed and restored afterwards, and an odd count is followed by one
      // pad byte.
      short cb = in.getShort();
      in.setLength(in.position() + cb);
      ParagraphState dps = paragraphReader.loadParagraphSkippingIstd(in, data);
      in.resetLength();
      // Property blocks are padded to an even length.
      if ((cb & 1) == 1)
        in.seek(IOLEDataStream.SeekType.current, 1L);
      --remnant;
      ns.setParagraphProperties(dps.paragraphProps);
    }
  }

  /**
   * Table styles hold up to three blocks, in order: table properties, paragraph properties and
   * span properties. The whole-table format receives the paragraph and span properties only when
   * all three blocks are present.
   */
  private void readTableProperties(PoiDocumentStream in, PoiDocumentStream data, TableStyle ts, int remnant) throws EOFStreamException
  {
    if (remnant > 0)
    {
      short cb = in.getShort();
      in.setLength(in.position() + cb);
      TableFormatSelector dgs = new TableFormatSelector(ts);
      paragraphReader.applyTableSprmList(in, data, null, dgs);
      in.resetLength();
      if ((cb & 1) == 1)
        in.seek(IOLEDataStream.SeekType.current, 1L);
      --remnant;
      if (remnant > 0)
      {
        cb = in.getShort();
        in.setLength(in.position() + cb);
        ParagraphState dps = paragraphReader.loadParagraphSkippingIstd(in, data);
        in.resetLength();
        if ((cb & 1) == 1)
          in.seek(IOLEDataStream.SeekType.current, 1L);
        --remnant;
        if (remnant > 0)
        {
          cb = in.getShort();
          in.setLength(in.position() + cb);
          CharacterRun dds = charPropertyReader.parseSpanPropertiesDefault(in, null);
          in.resetLength();
          if ((cb & 1) == 1)
            in.seek(IOLEDataStream.SeekType.current, 1L);
          --remnant;

          // An existing whole-table format is reused; otherwise a new one is attached to the style
          // before it is filled.
          TableStyle.TableFormat formatSpec = ts.getWholeTableFormat();
          if (formatSpec == null)
          {
            formatSpec = new TableStyle.TableFormat();
            ts.setWholeTableFormat(formatSpec);
          }
          formatSpec.setSpanProps(dds.spanProperties);
          formatSpec.setParagraphProps(dps.paragraphProps);
        }
      }
    }
  }

  /**
   * Span styles use only the first block, as span properties.
   */
  private void readSpanProperties(PoiDocumentStream in, PoiDocumentStream data, SpanStyle cs, int remnant) throws EOFStreamException
  {
    if (remnant > 0)
    {
      // Read char props
      short cb = in.getShort();
      in.setLength(in.position() + cb);
      CharacterRun dds = charPropertyReader.parseSpanPropertiesDefault(in, null);
      in.resetLength();
      if ((cb & 1) == 1)
        in.seek(IOLEDataStream.SeekType.current, 1L);
      --remnant;

      cs.setSpanProperties(dds.spanProperties);
    }
  }

  /**
   * Paragraph styles read a paragraph block and then, when a second block is present, a span
   * block. With a block count of 1, only paragraph properties are set.
   */
  private void readParagraphProperties(PoiDocumentStream in, PoiDocumentStream data, ParagraphStyle ps, int remnant) throws EOFStreamException
  {
    if (remnant > 0)
    {
      // Read par props
      short cb = in.getShort();
      in.setLength(in.position() + cb);
      ParagraphState dps = paragraphReader.loadParagraphSkippingIstd(in, data);
      in.resetLength();
      if ((cb & 1) == 1)
        in.seek(IOLEDataStream.SeekType.current, 1L);
      --remnant;

      ps.setParagraphProperties(dps.paragraphProps);

      if (remnant > 0)
      {
        // Read char props
        cb = in.getShort();
        in.setLength(in.position() + cb);
        CharacterRun dds = charPropertyReader.parseSpanPropertiesDefault(in, null);
        in.resetLength();
        if ((cb & 1) == 1)
          in.seek(IOLEDataStream.SeekType.current, 1L);
        --remnant;

        ps.setSpanProperties(dds.spanProperties);
      }
    }
  }

  /**
   * Null until readStyles finds a paragraph style at slot 0 or one named as the normal built-in
   * style.
   */
  public ParagraphStyle getDefaultParagraphStyle()
  {
    return _defaultParagraphStyle;
  }



  
}
