/*
 * Reads and writes an autofilter record that covers a cell range. The layout is a 12-byte
 * RefHeader, a 48-byte fixed block, a tail chosen by filter type, and, for type 0, follow-on items
 * tagged with CriteriaInfo.sid. The stream constructor fills the fields in that order: DxfData for
 * types 1 and 2, IconData for type 3, and criteria then date groupings for type 0. serialize
 * writes them back in the same order. calculateSize counts the record without the follow-on items,
 * and getRecordSize adds them. Criteria and date groupings sit in lists paired by index with their
 * CriteriaHeader lists, so every add must touch both lists.
 */
package org.apache.poi.hssf.record;

import java.util.ArrayList;

import org.apache.poi.util.LittleEndian;

public class AutoFilter12Record extends Record implements Cloneable {

	/**
	 * Written first by serialize and returned by getSid; the follow-on items use the separate
	 * CriteriaInfo.sid instead.
	 */
	public final static short sid = 0x087E;
	
	//encapsulates the first 12 bytes of data
	private RefHeader _refHeader;
	/**
	 * Offset added to the range's first column in getFirstColumn.
	 */
	private short _startCol;
	/**
	 * Occupies a 4-byte slot: any nonzero value read sets it, and serialize writes 1 or 0.
	 */
	private boolean _hideArrow;
	/**
	 * Picks the tail: 1 or 2 uses _rgbDXF, 3 uses _rgbIcon, and 0 uses the criteria and
	 * date-grouping lists; any other value has no tail.
	 */
	private int _filterType;
	private int _customFilter;
	/**
	 * Holds the count as read; serialize replaces both counts with the list sizes for type 0, or
	 * with 0 for any other type.
	 */
	private int _criteriaItemsNum;
	private int _dateGroupItemsNum;
	/**
	 * Bit 0x0008 marks the filter inactive (see isInactive and deactivate).
	 */
	private short _flags;
	private int _unused;
	/**
	 * -1 also counts as inactive, so a record built by the no-argument constructor reports
	 * inactive.
	 */
	private int _idList;
	/**
	 * Must hold at least 16 bytes, because serialize copies exactly 16.
	 */
	private byte[] _guidSview;

	/**
	 * Non-null only after reading a type 1 or 2 record; calculateSize and serialize dereference it
	 * for those types.
	 */
	private DxfData _rgbDXF;
	private IconData _rgbIcon;
	
	/**
	 * Paired by index with _rgCriteriaHeaders; the write loops in serialize index both lists with
	 * the same i.
	 */
	private ArrayList<Criteria> _rgCriteria;
	private ArrayList<CriteriaInfo.CriteriaHeader> _rgCriteriaHeaders;
	private ArrayList<DateGrouping> _rgDateGroupings;
	private ArrayList<CriteriaInfo.CriteriaHeader> _rgDateGroupingsHeaders;

	/**
	 * Empty record: all numbers zero except _idList = -1, no tail blocks, and empty lists.
	 */
	public AutoFilter12Record() {
		_refHeader = new RefHeader();
		_startCol = 0;
		_hideArrow = false;
		_filterType = 0;
		_customFilter = 0;
		_criteriaItemsNum = 0;
		_dateGroupItemsNum = 0;
		_flags = 0;
		_unused = 0;
		_idList = -1;
		_guidSview = new byte[16];

		_rgbDXF = null;
		_rgbIcon = null;
		
		_rgCriteria = new ArrayList<Criteria>();
		_rgCriteriaHeaders = new ArrayList<CriteriaInfo.CriteriaHeader>();
		_rgDateGroupings = new ArrayList<DateGrouping>();
		_rgDateGroupingsHeaders = new ArrayList<CriteriaInfo.CriteriaHeader>();
	}

	/**
	 * Parsing stops at the first Throwable, which is swallowed. A truncated or malformed stream
	 * therefore leaves the fields read so far, with defaults for the rest.
	 */
	public AutoFilter12Record(RecordInputStream inStream) {
		_refHeader = new RefHeader();
		_startCol = 0;
		_hideArrow = false;
		_filterType = 0;
		_customFilter = 0;
		_criteriaItemsNum = 0;
		_dateGroupItemsNum = 0;
		_flags = 0;
		_unused = 0;
		_idList = -1;
		_guidSview = new byte[16];

		_rgbDXF = null;
		_rgbIcon = null;
		
		_rgCriteria = new ArrayList<Criteria>();
		_rgCriteriaHeaders = new ArrayList<CriteriaInfo.CriteriaHeader>();
		_rgDateGroupings = new ArrayList<DateGrouping>();
		_rgDateGroupingsHeaders = new ArrayList<CriteriaInfo.CriteriaHeader>();

		try {
			int offset = _refHeader.read(inStream); 
			_startCol = inStream.readShort();
			// Any nonzero 4-byte value counts as hidden.
			if (inStream.readInt() != 0)
				_hideArrow = true;
			else
				_hideArrow = false;

			_filterType = inStream.readInt();
			_customFilter = inStream.readInt();
			
			_criteriaItemsNum = inStream.readInt();
			_dateGroupItemsNum = inStream.readInt();

			_flags = inStream.readShort();
			_unused =  inStream.readInt();
			_idList = inStream.readInt();			
			inStream.A(_guidSview, 0, 16);
			
			// 48 is the fixed part after RefHeader: 2 start column + 4 hide arrow + 4 filter type
			// + 4 custom + 4 + 4 counts + 2 flags + 4 unused + 4 id list + 16 GUID.
			offset += 48;
			
			int n; 
			// Only types 1, 2 and 3 consume a tail here; type 0 items come later, and other types
			// read nothing.
			switch (_filterType) {
				case 0x01:
				case 0x02:
					_rgbDXF = new DxfData();
					n = _rgbDXF.read(inStream);
					offset += n;
					break;
				case 0x03:
					_rgbIcon = new IconData();
					n = _rgbIcon.read(inStream);
					offset += n;
					break;
				case 0x00:
			}		
			
			// Discards whatever part of the current record the parser above did not consume before
			// the follow-on items are read.
			if(inStream.available() > 0) {
				inStream.skip(inStream.available());
			}
			
			// Follow-on items are read only for type 0, criteria first and then date groupings,
			// matching the order serialize writes them.
			if (_filterType == 0) {
				if (_criteriaItemsNum > 0) {			
					// An iteration adds an item only when inStream.bci() is true and bcf() equals
					// CriteriaInfo.sid. Otherwise it adds nothing, so the lists can end shorter
					// than _criteriaItemsNum.
					for (int i = 0; i < _criteriaItemsNum; i++) {
						if (inStream.bci())
						{
							if(inStream.bcf() == CriteriaInfo.sid)
							{
								Criteria criteria = new Criteria();
								CriteriaInfo.CriteriaHeader header = new CriteriaInfo.CriteriaHeader();
								inStream.bcj();
								header.read(inStream);
								criteria.read(inStream);
								// Unread bytes at the end of each item are dropped so they do not
								// leak into the next item.
								if(inStream.available() > 0) {
									inStream.skip(inStream.available());
								}
														
								_rgCriteria.add(criteria);
								_rgCriteriaHeaders.add(header);
							}
						}
					}
				}
				// Same scheme as for criteria, and date-grouping items also carry
				// CriteriaInfo.sid; they are told apart only by coming after the criteria count is
				// exhausted.
				if (_dateGroupItemsNum > 0) {			
					for (int i = 0; i < _dateGroupItemsNum; i++) {
						if (inStream.bci())
						{
							if(inStream.bcf() == CriteriaInfo.sid)
							{
								DateGrouping grouping = new DateGrouping();
								CriteriaInfo.CriteriaHeader header = new CriteriaInfo.CriteriaHeader();
								inStream.bcj();
								header.read(inStream);
								grouping.read(inStream);
								if(inStream.available() > 0) {
									inStream.skip(inStream.available());
								}
														
								_rgDateGroupings.add(grouping);
								_rgDateGroupingsHeaders.add(header);
							}
						}
					}
				}				
			}
			
		} catch (Throwable t) {
			//Nothing, carry on
		}
	}
	
	/**
	 * The index must be below getCriteriaCount(), or ArrayList.get throws; the returned array is
	 * the criterion's own data array.
	 */
	public byte[] getCriteriaData(int i) {
		Criteria c = _rgCriteria.get(i);
		return (c == null ? null : c.data);
	}

	public String getCriteriaText(int i) {
		Criteria c = _rgCriteria.get(i);
		return (c == null ? null : c.text);
	}

	/**
	 * Changing the type changes what calculateSize and serialize write. Types 1 to 3 need the
	 * matching block, which only the reading constructor creates.
	 */
	public void setFilterType(int filterType) {
		_filterType = filterType;
	}

	public void setCustomFilter(int customFilter) {
		_customFilter = customFilter;
	}

	/**
	 * serialize overwrites this value from the list sizes, so it has effect only until then.
	 */
	public void setCriteriaItemsNum(int criteriaItemsNum) {
		_criteriaItemsNum = criteriaItemsNum;
	}

	/**
	 * Example: with colFirst 3 and _startCol 2 the result is 5.
	 */
	public int getFirstColumn() {
		return _startCol + _refHeader.colFirst;
	}
	
	/**
	 * Headers already created by addCriteria keep the range they copied when they were added.
	 */
	public void setRange(short rowFirst, short rowLast, short colFirst, short colLast) {
		_refHeader.setRange(rowFirst, rowLast, colFirst, colLast);
	}
	
	/**
	 * 52 is the 4 bytes of sid and length plus the 48 fixed bytes. With the 12-byte RefHeader,
	 * type 0 gives 64 and type 3 gives 64 + 8 = 72. Follow-on items are excluded here, and
	 * serialize writes this value minus 4 as the length field.
	 */
	public int calculateSize() {
		int n = 52 + _refHeader.getSize();
		switch (_filterType) {
		case 0x01:
		case 0x02:
			n += _rgbDXF.getSize();
			break;
		case 0x03:
			n += _rgbIcon.getSize();
			break;
		}		
		return n;
	}

	public AutoFilter12Record getThis() {
		return this;
	}

	public int getFilterType() {
		return _filterType;
	}
	
	public int getCustomFilter() {
		return _customFilter;
	}

	/**
	 * True if either the 0x0008 flag bit is set or the id list is -1.
	 */
	public boolean isInactive() {
		return ((_flags & 0x0008) != 0) || (_idList == -1);
	}

	/**
	 * Counts the criteria actually stored, which after reading can be fewer than the count field.
	 */
	public int getCriteriaCount() {
		return _rgCriteria.size();
	}

	/**
	 * Sets both markers that isInactive checks, so the result is inactive whichever one serialize
	 * later writes.
	 */
	public void deactivate() {
		_flags |= 0x0008;
		_idList = -1;
	}

	@Override
	public short getSid() {
		return sid;
	}
	
	/**
	 * aUk and aUl both hand back this same instance through getThis.
	 */
	@Override
	public Record aUk() {
		return getThis();
	}
	
	@Override
	public RecordBase aUl() {
		return getThis();
	}

	/**
	 * Adds 4 (sid + length) + 12 (header) + item size per stored pair. Example: type 0 with one
	 * criterion without text gives 64 + 4 + 12 + 10 = 90, and a date grouping adds 4 + 12 + 24 =
	 * 40. Pairs with a null element are skipped, as in serialize.
	 */
	@Override
	public int getRecordSize() {
		int size = calculateSize();
		
		if (_filterType == 0) {
			if (_rgCriteria.size() > 0) {
				int count = Math.min(_rgCriteria.size(), _rgCriteriaHeaders.size());
				for (int i = 0; i < count; i++) {
					Criteria c = _rgCriteria.get(i);
					CriteriaInfo.CriteriaHeader h = _rgCriteriaHeaders.get(i);
					if ((c != null) && (h != null)) {
						size += 4 + h.getSize() + c.getSize();
					}
				}
			}
			// This loop is also bounded by _dateGroupItemsNum, which serialize resets to the list
			// size.
			if (_dateGroupItemsNum > 0) {
				int count = Math.min(_dateGroupItemsNum, Math.min(_rgDateGroupings.size(), _rgDateGroupingsHeaders.size()));
				for (int i = 0; i < count; i++) {
					DateGrouping d = _rgDateGroupings.get(i);
					CriteriaInfo.CriteriaHeader h = _rgDateGroupingsHeaders.get(i);
					if ((d != null) && (h != null)) {
						size += 4 + h.getSize() + d.getSize();
					}
				}
			}
		}


		return size;
	}

	public void setStartCol(short startCol) {
		_startCol = startCol;
	}

	@Override
	public Object clone() {
		return getThis();
	}

	/**
	 * The header copies the current range, so call setRange first. data must have at least 10
	 * bytes, since Criteria reads data[0] and copies 10 bytes, and text is written only when
	 * data[0] is 6.
	 */
	public void addCriteria(byte[] data, String text) {
		Criteria c = new Criteria();
		c.setValues(data, text);

		_rgCriteria.add(c);
		
		CriteriaInfo.CriteriaHeader h = new CriteriaInfo.CriteriaHeader();
		h.colFirst = _refHeader.colFirst;
		h.colLast = _refHeader.colLast;
		h.rowFirst = _refHeader.rowFirst;
		h.rowLast = _refHeader.rowLast;
		_rgCriteriaHeaders.add(h);
	}

	@Override
	public int serialize(int offset, byte[] data) {
		LittleEndian.a(data, 0 + offset, sid);
		LittleEndian.a(data, 2 + offset, (short) (calculateSize() - 4)); 

		// Recomputed before writing so the count fields match the items that actually follow.
		_criteriaItemsNum = 0;
		_dateGroupItemsNum = 0;
		if (_filterType == 0) {
			if (_rgCriteria != null) {
				_criteriaItemsNum = _rgCriteria.size();
				
			}
				
			if (_rgDateGroupings != null) {
				_dateGroupItemsNum = _rgDateGroupings.size();
			}
		} 
		
		// Starts at 4 to leave room for the sid and length just written.
		int pos = 4;
		pos += _refHeader.write(pos + offset, data);

		LittleEndian.a(data, pos + offset, _startCol);
		pos += 2;

		if (_hideArrow)
			org.apache.poi.util.LittleEndian.r(data, pos + offset, 1);
		else
			org.apache.poi.util.LittleEndian.r(data, pos + offset, 0);
		pos += 4;

		org.apache.poi.util.LittleEndian.r(data, pos + offset, _filterType);
		pos += 4;
		
		org.apache.poi.util.LittleEndian.r(data, pos + offset, _customFilter);
		pos += 4;

		org.apache.poi.util.LittleEndian.r(data, pos + offset, _criteriaItemsNum);
		pos += 4;
		
		org.apache.poi.util.LittleEndian.r(data, pos + offset, _dateGroupItemsNum);
		pos += 4;
		
		LittleEndian.a(data, pos + offset, _flags);
		pos += 2;
		
		// the unused field is always written as zero
		org.apache.poi.util.LittleEndian.r(data, pos + offset, 0);
		pos += 4;
	
		org.apache.poi.util.LittleEndian.r(data, pos + offset, _idList);
		pos += 4;
		
		for (int i = 0; i < 16; i++)
			data[offset + pos + i] = _guidSview[i];
		pos += 16;

		switch (_filterType) {
			case 0x01:
			case 0x02:
				pos += _rgbDXF.write(pos + offset, data);

				break;
			case 0x03:
				pos += _rgbIcon.write(pos + offset, data);

				break;
			case 0x00:
			}
		
		// Each item gets its own 4-byte prefix: CriteriaInfo.sid, then n = 12 + item size.
		// Example: a text criterion "ab" is 11 + 4 = 15 bytes, so n = 27.
		if (_filterType == 0) {
			if (_criteriaItemsNum > 0) {			
				int n; 
				// The loop runs to _rgCriteria.size() and also indexes _rgCriteriaHeaders, so the
				// header list must be at least as long; both addCriteria and the reader grow the
				// lists together.
				for (int i = 0; i < _criteriaItemsNum; i++) {
					Criteria criteria = _rgCriteria.get(i);
					CriteriaInfo.CriteriaHeader header = _rgCriteriaHeaders.get(i);

					if ((criteria != null) && (header != null))
					{
						n = header.getSize() + criteria.getSize();
 
						LittleEndian.a(data, pos + offset, CriteriaInfo.sid);
						pos += 2;
						LittleEndian.a(data, pos + offset, (short) n);
						pos += 2;						

						pos += header.write(pos + offset, data);
						pos += criteria.write(pos + offset, data);
					}
				}
			}

			if (_dateGroupItemsNum > 0) {			
				int n; 
				for (int i = 0; i < _dateGroupItemsNum; i++) {
					DateGrouping grouping = _rgDateGroupings.get(i);
					CriteriaInfo.CriteriaHeader header = _rgDateGroupingsHeaders.get(i);
					
					if ((grouping != null) && (header != null))
					{
						n = header.getSize() + grouping.getSize();
 
						LittleEndian.a(data, pos + offset, CriteriaInfo.sid);
						pos += 2;
						LittleEndian.a(data, pos + offset, (short) n);
						pos += 2;						
												
						pos += header.write(pos + offset, data);
						pos += grouping.write(pos + offset, data);
					}
				}
			}
		}
		
		return pos;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("[").append("AutoFilter12Record").append("] (");
		buffer.append("0x").append(Integer.toHexString(sid).toUpperCase() + ")\n");
		buffer.append("[/").append("AutoFilter12Record").append("]\n");

		return buffer.toString();
	}

	/**
	 * 12 bytes: sid, flags, first/last row and first/last column. A new header defaults to the
	 * record's sid and flags 1, and read replaces all six.
	 */
	static class RefHeader {
		
		protected short sid = AutoFilter12Record.sid;
		protected short _flags = 0x0001;
		protected short rowFirst = 0;
		protected short rowLast = 0;
		protected short colFirst = 0;
		protected short colLast = 0;

		public RefHeader() {}

		public int read(RecordInputStream inStream) {
			this.sid = inStream.readShort();
			this._flags = inStream.readShort();
			this.rowFirst = inStream.readShort();
			this.rowLast = inStream.readShort();
			this.colFirst = inStream.readShort();
			this.colLast = inStream.readShort();

			return 12;
		}

		public void setRange(short rowFirst, short rowLast, short colFirst, short colLast) {
			this.rowFirst = rowFirst;
			this.rowLast = rowLast;
			this.colFirst = colFirst;
			this.colLast = colLast;
		}

		public int write(int offset, byte[] data) {
			LittleEndian.a(data, 0 + offset, sid);
			LittleEndian.a(data, 2 + offset, _flags);
			LittleEndian.a(data, 4 + offset, rowFirst);
			LittleEndian.a(data, 6 + offset, rowLast);
			LittleEndian.a(data, 8 + offset, colFirst);
			LittleEndian.a(data, 10 + offset, colLast);

			return 12;
		}

		protected int getSize() {
			return 12;
		}
	}


	/**
	 * A DxfBody followed by a FilterDataList, with _size caching their combined byte count.
	 */
	static class DxfData {
		protected DxfBody body;
		protected FilterDataList dataList;
		protected int _size;

		protected DxfData() {
			body = new DxfBody();
			dataList = new FilterDataList();
			
			_size = 0;
		}

		/**
		 * Returns the bytes consumed, which the reading constructor adds to its offset.
		 */
		protected int read(RecordInputStream inStream) {
			_size = 0;

			_size +=  body.read(inStream);
			_size +=  dataList.read(inStream);
			
			return _size;
		}			
		
		public int write(int offset, byte[] data) {
			int n = 0;
			n += body.write(n + offset, data);
			n += dataList.write(n + offset, data);

			return n;
		}
		
		/**
		 * Once _size is positive it is returned unchanged, so after read it keeps the size as
		 * read.
		 */
		protected int getSize() {
			if (_size > 0)
				return _size;
			else {
				_size = 0;
				_size +=  body.getSize();
				_size +=  dataList.getSize();

				return _size;
			}
		}
	}
	
	/**
	 * 6 header bytes, then optional blocks gated by optionFlags bits. 0x0200 is the primary block:
	 * a TextBlock if extraFlags bit 0 is set, else a PairBlock. Then 0x0400 is a 118-byte
	 * RawBlock, 0x0800 and 0x1000 are 8 bytes each, 0x2000 is 4 bytes and 0x4000 is 2 bytes.
	 */
	static class DxfBody {
		protected short formatType;
		protected short optionFlags;
		protected short extraFlags;

		protected PairBlock pairBlock;
		protected TextBlock textBlock;
		protected RawBlock rawBlock;
		
		protected byte[] block1;
		protected byte[] block2;
		protected byte[] block3;
		protected byte[] block4;
		
		protected DxfBody() {
			formatType = 0;
			optionFlags = 0;
			extraFlags = 0;
			
			pairBlock = null;
			textBlock = null;
			rawBlock = null;
			
			block1 = null;
			block2 = null;
			block3 = null;
			block4 = null;
		}

		/**
		 * Blocks are read in fixed order, primary through block4; write and getSize follow that
		 * same order.
		 */
		protected int read(RecordInputStream inStream) {
			int n = 0;
			formatType = inStream.readShort();  n += 2;
			optionFlags = inStream.readShort(); n += 2;
			extraFlags = inStream.readShort();	n += 2;
			
			if (this.hasPrimaryBlock()) {
				if (usesTextBlock()) {
					textBlock = new TextBlock();
					n += textBlock.read(inStream);
				} else {
					pairBlock = new PairBlock();
					n += pairBlock.read(inStream);
				}	
			}			
			
			if (this.hasRawBlock()) {
				rawBlock = new RawBlock();
				n += rawBlock.read(inStream);
			}
			
			if (this.hasBlock1()) {			
				block1 = new byte[8];
				inStream.A(block1, 0, 8);
				n += 8;
			}
			if (this.hasBlock2()) {			
				block2 = new byte[8];
				inStream.A(block2, 0, 8);
				n += 8;
			}
			if (this.hasBlock3()) {			
				block3 = new byte[4];
				inStream.A(block3, 0, 4);
				n += 4;
			}
			if (this.hasBlock4()) {			
				block4 = new byte[2];
				inStream.A(block4, 0, 2);
				n += 2;
			}
			
			return n;
		}
		
	    protected boolean hasPrimaryBlock() {
	        return (optionFlags & 0x00000200) != 0;
	    }    

	    /**
	     * Also clears the text bit in extraFlags, so the primary block reads as absent and as a
	     * pair block.
	     */
	    protected void clearPrimaryBlock() {
	        optionFlags &= 0xFFFFFDFF;
	        extraFlags &= 0xFFFFFFFE;
	    }
	    
	    protected boolean usesTextBlock() {
	        return (extraFlags & 0x00000001) != 0;
	    }
	    
	    protected boolean hasRawBlock() {
	        return (optionFlags & 0x00000400) != 0;
	    }

	    protected void clearRawBlock() {
	        optionFlags &= 0xFFFFFBFF;
	    }
	    
	    protected boolean hasBlock1() {
	        return (optionFlags & 0x00000800) != 0;
	    }
	    
	    protected void clearBlock1() {
	        optionFlags &= 0xFFFFF7FF;
	    }
	    protected boolean hasBlock2() {
	        return (optionFlags & 0x00001000) != 0;
	    }

	    protected void clearBlock2() {
	        optionFlags &= 0xFFFFEFFF;
	    }
	    
	    protected boolean hasBlock3() {
	        return (optionFlags & 0x00002000) != 0;
	    }
	    
	    protected void clearBlock3() {
	        optionFlags &= 0xFFFFDFFF;
	    }

	    protected boolean hasBlock4() {
	        return (optionFlags & 0x00004000) != 0;
	    }
	    
	    protected void clearBlock4() {
	        optionFlags &= 0xFFFFBFFF;
	    }
	    
		/**
		 * Flags for absent blocks are cleared before the flags are written, so the header matches
		 * the bytes that follow. Example: optionFlags 0x0600 with rawBlock null is written as
		 * 0x0200.
		 */
		public int write(int offset, byte[] data) {
			int n = 0;
			
			//Check blocks usage and blocks data
			if (hasPrimaryBlock()) {
				if (usesTextBlock()) {
					if (textBlock == null) {
						clearPrimaryBlock();
					}
				} else {
					if (pairBlock == null) {
						clearPrimaryBlock();
					}
				}
			}
			
			if (hasRawBlock()) {
				if (rawBlock == null) {
					clearRawBlock();
				}				
			}
			
			if (hasBlock1()) {
				if (block1 == null) {
					clearBlock1();
				}				
			}

			if (hasBlock2()) {
				if (block2 == null) {
					clearBlock2();
				}				
			}
			
			if (hasBlock3()) {
				if (block3 == null) {
					clearBlock3();
				}				
			}

			if (hasBlock4()) {
				if (block4 == null) {
					clearBlock4();
				}				
			}
		
			LittleEndian.a(data, offset + n, formatType);

			n += 2;
			LittleEndian.a(data, offset + n, optionFlags);

			n += 2;
			LittleEndian.a(data, offset + n, extraFlags);

			n += 2;

			// n is exactly 6 here, so resetting it to 6 + block bytes equals adding the block.
			if (this.hasPrimaryBlock()) {
				if (usesTextBlock()) {
					n = 6 + textBlock.write(6 + offset, data); //compensate the header
				} else {
					n = 6 + pairBlock.write(6 + offset, data); 
				}	
			}			
			
			if (this.hasRawBlock()) {
				n += rawBlock.write(n + offset, data);
			}
			
			if (this.hasBlock1()) {			
				for (int i = 0; i < 8; i++)
					data[offset + n + i] = block1[i];
				n += 8;
			}
			if (this.hasBlock2()) {			
				for (int i = 0; i < 8; i++)
					data[offset + n + i] = block2[i];
				n += 8;
			}
			if (this.hasBlock3()) {			
				for (int i = 0; i < 4; i++)
					data[offset + n + i] = block3[i];
				n += 4;
			}
			if (this.hasBlock4()) {			
				if (block4 == null)
					block4 = new byte[2];
				for (int i = 0; i < 2; i++)
					data[offset + n + i] = block4[i];
				n += 2;
			}
			
			return n;
		}
		
		/**
		 * Counts only blocks both flagged and present. Example: flags 0x0A00 with a pair block and
		 * block1 gives 6 + 2 + 8 = 16.
		 */
		protected int getSize() {
			int n = 6;
			
			if (this.hasPrimaryBlock()) {
				if (usesTextBlock()) {
					if (textBlock != null) {
						n += textBlock.getSize();
					}
				} else {
					if (pairBlock != null) {
						n += pairBlock.getSize();
					}
				}	
			}			
			
			if (this.hasRawBlock() && (rawBlock != null)) {
				n += rawBlock.getSize();
			}
			
			if (this.hasBlock1() && (block1 != null)) {			
				n += 8;
			}
			if (this.hasBlock2() && (block2 != null)) {			
				n += 8;
			}
			if (this.hasBlock3() && (block3 != null)) {			
				n += 4;
			}
			if (this.hasBlock4() && (block4 != null)) {			
				n += 2;
			}
			
			return n;
		}

		/**
		 * Two raw bytes, the primary block used when the text bit is clear.
		 */
		protected static class PairBlock {
			protected byte first;
			protected byte second;
			
			protected PairBlock() {
				first = 0;
				second = 0;
			}

			protected int read(RecordInputStream inStream) {
				first = inStream.readByte();
				second = inStream.readByte();
			
				return 2;
			}
			
			public int write(int offset, byte[] data) {
				data[0 + offset] = first;
				data[1 + offset] = second;
			
				return 2; 
			}
			
			protected int getSize() {
				return 2;
			}
		}

		/**
		 * read reports its size as the difference of inStream.bch() taken before and after
		 * reading.
		 */
		protected static class TextBlock {
			protected short length;
			protected String text;

			protected TextBlock() {
				length = 0;
				text = "0";
			}

			protected int read(RecordInputStream inStream) {
				long lengthBefore = inStream.bch();			

				length = inStream.readShort();
				text = inStream.readString();
				
				return (int) (inStream.bch() - lengthBefore);
			}

			/**
			 * Layout: length (getSize), character count, a byte set to 1, then 2 bytes per
			 * character. Example: "ab" writes length 9 and returns 9.
			 */
			public int write(int offset, byte[] data) {
				length = (short) getSize();
				if (text == null)
					text = "";
				
				short n = (short) text.length();

				LittleEndian.a(data, offset + 0, length);
				LittleEndian.a(data, offset + 2, n);
				
				// text is always written as 16-bit characters
				data[offset + 4] = (byte) 1;
				int index = 5;
				for (int i = 0; i < n; i++) {
					LittleEndian.E(data, index + offset, text.charAt(i));
					index += 2;
				}
			
				return index; 
			}
			
			protected int getSize() {				
				return (text.length() * 2 + 5); 
			}
		}		

		/**
		 * Fixed 118 bytes; write pads with zeros when no data was read.
		 */
		protected static class RawBlock {
			protected int _size;
			protected byte[] _data;
			
			protected RawBlock() {
				_size = 118;
				_data = null;
			}
			
			protected int read(RecordInputStream inStream) {
				_data = new byte[_size];
				inStream.A(_data, 0, _size);
			
				return _size;
			}
			
			public int write(int offset, byte[] data) {
				
				if (_data == null)
					_data = new byte[_size];
				
				for(int i = 0; i < _size; i++)
				{
					if (_data == null)
					{
						data[offset + i] = 0;
					} else {
						data[offset + i] = _data[i];		
					}		
				}
				
				return _size; 
			}
			
			protected int getSize() {
				return _size;
			}
		}
	}
	
	/**
	 * Two 4-byte ints, always 8 bytes.
	 */
	static class IconData {
		protected int iconSet;
		protected int iconIndex;

		protected IconData() {
			iconSet = 0;
			iconIndex = 0;
		}

		protected int read(RecordInputStream inStream) {
			iconSet = inStream.readInt();
			iconIndex = inStream.readInt();
			return 8;
		}
		
		public int write(int offset, byte[] data) {
			org.apache.poi.util.LittleEndian.r(data, 0 + offset, iconSet);
			org.apache.poi.util.LittleEndian.r(data, 4 + offset, iconIndex);

			return 8;
		}
		
		protected int getSize() {
			return 8;
		}
	}

	/**
	 * An 8-byte header of three options and a count, then count items; write recomputes the count
	 * from items.
	 */
	static class FilterDataList {
		protected short option1;
		protected short option2;
		protected short option3;
		protected short count;
		protected ArrayList<FilterDataItem> items;

		protected FilterDataList() {
			option1 = 0;
			option2 = 0;
			option3 = 0;
			count = 0;
			items = new ArrayList<FilterDataItem>();
		}

		protected int read(RecordInputStream inStream) {
			option1 = inStream.readShort();
			option2 = inStream.readShort();
			option3 = inStream.readShort();
			count = inStream.readShort();
			int n = 8;
			
			for (int i = 0; i < count; i++)
			{
				FilterDataItem item = new FilterDataItem();
				n += item.read(inStream);
				items.add(item);
			}
			return n;
		}
		
		public int write(int offset, byte[] data) {
			count = (short) items.size();
			
			int n = 0;
			LittleEndian.a(data, 0 + offset, option1);
			LittleEndian.a(data, 2 + offset, option2);
			LittleEndian.a(data, 4 + offset, option3);
			LittleEndian.a(data, 6 + offset, count);
			n = 8;
			
			for (int i = 0; i < count; i++)
			{
				n += items.get(i).write(n + offset, data);
			}

			return n; 
		}
		
		protected int getSize() {
			int n = items.size();
			
			int r = 8;
			for (int i = 0; i < n; i++)
				r += items.get(i).getSize();
				
			return r; 
		}

		
		/**
		 * length includes the item's own 4-byte type and length fields. Only a length above 4
		 * carries length - 4 payload bytes; for example, length 10 reads 6 bytes.
		 */
		static class FilterDataItem {
			protected short type;
			protected short length;
			protected byte[] _data;

			protected FilterDataItem() {
				type = 0;
				length = 4;
				_data = null;
			}

			protected int read(RecordInputStream inStream) {
				type = inStream.readShort();
				length = inStream.readShort();
				if (length > 4) {
					int n1 = length - 4;
					_data = new byte[n1];		
					
				    inStream.A(_data, 0, n1);
				}
				return length; 
			}
			
			/**
			 * Falls back to a bare 4-byte item when a payload length is set but no payload exists.
			 */
			public int write(int offset, byte[] data) {
				if ((length > 4) && (_data == null))
					length = 4;
				
				LittleEndian.a(data, 0 + offset, type);
				LittleEndian.a(data, 2 + offset, length);
				
				if (length > 4)	{
					int n1 = length - 4;
					for (int i = 0; i < n1; i++)
						data[offset + 4 + i] = _data[i];
				}
				
				return length; 
			}
			
			protected int getSize() {
				return length; 
			}
		}
	}

	/**
	 * Tag for follow-on items; its CriteriaHeader has the same 12-byte layout as RefHeader but
	 * defaults to this sid.
	 */
	static class CriteriaInfo {
		public final static short sid = 0x087F;

		protected static class CriteriaHeader {
			protected short sid;
			protected short _flags;
			protected short rowFirst;
			protected short rowLast;
			protected short colFirst;
			protected short colLast;

			protected CriteriaHeader() {
				sid = CriteriaInfo.sid;
				_flags = 0x0001;
				rowFirst = 0;
				rowLast = 0;
				colFirst = 0;
				colLast = 0;
			}

			protected int read(RecordInputStream inStream) {
				sid = inStream.readShort();
				_flags = inStream.readShort();
				rowFirst = inStream.readShort();
				rowLast = inStream.readShort();
				colFirst = inStream.readShort();
				colLast = inStream.readShort();

				return 12;
			}
			
			public int write(int offset, byte[] data) {			
				LittleEndian.a(data, 0 + offset, sid);
				LittleEndian.a(data, 2 + offset, _flags);
				LittleEndian.a(data, 4 + offset, rowFirst);
				LittleEndian.a(data, 6 + offset, rowLast);
				LittleEndian.a(data, 8 + offset, colFirst);
				LittleEndian.a(data, 10 + offset, colLast);

				return 12; 
			}
			
			protected int getSize() {
				return 12; 
			}
		}
	}

	/**
	 * 24 bytes: 2 + 2 + 4 + 2 + 2 + 2 + 2 + 4 + 4, with day and the two values as ints.
	 */
	static class DateGrouping {
		protected short year;
		protected short month;
		protected int day;
		protected short hour;
		protected short minute;
		protected short second;
		protected short dateType;
		protected int value1;
		protected int value2;
		
		protected DateGrouping() {
			year = 1;
			month = 1;
			day = 1;
			hour = 0;
			minute = 0;
			second = 0;
			dateType = 0;
			value1 = 0;
			value2 = 0;		
		}

		protected int read(RecordInputStream inStream) {

			year = inStream.readShort();
			month = inStream.readShort();
			day = inStream.readInt();			
			hour = inStream.readShort();
			minute = inStream.readShort();
			second = inStream.readShort();
			dateType = inStream.readShort();
			value1 = inStream.readInt();
			value2 = inStream.readInt();
			
			return 24;
		}
		
		public int write(int offset, byte[] data) {
			LittleEndian.a(data, 0 + offset, year);
			LittleEndian.a(data, 2 + offset, month);
			org.apache.poi.util.LittleEndian.r(data, 4 + offset, day);
			LittleEndian.a(data, 8 + offset, hour);
			LittleEndian.a(data, 10 + offset, minute);
			LittleEndian.a(data, 12 + offset, second);
			LittleEndian.a(data, 14 + offset, dateType);
			org.apache.poi.util.LittleEndian.r(data, 16 + offset, value1);
			org.apache.poi.util.LittleEndian.r(data, 20 + offset, value2);
			
			return 24;
		}
		
		protected int getSize() {
			return 24;
		}
	}

	/**
	 * 10 fixed data bytes. When data[0] is 6, text follows: data[2] holds the character count,
	 * then comes an encoding byte, then the characters.
	 */
	static class Criteria {
		protected byte[] data;
		protected String text;

		protected Criteria() {
			data = new byte[10];
			text = "";
		}

		private boolean hasText() {
			return (data[0] == 6);
		}

		/**
		 * Example: data[2] = 3 with encoding 0 gives 10 + 1 + 3 = 14; any other encoding byte
		 * gives 10 + 1 + 6 = 17.
		 */
		protected int read(RecordInputStream inStream) {
			int n = 10;

			inStream.A(data, 0, 10);

			if (hasText()) {
				byte encoding = inStream.readByte();
				int textLength = data[2] & 0xFF;
				
				if (encoding == 0) {
					text = inStream.Dj(textLength);  //compressed
					n += 1 + textLength;  
				} else {
					text = inStream.Di(textLength);  //wide
					n += 1 + textLength * 2;
				}
			}

			return n;
		}

		/**
		 * Text is always written wide, with data[2] refreshed from the text length first. Null
		 * text writes encoding 0 and no characters, returning 11.
		 */
		public int write(int offset, byte[] out) {			
			
			int n = 10 ;
			
			if (hasText())
			{			
			    data[2] = 0;
				if (text != null)
					data[2] = (byte) text.length(); 
			}
			
			System.arraycopy(data, 0, out, offset, 10);
				
			if (hasText())
			{
				n++;  //Count the encoding flag byte that precedes the text
				if (text != null) {
					out[offset + 10] = 0x01;

					int l = text.length();
					for (int i = 0; i < l; i++) {
						LittleEndian.E(out, n + offset, text.charAt(i));
						n += 2;
					}

				} else {
					out[offset + 10] = 0x00; 
				}
				
			}
			
			return n; 
		}
		
		/**
		 * Stores the given array and string themselves; the array must be at least 10 bytes for
		 * read, write and hasText.
		 */
		protected void setValues(byte[] data, String text) {
			this.data = data;
			this.text = text;
		}
		
		/**
		 * Matches write: "ab" with data[0] = 6 gives 11 + 4 = 15, and null text gives 11.
		 */
		int getSize() {
			if (hasText())
				return 11 + (text != null ? text.length() : 0) * 2;
			else
				return 10;
		}
	}
			
}
