/*
 * Reads and writes a binary record with sid 2174 that describes a filter on a cell range. The
 * record has a 12-byte range header and 48 bytes of fixed fields. Filter type 1 or 2 adds a
 * formatting block (DxfInfo), type 3 adds an 8-byte icon block, and type 0 adds criteria and date
 * groupings, each in its own following record with sid 2175. The stream constructor parses the
 * main body and then consumes those following records. Callers size the buffer with
 * getRecordSize() before calling a(), which writes the main record and then the sub-records. Each
 * nested class reads, sizes and writes one piece, and its getSize must agree with its write.
 */
package org.apache.poi.hssf.record;

import java.util.ArrayList;

import org.apache.poi.hssf.comment.q;
import org.apache.poi.util.LittleEndian;

public class AutoFilter12Record extends Record
  implements Cloneable
{
  /**
   * The record id used by getSid, by the header written in a() and by RefHeader's default
   * recordSid.
   */
  public static final short sid = 2174;
  /**
   * A 12-byte range whose first column is the base that _startCol is added to in getFilterCol.
   */
  private RefHeader _refHeader;
  private short _startCol;
  private boolean _hideArrow;
  /**
   * Selects the block after the fixed fields: 1 or 2 means _rgbDXF, 3 means _rgbIcon, and 0 means
   * criteria and date sub-records; any other value adds nothing.
   */
  private int _filterType;
  private int _customFilter;
  /**
   * Holds the counts read from the stream; a() replaces both with the list sizes before writing.
   */
  private int _criteriaItemsNum;
  private int _dateGroupItemsNum;
  private short _flags;
  private int _unused;
  /**
   * A value of -1 makes isShowAll return true, and both constructors start with it.
   */
  private int _idList;
  private byte[] _guidSview;
  private DxfInfo _rgbDXF;
  private IconInfo _rgbIcon;
  /**
   * _rgCriteria and _rgCriteriaHeaders are parallel: entry j of one pairs with entry j of the
   * other. a() and getRecordSize read both with the same index, so the header list must be at
   * least as long as the criteria list.
   */
  private ArrayList<CriteriaItem> _rgCriteria;
  private ArrayList<Criteria.CriteriaHeader> _rgCriteriaHeaders;
  /**
   * A second parallel pair of lists, for date groupings, kept under the same rule as the criteria
   * lists.
   */
  private ArrayList<DateGrouping> _rgDateGroupings;
  private ArrayList<Criteria.CriteriaHeader> _rgDateGroupingsHeaders;

  /**
   * bzu, bzv and clone all delegate to copy(), so each returns a separate deep copy.
   */
  @Override
public Record bzu()
  {
    return copy();
  }

  @Override
public RecordBase bzv()
  {
    return copy();
  }

  @Override
public Object clone() {
    return copy();
  }

  /**
   * The default record has an empty range, filter type 0, no blocks and empty lists, and _idList
   * is -1, so isShowAll is true.
   */
  public AutoFilter12Record()
  {
    this._refHeader = new RefHeader();
    this._startCol = 0;
    this._hideArrow = false;
    this._filterType = 0;
    this._customFilter = 0;
    this._criteriaItemsNum = 0;
    this._dateGroupItemsNum = 0;
    this._flags = 0;
    this._unused = 0;
    this._idList = -1;
    this._guidSview = new byte[16];
    this._rgbDXF = null;
    this._rgbIcon = null;
    this._rgCriteria = new ArrayList();
    this._rgCriteriaHeaders = new ArrayList();
    this._rgDateGroupings = new ArrayList();
    this._rgDateGroupingsHeaders = new ArrayList();
  }

  /**
   * The defaults are set before parsing, so a read that fails partway still leaves every field
   * with a defined value.
   */
  public AutoFilter12Record(RecordInputStream in) {
    this._refHeader = new RefHeader();
    this._startCol = 0;
    this._hideArrow = false;
    this._filterType = 0;
    this._customFilter = 0;
    this._criteriaItemsNum = 0;
    this._dateGroupItemsNum = 0;
    this._flags = 0;
    this._unused = 0;
    this._idList = -1;
    this._guidSview = new byte[16];
    this._rgbDXF = null;
    this._rgbIcon = null;
    this._rgCriteria = new ArrayList();
    this._rgCriteriaHeaders = new ArrayList();
    this._rgDateGroupings = new ArrayList();
    this._rgDateGroupingsHeaders = new ArrayList();
    try
    {
      // RefHeader.read returns 12, and offset then sums the bytes consumed by the main body.
      int offset = this._refHeader.read(in);
      this._startCol = in.readShort();
      // Any non-zero int counts as hidden, but a() writes it back as exactly 1 or 0.
      if (in.readInt() != 0) {
        this._hideArrow = true;
      }
      else {
        this._hideArrow = false;
      }
      this._filterType = in.readInt();
      this._customFilter = in.readInt();
      this._criteriaItemsNum = in.readInt();

      this._dateGroupItemsNum = in.readInt();

      this._flags = in.readShort();
      this._unused = in.readInt();
      this._idList = in.readInt();
      in.readFully(this._guidSview, 0, 16);
      // The fixed fields after the range total 48 bytes: 2 + 4*5 + 2 + 4 + 4 + 16.
      offset += 48;
      int end;
      switch (this._filterType)
      {
      case 1:
      case 2:
        this._rgbDXF = new DxfInfo();
        end = offset + this._rgbDXF.read(in);
        break;
      case 3:
        this._rgbIcon = new IconInfo();
        end = offset + this._rgbIcon.read(in);
        break;
      default:
        break;
      }
      // The bytes left in this record after the known fields are discarded, so that nextRecord
      // below starts on a record boundary.
      if (in.available() > 0) {
        in.skip(in.available());
      }
      // criteria and date groupings follow as separate sub-records (sid 2175)
      if ((this._filterType == 0) && (this._criteriaItemsNum > 0))
        for (int i = 0; (i < this._criteriaItemsNum) && (in.hasNextRecord()) && (in
          .getNextSid() == 2175); i++)
        {
          // Each iteration consumes one sid 2175 record. The loop stops early when records run out
          // or the next sid differs, so the list may hold fewer entries than _criteriaItemsNum.
          CriteriaItem item = new CriteriaItem();
          Criteria.CriteriaHeader header = new Criteria.CriteriaHeader();
          // nextRecord must come first so that reads come from the continuation record; the
          // 12-byte header comes before the item in it.
          in.nextRecord();
          header.read(in);
          item.read(in);
          if (in.available() > 0) {
            in.skip(in.available());
          }
          this._rgCriteria.add(item);
          this._rgCriteriaHeaders.add(header);
        }
      // Date groupings are read only after the criteria loop ends, so in the stream they must
      // follow all of the criteria records.
      if ((this._filterType == 0) && (this._dateGroupItemsNum > 0))
        for (int i = 0; (i < this._dateGroupItemsNum) && (in.hasNextRecord()) && (in
          .getNextSid() == 2175); i++)
        {
          DateGrouping grouping = new DateGrouping();
          Criteria.CriteriaHeader header = new Criteria.CriteriaHeader();
          in.nextRecord();
          header.read(in);
          grouping.read(in);
          if (in.available() > 0) {
            in.skip(in.available());
          }
          this._rgDateGroupings.add(grouping);
          this._rgDateGroupingsHeaders.add(header);
        } 
    }
    catch (Throwable ex)
    {
    }
  }

  @Override
public short getSid()
  {
    return 2174;
  }

  @Override
public String toString()
  {
    // Prints only the name and the hex sid, e.g. "[AutoFilter12Record] (0x87E)", and no field
    // values.
    StringBuffer buffer = new StringBuffer();
    buffer.append("[").append("AutoFilter12Record").append("] (0x");
    buffer.append(
      Integer.toHexString(2174).toUpperCase() + ")\n");

    buffer.append("[/").append("AutoFilter12Record").append("]\n");
    return buffer.toString();
  }

  /**
   * Serializes into data starting at offset. The buffer must have getRecordSize() bytes free from
   * offset. The return value is the total number of bytes written, including the sid 2175
   * sub-records.
   */
  @Override
public int a(int offset, byte[] data, q ctx) {
    LittleEndian.putShort(data, 0 + offset, (short)2174);

    // The length field covers only the main body: getDataSize() minus the 4-byte header, e.g. 60
    // for type 0. Each sub-record carries its own length.
    LittleEndian.putShort(data, offset + 2, 
      (short)(getDataSize() - 4));

    // The counts are recomputed here, which overrides any setCriteriaCount value. Filter types
    // other than 0 write both counts as 0.
    this._criteriaItemsNum = 0;
    this._dateGroupItemsNum = 0;
    if (this._filterType == 0) {
      if (this._rgCriteria != null)
        this._criteriaItemsNum = this._rgCriteria.size();
      if (this._rgDateGroupings != null) {
        this._dateGroupItemsNum = this._rgDateGroupings.size();
      }
    }
    // RefHeader.write returns 12, so refEnd is 16: the 4-byte record header plus the range.
    int refEnd = this._refHeader.write(offset + 4, data) + 4;

    // Each *End variable holds the offset used by the next put, whatever its name. For example,
    // customEnd = 22 receives _filterType and criteriaCountEnd = 26 receives _customFilter.
    LittleEndian.putShort(data, refEnd + offset, this._startCol);

    int startColEnd = refEnd + 2;
    if (this._hideArrow)
      LittleEndian.putInt(data, startColEnd + offset, (int)1);
    else {
      LittleEndian.putInt(data, startColEnd + offset, (int)0);
    }
    int customEnd = startColEnd + 4;

    LittleEndian.putInt(data, customEnd + offset, this._filterType);

    int criteriaCountEnd = customEnd + 4;
    LittleEndian.putInt(data, criteriaCountEnd + offset, 
      this._customFilter);
    int dateCountEnd = criteriaCountEnd + 4;
    LittleEndian.putInt(data, dateCountEnd + offset, 
      this._criteriaItemsNum);

    int flagsEnd = dateCountEnd + 4;
    LittleEndian.putInt(data, flagsEnd + offset, 
      this._dateGroupItemsNum);

    int unusedEnd = flagsEnd + 4;

    LittleEndian.putShort(data, unusedEnd + offset, this._flags);

    int idListEnd = unusedEnd + 2;
    // The 4-byte slot that the stream constructor reads into _unused is written as zero here.
    LittleEndian.putInt(data, idListEnd + offset, (int)0);

    // guidEnd is 44 and receives _idList; the 16-byte guid then fills 48..63, leaving pos at 64,
    // which equals getDataSize() for type 0.
    int guidEnd = idListEnd + 4;
    int pos = guidEnd + 4;
    LittleEndian.putInt(data, guidEnd + offset, this._idList);
    for (int k = 0; k < 16; k++) {
      data[(offset + pos + k)] = this._guidSview[k];
    }
    pos += 16;
    // Types 1 and 2 need _rgbDXF and type 3 needs _rgbIcon to be non-null here; setFilterType
    // creates whichever is missing.
    switch (this._filterType)
    {
    case 1:
    case 2:
      pos += this._rgbDXF.write(offset + pos, data);
      break;
    case 3:
      pos += this._rgbIcon.write(offset + pos, data);
      break;
    }

    // Each criterion becomes its own record: sid 2175, a 2-byte length, then the 12-byte header
    // and the item. A 10-byte item gives a length of 22 and 26 bytes in total.
    if (this._filterType == 0) {
      if (this._criteriaItemsNum > 0) {
        for (int j = 0; j < this._criteriaItemsNum; j++) {
          CriteriaItem item = (CriteriaItem)this._rgCriteria.get(j);
          Criteria.CriteriaHeader header = (Criteria.CriteriaHeader)this._rgCriteriaHeaders.get(j);
          // A null item or header is skipped without writing anything, and getRecordSize skips the
          // same entries.
          if ((item == null) || (header == null))
            continue;
          int size = header.getSize() + item.getSize();

          LittleEndian.putShort(data, pos + offset, (short)2175);
          pos += 2;
          LittleEndian.putShort(data, pos + offset, (short)size);
          pos += 2;
          pos += header.write(pos + offset, data);

          pos += item.write(pos + offset, data);
        }
      }

      // Date groupings follow the criteria in the same layout, with a length of 12 + 24 = 36, so
      // each takes 40 bytes.
      if (this._dateGroupItemsNum > 0) {
        for (int j = 0; j < this._dateGroupItemsNum; j++) {
          DateGrouping grouping = (DateGrouping)this._rgDateGroupings.get(j);
          Criteria.CriteriaHeader header = (Criteria.CriteriaHeader)this._rgDateGroupingsHeaders.get(j);
          if ((grouping == null) || (header == null))
            continue;
          int size = header.getSize() + grouping.getSize();

          LittleEndian.putShort(data, pos + offset, (short)2175);
          pos += 2;
          LittleEndian.putShort(data, pos + offset, (short)size);
          pos += 2;
          pos += header.write(pos + offset, data);

          pos += grouping.write(pos + offset, data);
        }
      }
    }
    // pos is relative to offset; for type 0 with one plain criterion it is 64 + 26 = 90, which
    // matches getRecordSize().
    return pos;
  }

  @Override
public int getRecordSize() {
    // Loop bounds are the list sizes, matching the counts that write() stores. Example: one
    // criteria item without a string adds 4 + 12 + 10 = 26 bytes.
    int total = getDataSize();
    // Only filter type 0 carries sub-records, so every other type returns getDataSize() unchanged.
    if (this._filterType == 0) {
      if (this._rgCriteria.size() > 0) {
        for (int j = 0; j < this._rgCriteria.size(); j++) {
          CriteriaItem item = (CriteriaItem)this._rgCriteria.get(j);
          Criteria.CriteriaHeader header = (Criteria.CriteriaHeader)this._rgCriteriaHeaders.get(j);
          if ((item == null) || (header == null))
            continue;
          total += 4;
          total += header.getSize();

          total += item.getSize();
        }
      }

      if (this._rgDateGroupings.size() > 0) {
        for (int j = 0; j < this._rgDateGroupings.size(); j++) {
          DateGrouping grouping = (DateGrouping)this._rgDateGroupings.get(j);
          Criteria.CriteriaHeader header = (Criteria.CriteriaHeader)this._rgDateGroupingsHeaders.get(j);
          if ((grouping == null) || (header == null))
            continue;
          total += 4;
          total += header.getSize();

          total += grouping.getSize();
        }
      }
    }
    return total;
  }

  /**
   * Size of the main record including its 4-byte header but without the sid 2175 sub-records; a()
   * derives its length field from this.
   */
  public int getDataSize() {
    // 4-byte record header plus 48 bytes of fixed fields
    int size = 52 + this._refHeader.getSize();
    // For types 1 and 2 _rgbDXF must be set, and for type 3 _rgbIcon. setFilterType creates the
    // missing one. Type 3 gives 64 + 8 = 72.
    switch (this._filterType)
    {
    case 1:
    case 2:
      size += this._rgbDXF.getSize();
      break;
    case 3:
      size += this._rgbIcon.getSize();
    }

    return size;
  }

  /**
   * Returns an independent copy, so clone(), bzu() and bzv() share no state with the original.
   */
  public AutoFilter12Record copy() {
    // Starts from the no-arg constructor, then copies scalars, clones arrays and rebuilds nested
    // objects field by field. Null list entries are kept as nulls, so the parallel lists stay
    // aligned by index.
    AutoFilter12Record rec = new AutoFilter12Record();
    rec._refHeader.recordSid = this._refHeader.recordSid;
    rec._refHeader._flags = this._refHeader._flags;
    rec._refHeader.setRange(this._refHeader.rowFirst, this._refHeader.rowLast,
      this._refHeader._colFirst, this._refHeader._colLast);
    rec._startCol = this._startCol;
    rec._hideArrow = this._hideArrow;
    rec._filterType = this._filterType;
    rec._customFilter = this._customFilter;
    rec._criteriaItemsNum = this._criteriaItemsNum;
    rec._dateGroupItemsNum = this._dateGroupItemsNum;
    rec._flags = this._flags;
    rec._unused = this._unused;
    rec._idList = this._idList;
    rec._guidSview = copyBytes(this._guidSview);
    rec._rgbDXF = copyDxf(this._rgbDXF);
    if (this._rgbIcon != null) {
      rec._rgbIcon = new IconInfo();
      rec._rgbIcon.iconSet = this._rgbIcon.iconSet;
      rec._rgbIcon.iconIndex = this._rgbIcon.iconIndex;
    }
    for (CriteriaItem item : this._rgCriteria) {
      CriteriaItem c = null;
      if (item != null) {
        c = new CriteriaItem();
        // rawData is cloned while the text String is shared.
        c.setData(copyBytes(item.rawData), item.text);
      }
      rec._rgCriteria.add(c);
    }
    for (Criteria.CriteriaHeader h : this._rgCriteriaHeaders) rec._rgCriteriaHeaders.add(copyHeader(h));
    for (DateGrouping g : this._rgDateGroupings) rec._rgDateGroupings.add(copyGrouping(g));
    for (Criteria.CriteriaHeader h : this._rgDateGroupingsHeaders) rec._rgDateGroupingsHeaders.add(copyHeader(h));
    return rec;
  }

  /**
   * Returns null for null input, otherwise a clone of the array.
   */
  private static byte[] copyBytes(byte[] b) {
    return b == null ? null : (byte[])b.clone();
  }

  /**
   * Copies all six header fields; null stays null.
   */
  private static Criteria.CriteriaHeader copyHeader(Criteria.CriteriaHeader h) {
    if (h == null) return null;
    Criteria.CriteriaHeader c = new Criteria.CriteriaHeader();
    c.sid = h.sid;
    c._flags = h._flags;
    c.rowFirst = h.rowFirst;
    c.rowLast = h.rowLast;
    c._colFirst = h._colFirst;
    c._colLast = h._colLast;
    return c;
  }

  private static DateGrouping copyGrouping(DateGrouping g) {
    if (g == null) return null;
    DateGrouping c = new DateGrouping();
    c.yearType = g.yearType;
    c.monthType = g.monthType;
    c.year = g.year;
    c.month = g.month;
    c.day = g.day;
    c.hour = g.hour;
    c.minute = g.minute;
    c._reserved1 = g._reserved1;
    c.second = g.second;
    return c;
  }

  /**
   * Copies the format block, every filter entry and the cached _size, so the copy reports the same
   * getSize() as the source.
   */
  private static DxfInfo copyDxf(DxfInfo d) {
    if (d == null) return null;
    DxfInfo c = new DxfInfo();
    DxfFormat f = d.formatBlock;
    DxfFormat g = c.formatBlock;
    g.flags1 = f.flags1;
    g.mask = f.mask;
    g.flags2 = f.flags2;
    if (f.criteriaFlags != null) {
      g.criteriaFlags = new DxfFormat.CriteriaFlags();
      g.criteriaFlags.flagA = f.criteriaFlags.flagA;
      g.criteriaFlags.flagB = f.criteriaFlags.flagB;
    }
    if (f.criteriaString != null) {
      g.criteriaString = new DxfFormat.CriteriaString();
      g.criteriaString.stringSize = f.criteriaString.stringSize;
      g.criteriaString.text = f.criteriaString.text;
    }
    if (f.extraData != null) {
      g.extraData = new DxfFormat.ExtraData();
      g.extraData._size = f.extraData._size;
      g.extraData._data = copyBytes(f.extraData._data);
    }
    g.dataA = copyBytes(f.dataA);
    g.dataB = copyBytes(f.dataB);
    g.dataC = copyBytes(f.dataC);
    g.dataD = copyBytes(f.dataD);
    FilterList l = d.filterBlock;
    FilterList m = c.filterBlock;
    m.rowStart = l.rowStart;
    m.colStart = l.colStart;
    m.rowEnd = l.rowEnd;
    m.entryCount = l.entryCount;
    for (FilterList.FilterEntry e : l.entries) {
      FilterList.FilterEntry n = new FilterList.FilterEntry();
      n.entryType = e.entryType;
      n.entryLength = e.entryLength;
      n._data = copyBytes(e._data);
      m.entries.add(n);
    }
    c._size = d._size;
    return c;
  }

  /**
   * The column is relative to the range: with _colFirst 2 and _startCol 1 the result is 3.
   */
  public int getFilterCol() {
    return this._startCol + this._refHeader._colFirst;
  }

  public int getFilterType() {
    return this._filterType;
  }

  public int getCustomFilter() {
    return this._customFilter;
  }

  /**
   * Either the 0x8 flag or an _idList of -1 is enough; disableFilter sets both.
   */
  public boolean isShowAll() {
    return ((this._flags & 0x8) != 0) || (this._idList == -1);
  }

  /**
   * Returns the list size, not the count read from or set on the record.
   */
  public int getCriteriaCount() {
    return this._rgCriteria.size();
  }

  /**
   * Returns the stored array itself, so a caller's changes reach what a() writes. An index outside
   * the list throws IndexOutOfBoundsException from ArrayList.get.
   */
  public byte[] getCriteriaBytes(int index) {
    CriteriaItem item = (CriteriaItem)this._rgCriteria.get(index);
    return item == null ? null : item.rawData;
  }

  public String getCriteriaString(int index) {
    CriteriaItem item = (CriteriaItem)this._rgCriteria.get(index);
    return item == null ? null : item.text;
  }

  public void setRange(short rowFirst, short rowLast, short colFirst, short colLast)
  {
    this._refHeader.setRange(rowFirst, rowLast, colFirst, colLast);
  }

  public void setStartCol(short startCol) {
    this._startCol = startCol;
  }

  /**
   * Creates the block the new type needs so that getDataSize and a() find it. A block from a
   * previous type is kept; copy still carries it, but a() ignores it.
   */
  public void setFilterType(int filterType) {
    this._filterType = filterType;
    if (((filterType == 1) || (filterType == 2)) && (this._rgbDXF == null)) this._rgbDXF = new DxfInfo();
    if ((filterType == 3) && (this._rgbIcon == null)) this._rgbIcon = new IconInfo();
  }

  public void setCustomFilter(int customFilter) {
    this._customFilter = customFilter;
  }

  /**
   * For type 0, a() overwrites this value with the list size before writing.
   */
  public void setCriteriaCount(int criteriaCount) {
    this._criteriaItemsNum = criteriaCount;
  }

  /**
   * Sets the 0x8 flag and resets _idList to -1, and each of these alone makes isShowAll true.
   */
  public void disableFilter() {
    this._flags = (short)(this._flags | 0x8);
    this._idList = -1;
  }

  /**
   * data is held by reference and needs at least 10 bytes, since write copies 10 and reads byte 0.
   * For string items, write also rewrites byte 2 of that array. The header copies the current
   * range, so call setRange first.
   */
  public void addCriteria(byte[] data, String text) {
    CriteriaItem item = new CriteriaItem();
    item.setData(data, text);
    this._rgCriteria.add(item);

    Criteria.CriteriaHeader header = new Criteria.CriteriaHeader();
    header._colFirst = this._refHeader._colFirst;
    header._colLast = this._refHeader._colLast;
    header.rowFirst = this._refHeader.rowFirst;
    header.rowLast = this._refHeader.rowLast;
    this._rgCriteriaHeaders.add(header);
  }

  /**
   * One criterion: 10 raw bytes, plus a flag byte and a string when byte 0 is 6.
   */
  static class CriteriaItem
  {
    protected byte[] rawData = new byte[10];
    protected String text = "";

    protected CriteriaItem() {
    }

    protected void setData(byte[] rawData, String text) {
      this.rawData = rawData;
      this.text = text;
    }

    // items of type 6 carry a trailing string
    private boolean isStringItem() {
      return this.rawData[0] == 6;
    }

    protected int read(RecordInputStream in) {
      int _size = 10;
      in.readFully(this.rawData, 0, 
        10);
      // The character count comes from byte 2 of the raw data, read as a signed byte.
      if (isStringItem()) {
        byte cType = in.readByte();
        short strLen = this.rawData[2];
        // A type byte of 0 means one byte per character: 3 characters consume 3 + 11 = 14 bytes.
        // Otherwise each character takes two bytes, giving 17.
        if (cType == 0) {
          this.text = in.readCompressedUnicode(strLen);
          _size = strLen + 11;
        } else {
          this.text = in.readUnicodeLEString(strLen);
          _size = strLen * 2 + 11;
        }
      }

      return _size;
    }

    /**
     * Assumes two-byte characters as write emits them, so "abc" sizes to 11 + 6 = 17 even if it
     * was read as 14.
     */
    int getSize() {
      int _size = 11;
      if (isStringItem()) {
        if (this.text != null) _size += this.text.length() * 2;
      } else {
        return 10;
      }
      return _size;
    }

    public int write(int offset, byte[] data) {
      int size = 11;
      if (isStringItem()) {
        // Byte 2 is set from the text length before the copy so that the stored count matches the
        // characters written; the length is cast to byte.
        this.rawData[2] = 0;
        if (this.text != null) this.rawData[2] = (byte)this.text.length();
      }

      System.arraycopy(this.rawData, 0, data, offset, 10);

      if (isStringItem())
      {
        if (this.text != null) {
          // Flag 1 marks two-byte little-endian characters from byte 11 on. Null text writes flag
          // 0 and no characters, for a size of 11.
          data[(offset + 10)] = 1;
          int len = this.text.length();
          for (int i = 0; i < len; i++) {
            LittleEndian.putUShort(data, size + offset, this.text
              .charAt(i));
            size += 2;
          }
        } else {
          data[(offset + 10)] = 0;
        }
      } else {
        size = 10;
      }

      return size;
    }
  }

  static class Criteria
  {
    public static final short sid = 2175;

    /**
     * A 12-byte header at the start of each sid 2175 body. Its own sid field, which defaults to
     * 2175, sits after the sub-record sid and length that a() writes.
     */
    protected static class CriteriaHeader
    {
      protected short sid = 2175;

      protected short _flags = 1;
      protected short rowFirst = 0;
      protected short rowLast = 0;
      protected short _colFirst = 0;
      protected short _colLast = 0;

      protected int read(RecordInputStream in) {
        this.sid = in.readShort();

        this._flags = in.readShort();

        this.rowFirst = in.readShort();
        this.rowLast = in.readShort();
        this._colFirst = in.readShort();
        this._colLast = in.readShort();
        return 12;
      }

      protected int getSize() {
        return 12;
      }

      public int write(int offset, byte[] data) {
        LittleEndian.putShort(data, offset + 0, this.sid);
        LittleEndian.putShort(data, offset + 2, this._flags);
        LittleEndian.putShort(data, offset + 4, this.rowFirst);
        LittleEndian.putShort(data, offset + 6, this.rowLast);
        LittleEndian.putShort(data, offset + 8, this._colFirst);
        LittleEndian.putShort(data, offset + 10, this._colLast);
        return 12;
      }
    }
  }

  /**
   * A fixed 24-byte item; read and write use the same field order, and _reserved1 is carried
   * through unchanged.
   */
  static class DateGrouping
  {
    protected short yearType = 1;

    protected short monthType = 1;

    protected int year = 1;
    protected short month = 0;
    protected short day = 0;
    protected short hour = 0;
    protected short minute = 0;
    protected int _reserved1 = 0;
    protected int second = 0;

    protected DateGrouping() {
    }

    protected int read(RecordInputStream in) {
      this.yearType = in.readShort();

      this.monthType = in.readShort();

      this.year = in.readInt();
      this.month = in.readShort();
      this.day = in.readShort();
      this.hour = in.readShort();
      this.minute = in.readShort();
      this._reserved1 = in.readInt();
      this.second = in.readInt();
      return 24;
    }

    protected int getSize() {
      return 24;
    }

    public int write(int offset, byte[] data) {
      LittleEndian.putShort(data, offset + 0, this.yearType);
      LittleEndian.putShort(data, offset + 2, this.monthType);
      LittleEndian.putInt(data, offset + 4, this.year);
      LittleEndian.putShort(data, offset + 8, this.month);
      LittleEndian.putShort(data, offset + 10, this.day);
      LittleEndian.putShort(data, offset + 12, this.hour);
      LittleEndian.putShort(data, offset + 14, this.minute);
      LittleEndian.putInt(data, offset + 16, this._reserved1);
      LittleEndian.putInt(data, offset + 20, this.second);
      return 24;
    }
  }

  /**
   * Six bytes of flags1, mask and flags2, followed by optional sections whose presence is set by
   * bits of mask.
   */
  static class DxfFormat
  {
    protected short flags1 = 0;
    protected short mask = 0;

    protected short flags2 = 0;

    protected CriteriaFlags criteriaFlags = null;

    protected CriteriaString criteriaString = null;

    protected ExtraData extraData = null;
    protected byte[] dataA = null;
    protected byte[] dataB = null;
    protected byte[] dataC = null;
    protected byte[] dataD = null;

    protected DxfFormat() {
    }

    protected int read(RecordInputStream in) {
      this.flags1 = in.readShort();

      this.mask = in.readShort();

      this.flags2 = in.readShort();

      int _size = 6;
      // Mask bit 0x200 enables the first section; bit 0 of flags2 picks a CriteriaString over the
      // 2-byte CriteriaFlags.
      if (hasFormatBlock()) {
        if (isStringFormat()) {
          this.criteriaString = new CriteriaString();
          _size = 6 + this.criteriaString.read(in);
        } else {
          this.criteriaFlags = new CriteriaFlags();
          _size = 6 + this.criteriaFlags.read(in);
        }
      }
      // The remaining sections are read in a fixed order: 0x400 gives 118 bytes, 0x800 gives 8,
      // 0x1000 gives 8, 0x2000 gives 4 and 0x4000 gives 2. Mask 0x0A00 with the flags form gives 6
      // + 2 + 8 = 16.
      if (hasBorder()) {
        this.extraData = new ExtraData();
        _size += this.extraData.read(in);
      }
      if (hasPattern()) {
        this.dataA = new byte[8];
        in.readFully(this.dataA, 0, 8);
        _size += 8;
      }
      if (hasFont()) {
        this.dataB = new byte[8];
        in.readFully(this.dataB, 0, 8);
        _size += 8;
      }
      if (hasAlignment()) {
        this.dataC = new byte[4];
        in.readFully(this.dataC, 0, 4);
        _size += 4;
      }
      if (hasProtection()) {
        this.dataD = new byte[2];
        in.readFully(this.dataD, 0, 2);
        _size += 2;
      }
      return _size;
    }

    /**
     * Counts a section only when its bit is set and its data is present, which matches what write
     * emits after clearing the bits of missing sections.
     */
    protected int getSize() {
      int _size = 6;
      if (hasFormatBlock()) {
        if (isStringFormat()) {
          if (this.criteriaString != null) {
            _size = 6 + this.criteriaString.getSize();
          }
        }
        else if (this.criteriaFlags != null) {
          _size = 6 + this.criteriaFlags.getSize();
        }
      }
      if (hasBorder()) {
        if (this.extraData != null) {
          _size += this.extraData.getSize();
        }
      }
      if (hasPattern()) {
        if (this.dataA != null) {
          _size += 8;
        }
      }
      if (hasFont()) {
        if (this.dataB != null) {
          _size += 8;
        }
      }
      if (hasAlignment()) {
        if (this.dataC != null) {
          _size += 4;
        }
      }
      if (hasProtection()) {
        if (this.dataD != null) {
          _size += 2;
        }
      }
      return _size;
    }

    public int write(int offset, byte[] data) {
      // Before writing, the bit of each section whose data is missing is cleared, so the mask
      // written matches the bytes that follow. These mask changes persist on the object.
      if (hasFormatBlock()) {
        if (isStringFormat()) {
          if (this.criteriaString == null) {
            setFormatBlock();
          }
        }
        else if (this.criteriaFlags == null) {
          setFormatBlock();
        }
      }

      if (hasBorder()) {
        if (this.extraData == null) {
          setBorder();
        }
      }
      if (hasPattern()) {
        if (this.dataA == null) {
          setPattern();
        }
      }
      if (hasFont()) {
        if (this.dataB == null) {
          setFont();
        }
      }
      if (hasAlignment()) {
        if (this.dataC == null) {
          setAlignment();
        }
      }
      if (hasProtection()) {
        if (this.dataD == null) {
          setProtection();
        }
      }
      LittleEndian.putShort(data, offset + 0, this.flags1);
      LittleEndian.putShort(data, offset + 2, this.mask);
      LittleEndian.putShort(data, offset + 4, 
        this.flags2);
      // pos is relative to offset; the format section adds its size on top of the 6 flag bytes.
      int pos = 6;
      if (hasFormatBlock()) {
        if (isStringFormat()) {
          pos = 6 + this.criteriaString.write(offset + pos, data);
        }
        else
        {
          pos = 6 + this.criteriaFlags.write(offset + pos, data);
        }
      }if (hasBorder()) {
        pos += this.extraData.write(offset + pos, data);
      }
      if (hasPattern()) {
        for (int k = 0; k < 8; k++) {
          data[(offset + pos + k)] = this.dataA[k];
        }
        pos += 8;
      }
      if (hasFont()) {
        for (int k = 0; k < 8; k++) {
          data[(offset + pos + k)] = this.dataB[k];
        }
        pos += 8;
      }
      if (hasAlignment()) {
        for (int k = 0; k < 4; k++) {
          data[(offset + pos + k)] = this.dataC[k];
        }
        pos += 4;
      }
      if (hasProtection()) {
        if (this.dataD == null) this.dataD = new byte[2];
        for (int k = 0; k < 2; k++) {
          data[(offset + pos + k)] = this.dataD[k];
        }
        pos += 2;
      }
      return pos;
    }

    protected boolean hasFormatBlock() {
      return (this.mask & 0x200) != 0;
    }

    /**
     * Clears mask bit 0x200 and bit 0 of flags2, so neither form of the section is written.
     */
    protected void setFormatBlock() {
      this.mask = (short)(this.mask & 0xFDFF);
      this.flags2 = (short)(this.flags2 & 0xFFFE);
    }

    protected boolean isStringFormat()
    {
      return (this.flags2 & 0x1) != 0;
    }

    protected boolean hasBorder() {
      return (this.mask & 0x400) != 0;
    }

    /**
     * Each set* method below clears only its own mask bit.
     */
    protected void setBorder() {
      this.mask = (short)(this.mask & 0xFBFF);
    }

    protected boolean hasPattern() {
      return (this.mask & 0x800) != 0;
    }

    protected void setPattern() {
      this.mask = (short)(this.mask & 0xF7FF);
    }

    protected boolean hasFont() {
      return (this.mask & 0x1000) != 0;
    }

    protected void setFont() {
      this.mask = (short)(this.mask & 0xEFFF);
    }

    protected boolean hasAlignment() {
      return (this.mask & 0x2000) != 0;
    }

    protected void setAlignment() {
      this.mask = (short)(this.mask & 0xDFFF);
    }

    protected boolean hasProtection() {
      return (this.mask & 0x4000) != 0;
    }

    protected void setProtection() {
      this.mask = (short)(this.mask & 0xBFFF);
    }

    /**
     * A fixed 118-byte block, stored as raw bytes.
     */
    protected static class ExtraData
    {
      protected int _size = 118;
      protected byte[] _data = null;

      protected int read(RecordInputStream in) {
        this._data = new byte[this._size];
        in.readFully(this._data, 0, this._size);
        return this._size;
      }

      protected int getSize() {
        return this._size;
      }

      public int write(int offset, byte[] data) {
        // When no data is present, a zero-filled array of _size bytes is written.
        if (this._data == null) this._data = new byte[this._size];
        for (int i = 0; i < this._size; i++) {
          if (this._data == null) data[(offset + i)] = 0; else
            data[(offset + i)] = this._data[i];
        }
        return this._size;
      }
    }

    protected static class CriteriaFlags
    {
      protected byte flagA = 0;
      protected byte flagB = 0;

      protected int read(RecordInputStream in) {
        this.flagA = in.readByte();
        this.flagB = in.readByte();
        return 2;
      }

      protected int getSize() {
        return 2;
      }

      public int write(int offset, byte[] data) {
        data[offset] = this.flagA;
        data[(offset + 1)] = this.flagB;
        return 2;
      }
    }

    protected static class CriteriaString
    {
      protected short stringSize = 0;
      protected String text = "0";

      protected int read(RecordInputStream in) {
        // The size returned is the difference between the in.bHN() values before and after, not a
        // value computed from the text.
        long pre = in.bHN();
        this.stringSize = in.readShort();

        this.text = in.readString();

        return (int)(in.bHN() - pre);
      }

      /**
       * Five bytes of header plus two per character: "abc" gives 11.
       */
      protected int getSize() {
        int _size = 5;
        if (this.text != null) _size += this.text.length();
        _size += this.text.length();
        return _size;
      }

      /**
       * Writes the total size, the character count and a flag byte of 1 at byte 4, then two-byte
       * characters from byte 5; the return value matches getSize().
       */
      public int write(int offset, byte[] data) {
        int size = 5;
        // stringSize is recomputed on every write, so it always matches the current text.
        this.stringSize = (short)getSize();
        if (this.text == null) this.text = "";
        short strLen = (short)this.text.length();

        LittleEndian.putShort(data, offset + 0, this.stringSize);
        LittleEndian.putShort(data, offset + 2, strLen);
        data[(offset + size - 1)] = 1;
        for (int i = 0; i < strLen; i++) {
          LittleEndian.putUShort(data, size + offset, this.text
            .charAt(i));
          size += 2;
        }
        return size;
      }
    }
  }

  /**
   * A format block followed by a filter list, read and written in that order.
   */
  static class DxfInfo
  {
    protected DxfFormat formatBlock = new DxfFormat();
    protected FilterList filterBlock = new FilterList();
    protected int _size = 0;

    protected DxfInfo() {
    }

    protected int read(RecordInputStream in) {
      int _size = 0;
      _size += this.formatBlock.read(in);

      _size += this.filterBlock.read(in);

      this._size = _size;
      return _size;
    }

    protected int getSize() {
      // Once _size is positive, from read or an earlier call, it is returned unchanged, so later
      // edits to either block do not change this result.
      if (this._size > 0) return this._size;

      this._size = (this.formatBlock.getSize() + this.filterBlock
        .getSize());

      return this._size;
    }

    public int write(int offset, byte[] data) {
      int pos = 0;

      pos += this.formatBlock.write(offset + pos, data);
      pos += this.filterBlock.write(offset + pos, data);

      return pos;
    }
  }

  /**
   * An 8-byte header (rowStart, colStart, rowEnd, entry count) followed by variable-length
   * entries.
   */
  static class FilterList
  {
    protected short rowStart = 0;
    protected short colStart = 0;

    protected short rowEnd = 0;

    protected short entryCount = 0;

    protected ArrayList<FilterEntry> entries = new ArrayList();

    protected FilterList() {
    }

    protected int read(RecordInputStream in) {
      this.rowStart = in.readShort();

      this.colStart = in.readShort();

      this.rowEnd = in.readShort();

      this.entryCount = in.readShort();

      int n = 8;
      for (int i = 0; i < this.entryCount; i++) {
        FilterEntry entry = new FilterEntry();
        n += entry.read(in);
        this.entries.add(entry);
      }
      return n;
    }

    /**
     * Sums the stored entry lengths on top of the 8-byte header: entries of 4 and 10 bytes give
     * 22.
     */
    protected int getSize() {
      int n = 8;
      int _size = 0;
      int len = this.entries.size();
      for (int i = 0; i < len; i++) {
        FilterEntry entry = (FilterEntry)this.entries.get(i);
        _size = entry.getSize();
        n += _size;
      }
      return n;
    }

    public int write(int offset, byte[] data) {
      // The count is taken from the list, so the entryCount written always matches the entries
      // that follow.
      this.entryCount = (short)this.entries.size();
      LittleEndian.putShort(data, offset + 0, this.rowStart);
      LittleEndian.putShort(data, offset + 2, this.colStart);
      LittleEndian.putShort(data, offset + 4, this.rowEnd);
      LittleEndian.putShort(data, offset + 6, this.entryCount);
      int pos = 8;
      for (int i = 0; i < this.entryCount; i++) {
        FilterEntry entry = (FilterEntry)this.entries.get(i);
        pos += entry.write(offset + pos, data);
      }
      return pos;
    }

    static class FilterEntry
    {
      protected short entryType = 0;

      protected short entryLength = 4;
      protected byte[] _data = null;

      protected FilterEntry() {
      }

      protected int read(RecordInputStream in) {
        this.entryType = in.readShort();

        this.entryLength = in.readShort();

        // the length includes the 4-byte type/length prefix
        if (this.entryLength > 4) {
          int len = this.entryLength - 4;
          this._data = new byte[len];
          in.readFully(this._data, 0, len);
        }
        return this.entryLength;
      }

      protected int getSize() {
        return this.entryLength;
      }

      public int write(int offset, byte[] data) {
        // A length above 4 is kept only when data is present, so the bytes written always match
        // the length field. A length of 10 writes 6 data bytes.
        if ((this.entryLength > 4) && (this._data == null)) {
          this.entryLength = 4;
        }
        LittleEndian.putShort(data, offset + 0, this.entryType);
        LittleEndian.putShort(data, offset + 2, (short)this.entryLength);
        if (this.entryLength > 4) {
          int len = this.entryLength - 4;
          for (int i = 0; i < len; i++) {
            data[(offset + 4 + i)] = this._data[i];
          }
        }
        return this.entryLength;
      }
    }
  }

  /**
   * Two 4-byte ints, 8 bytes in total in both directions.
   */
  static class IconInfo
  {
    protected int iconSet = 0;
    protected int iconIndex = 0;

    protected IconInfo() {
    }

    protected int read(RecordInputStream in) {
      this.iconSet = in.readInt();

      this.iconIndex = in.readInt();

      return 8;
    }

    protected int getSize() {
      return 8;
    }

    public int write(int offset, byte[] data) {
      LittleEndian.putInt(data, offset, this.iconSet);
      LittleEndian.putInt(data, offset + 4, this.iconIndex);
      return 8;
    }
  }

  /**
   * A 12-byte range header. recordSid defaults to 2174, and read replaces it with the value from
   * the stream.
   */
  static class RefHeader
  {
    protected short recordSid = 2174;

    protected short _flags = 1;
    protected short rowFirst = 0;
    protected short rowLast = 0;
    protected short _colFirst = 0;
    protected short _colLast = 0;

    public RefHeader() {
    }

    public void setRange(short rowFirst, short rowLast, short colFirst, short colLast) {
      this.rowFirst = rowFirst;
      this.rowLast = rowLast;
      this._colFirst = colFirst;
      this._colLast = colLast;
    }

    public int read(RecordInputStream in) {
      this.recordSid = in.readShort();

      this._flags = in.readShort();

      this.rowFirst = in.readShort();
      this.rowLast = in.readShort();
      this._colFirst = in.readShort();
      this._colLast = in.readShort();
      return 12;
    }

    protected int getSize() {
      return 12;
    }

    public int write(int offset, byte[] data) {
      LittleEndian.putShort(data, offset + 0, this.recordSid);
      LittleEndian.putShort(data, offset + 2, this._flags);
      LittleEndian.putShort(data, offset + 4, this.rowFirst);
      LittleEndian.putShort(data, offset + 6, this.rowLast);
      LittleEndian.putShort(data, offset + 8, this._colFirst);
      LittleEndian.putShort(data, offset + 10, this._colLast);
      return 12;
    }
  }
}
