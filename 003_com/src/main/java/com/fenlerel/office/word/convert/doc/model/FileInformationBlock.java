/*
 * Models the FIB as a base part from FIBAbstractType followed by four sub-blocks: shorts, longs,
 * field pairs and new fields. load, write and getSize all handle the sub-blocks in that same
 * order. A block read from a stream is filled in two steps. The constructor reads the base part
 * and assumes word97, then load must run to create the sub-blocks and set the real version; until
 * then all four handlers are null. A block built for a version gets empty, version-sized
 * sub-blocks that setDefaults fills. Named getters and numbered setters reach the same field pairs
 * and longs by fixed index.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.convert.doc.types.FIBAbstractType;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;

/**
 * File Information Block
 *
 */
public class FileInformationBlock extends FIBAbstractType implements Cloneable
{
    private static final long serialVersionUID = -5440345872751570923L;
    
    
	/**
	 * The stream constructor sets this to word97 and load replaces it; the version constructor
	 * stores its argument.
	 */
	WordVersion _ver;
	
	FIBShortHandler _shortHandler;
	
	FIBLongHandler _longHandler;
	
	/**
	 * In the getters below, the first int of pair n serves as an offset and its second int as a
	 * length.
	 */
	FIBFieldHandler _fieldHandler;

	FIBNewFieldHandler _newFieldHandler;
					
		
	public FileInformationBlock(PoiDocumentStream stream) throws EOFStreamException
	{
		super();			
        // Rewinds to the start, so the base part is read from offset 0 whatever the stream's
        // current position.
        stream.seek(IOLEDataStream.SeekType.begin, 0);
		read(stream);
		
		// Provisional value; load overwrites it from the new-field list.
		_ver = WordVersion.word97;
	}
	
	public FileInformationBlock(WordVersion ver)
	{
		super();
		_ver = ver;
		// Each handler is sized from ver, and its contents stay zero until setDefaults or the
		// setters run.
		_shortHandler = new FIBShortHandler();
		_longHandler = new FIBLongHandler();
		_fieldHandler = new FIBFieldHandler(ver);
		_newFieldHandler = new FIBNewFieldHandler(ver);	
	}
	
	
	@Override
    public void write(OLEOutputStream2 stream) throws IOException
	{
		// The order must match load: base part, shorts, longs, field pairs, then new fields.
		super.write(stream);
		_shortHandler.write(stream);
		_longHandler.write(stream);
		_fieldHandler.write(stream);
		_newFieldHandler.write(stream);
	}

    /**
     * Second int of pair 6; getSectionTableOffset reads the first int of the same pair.
     */
    public int getSectionTableLength()
    {
        return _fieldHandler.getFieldEnd(6);
    }
		
	/**
	 * The list pairs are 73 for the list table and 74 for list overrides; only pair 74's offset
	 * has a getter.
	 */
	public int getListTableOffset()
	{
		return _fieldHandler.getFieldStart(73);
	}
	
	public int getListTableLength()
	{
		return _fieldHandler.getFieldEnd(73);
	}
	
	public int getListOverridesOffset()
	{
		return _fieldHandler.getFieldStart(74);
	}
	
	/**
	 * Pair 15; setField15Start and setField15End write the same two ints.
	 */
	public int getFontTableOffset()
	{
		return _fieldHandler.getFieldStart(15);
	}
	
	public int getFontTableLength()
	{
		return _fieldHandler.getFieldEnd(15);
	}
	
	/**
	 * Pair 11; getHeaderStoriesLength below reads its second int.
	 */
	public int getHeaderStoriesOffset()
	{
		return _fieldHandler.getFieldStart(11);
	}
	
	public int getHeaderStoriesLength()
	{
		return _fieldHandler.getFieldEnd(11);
	}
	
	
	/**
	 * Text lengths come from the long block at indices 3, 4, 5, 7, 8, 9 and 10, which setLong3
	 * through setLong9 and setLong10 write.
	 */
	public int getMainTextLength()
	{
		return _longHandler.getLong(3);
	}
	
	public int getFootnoteTextLength()
	{
		return _longHandler.getLong(4);
	}
	
	public int getHeaderTextLength()
	{
		return _longHandler.getLong(5);
	}
	
	public int getCommentTextLength()
	{
		return _longHandler.getLong(7);
	}
	
	public int getEndnoteTextLength()
	{
		return _longHandler.getLong(8);
	}
	
	public int getTextboxTextLength()
	{
		return _longHandler.getLong(9);
	}
	
	public int getHeaderTextboxTextLength()
	{
		return _longHandler.getLong(10);
	}
	
	
	/**
	 * Shape anchors use pair 40 for the main text and pair 41 for headers; the drawing data itself
	 * uses pair 50.
	 */
	public int getMainShapeAnchorsOffset()
	{
		return _fieldHandler.getFieldStart(40);
	}
	
	public int getMainShapeAnchorsLength()
	{
		return _fieldHandler.getFieldEnd(40);
	}
	
	public int getHeaderShapeAnchorsOffset()
	{
		return _fieldHandler.getFieldStart(41);
	}
	
	public int getHeaderShapeAnchorsLength()
	{
		return _fieldHandler.getFieldEnd(41);
	}	
	
	public int getEscherDataOffset()
	{
		return _fieldHandler.getFieldStart(50);
	}
	
	public int getEscherDataLength()
	{
		return _fieldHandler.getFieldEnd(50);
	}
	
	/**
	 * Bookmark data spans three pairs: 21 for names, 22 for starts and 23 for ends.
	 */
	public int getBookmarkNamesOffset()
	{
		return _fieldHandler.getFieldStart(21);
	}
	
	public int getBookmarkNamesLength()
	{
		return _fieldHandler.getFieldEnd(21);
	}
	
	public int getBookmarkStartsOffset()
	{
		return _fieldHandler.getFieldStart(22);
	}

	public int getBookmarkStartsLength()
	{
		return _fieldHandler.getFieldEnd(22);
	}
	
	public int getBookmarkEndsOffset()
	{
		return _fieldHandler.getFieldStart(23);
	}
	
	@Override
    public void setDefaults()
	{
		// Base defaults come first, then each sub-block's. The new-field default sets entry 0 to
		// 268, which load would read back as word2003.
		super.setDefaults();
        _shortHandler.setDefaults();
        _longHandler.setDefaults();
		_fieldHandler.setDefaults();	
		_newFieldHandler.setDefaults();
	}	
	
	/**
	 * On a stream-built block before load runs, this returns word97 whatever the file holds.
	 */
	public WordVersion getVersion()
	{
		return _ver;
	}

	/**
	 * Pair 31, written by setField31Start and setField31End.
	 */
	public int getDocumentPropertiesOffset() 
	{
		return _fieldHandler.getFieldStart(31);
	}

	public int getDocumentPropertiesLength()
	{
		return _fieldHandler.getFieldEnd(31);
	}

	/**
	 * First int of pair 1. setField0And1Start writes pairs 0 and 1 together, so through that
	 * setter both hold the same value.
	 */
	public int getStyleSheetOffset() 
	{
		return _fieldHandler.getFieldStart(1);
	}

	/**
	 * Only the offset of pair 33 has a getter; setField33End writes its second int.
	 */
	public int getPieceTableOffset() 
	{
		return _fieldHandler.getFieldStart(33);
	}

	/**
	 * The bin tables use pair 12 for characters and pair 13 for paragraphs.
	 */
	public int getCharacterBinTableOffset() 
	{								
		return _fieldHandler.getFieldStart(12);
	}

	public int getCharacterBinTableLength() 
	{
		return _fieldHandler.getFieldEnd(12);
	}

	public int getParagraphBinTableOffset() 
	{								
		return _fieldHandler.getFieldStart(13);
	}

	public int getParagraphBinTableLength() 
	{
		return _fieldHandler.getFieldEnd(13);
	}

	public int getSectionTableOffset() 
	{								
		return _fieldHandler.getFieldStart(6);
	}


	public int getBookmarkEndsLength() 
	{
		return _fieldHandler.getFieldEnd(23);
	}

	/**
	 * Footnotes use pairs 2 and 3, endnotes pairs 46 and 47, and comments pairs 4 and 5.
	 */
	public int getFootnoteRefsOffset() 
	{								
		return _fieldHandler.getFieldStart(2);
	}

	public int getFootnoteRefsLength() 
	{
		return _fieldHandler.getFieldEnd(2);
	}

	public int getFootnoteTextsOffset() 
	{								
		return _fieldHandler.getFieldStart(3);
	}

	public int getFootnoteTextsLength() 
	{
		return _fieldHandler.getFieldEnd(3);
	}

	public int getEndnoteRefsOffset() 
	{								
		return _fieldHandler.getFieldStart(46);
	}

	public int getEndnoteRefsLength() 
	{
		return _fieldHandler.getFieldEnd(46);
	}

	public int getEndnoteTextsOffset() 
	{								
		return _fieldHandler.getFieldStart(47);
	}

	public int getEndnoteTextsLength() 
	{
		return _fieldHandler.getFieldEnd(47);
	}

	public int getCommentTextsOffset() 
	{								
		return _fieldHandler.getFieldStart(5);
	}

	public int getCommentTextsLength() 
	{
		return _fieldHandler.getFieldEnd(5);
	}

	/**
	 * Comment ranges use pair 42 for starts and 43 for ends, with tags in pair 37 and authors in
	 * pair 36.
	 */
	public int getCommentRangeStartsOffset() 
	{								
		return _fieldHandler.getFieldStart(42);
	}

	public int getCommentRangeStartsLength() 
	{
		return _fieldHandler.getFieldEnd(42);
	}	

	public int getCommentRangeEndsOffset() 
	{								
		return _fieldHandler.getFieldStart(43);
	}

	public int getCommentRangeEndsLength() 
	{
		return _fieldHandler.getFieldEnd(43);
	}

	public int getCommentRefsOffset() 
	{								
		return _fieldHandler.getFieldStart(4);
	}

	public int getCommentRefsLength() 
	{
		return _fieldHandler.getFieldEnd(4);
	}
	
	public int getCommentAuthorsOffset() 
	{								
		return _fieldHandler.getFieldStart(36);
	}

	public int getCommentAuthorsLength() 
	{
		return _fieldHandler.getFieldEnd(36);
	}	
	
	public int getCommentRangeTagsLength() 
	{
		return _fieldHandler.getFieldEnd(37);
	}

	public int getCommentRangeTagsOffset() 
	{								
		return _fieldHandler.getFieldStart(37);
	}
		
	/**
	 * Text boxes use pair 56 and header text boxes pair 58; pairs 57 and 59 have setters only.
	 */
	public int getTextboxesOffset() 
	{								
		return _fieldHandler.getFieldStart(56);
	}

	public int getTextboxesLength()
	{
		return _fieldHandler.getFieldEnd(56);
	}
	
	public int getHeaderTextboxesOffset() 
	{								
		return _fieldHandler.getFieldStart(58);
	}

	public int getHeaderTextboxesLength()
	{
		return _fieldHandler.getFieldEnd(58);
	}
	
	@Override
	public int getSize() 
	{								
		// For a freshly built word97 block this is 30 + 90 + 746 + 2 = 868 bytes plus the base
		// part.
		return super.getSize() + _shortHandler.getSize() + _longHandler.getSize() + _fieldHandler.getSize() + _newFieldHandler.getSize();
	}
	

	/**
	 * Must follow the stream constructor. It seeks past the base part and reads the four
	 * sub-blocks in write order, replacing any handlers already held.
	 */
	public void load(PoiDocumentStream _phstTblStm) throws EOFStreamException
	{	    
        // super.getSize() is used as the byte offset, so the sub-blocks are read starting right
        // after the base part.
        _phstTblStm.seek(IOLEDataStream.SeekType.begin, super.getSize());
	    _shortHandler = new FIBShortHandler();
	    _shortHandler.read(_phstTblStm);
	    
	    _longHandler = new FIBLongHandler();
	    _longHandler.read(_phstTblStm);	    
	    
	    _fieldHandler = new FIBFieldHandler(_phstTblStm);
	    _newFieldHandler = new FIBNewFieldHandler(_phstTblStm);
	    
        // The version comes from the new-field list. An empty list means word97; entry 0 of 217,
        // 257 or 268 means word2000, word2002 or word2003; any other value falls through to
        // word2007.
        if (_newFieldHandler.getCount() == 0)
	    {
	        _ver = WordVersion.word97;	            
	    }
        else
	    {
	        short val = _newFieldHandler.getShort(0);
	        if (val == 217) 
	        {
			    _ver = WordVersion.word2000 ;	            
	        }
	        else 
        	if (val == 257)
            {
        	    _ver = WordVersion.word2002;	            
            }
	        else if (val == 268)
	        {
	            _ver = WordVersion.word2003;
	        }
	        else
	        {
         	    _ver = WordVersion.word2007;
	        }	    	    
	    }	    	    
	}

	/**
	 * Each setter writes the first or second int of pair n directly, storing the value unchanged
	 * with no check against the stream size.
	 */
	public void setField31Start(int val) 
	{
		_fieldHandler.setFieldStart(31, val);
	}
	
	public void setField31End(int val) 
	{
		_fieldHandler.setFieldEnd(31, val);
	}

	/**
	 * Writes the same start value into pair 1 and pair 0.
	 */
	public void setField0And1Start(int val)
	{
		_fieldHandler.setFieldStart(1, val);
		_fieldHandler.setFieldStart(0, val);
	}

	/**
	 * Long index 10 is the entry that getHeaderTextboxTextLength reads.
	 */
	public void setLong10(int val) {
		_longHandler.setLong(10, val);
	}

	/**
	 * Pairs 16 through 19 and pair 48 are written here, but no getter in this class reads them.
	 */
	public void setField16Start(int val) 
	{
		_fieldHandler.setFieldStart(16, val);
	}
	
	public void setField16End(int val) 
	{
		_fieldHandler.setFieldEnd(16, val);
	}
	
	public void setField18Start(int val) 
	{
		_fieldHandler.setFieldStart(18, val);
	}
	
	public void setField18End(int val) 
	{
		_fieldHandler.setFieldEnd(18, val);
	}

	public void setField48Start(int val) 
	{
		_fieldHandler.setFieldStart(48, val);
	}
	
	public void setField48End(int val) 
	{
		_fieldHandler.setFieldEnd(48, val);
	}

	public void setField19Start(int val) 
	{
		_fieldHandler.setFieldStart(19, val);
	}
	
	public void setField19End(int val) 
	{
		_fieldHandler.setFieldEnd(19, val);
	}
	
	public void setField17Start(int val) 
	{
		_fieldHandler.setFieldStart(17, val);
	}

	public void setField17End(int val) 
	{
		_fieldHandler.setFieldEnd(17, val);
	}		

	public void setField40Start(int val) 
	{
		_fieldHandler.setFieldStart(40, val);
	}

	public void setField40End(int val) 
	{
		_fieldHandler.setFieldEnd(40, val);
	}
	
	public void setField41Start(int val) 
	{
		_fieldHandler.setFieldStart(41, val);
	}

	public void setField41End(int val) 
	{
		_fieldHandler.setFieldEnd(41, val);
	}

	public void setField50Start(int val) 
	{
		_fieldHandler.setFieldStart(50, val);
	}
	
	public void setField50End(int val) 
	{
		_fieldHandler.setFieldEnd(50, val);
	}
	
	public void setField21Start(int val) 
	{
		_fieldHandler.setFieldStart(21, val);
	}

	public void setField21End(int val) 
	{
		_fieldHandler.setFieldEnd(21, val);
	}
	
	public void setField22Start(int val) 
	{
		_fieldHandler.setFieldStart(22, val);
	}

	public void setField22End(int val) 
	{
		_fieldHandler.setFieldEnd(22, val);
	}
	
	public void setField23Start(int val) 
	{
		_fieldHandler.setFieldStart(23, val);
	}

	public void setField23End(int val) 
	{
		_fieldHandler.setFieldEnd(23, val);
	}	
	
	public void setField2Start(int val) 
	{
		_fieldHandler.setFieldStart(2, val);
	}

	public void setField2End(int val) 
	{
		_fieldHandler.setFieldEnd(2, val);
	}

	public void setField3Start(int val) 
	{
		_fieldHandler.setFieldStart(3, val);
	}

	/**
	 * Like setField0And1Start, this writes pairs 1 and 0 together.
	 */
	public void setField0And1End(int val) 
	{
		_fieldHandler.setFieldEnd(1, val);
		_fieldHandler.setFieldEnd(0, val);
	}

	public void setField33Start(int val) 
	{
		_fieldHandler.setFieldStart(33, val);
	}

	public void setField33End(int val) 
	{
		_fieldHandler.setFieldEnd(33, val);
	}

	public void setField12Start(int val) 
	{								
		_fieldHandler.setFieldStart(12, val);
	}

	public void setField12End(int val) 
	{
		_fieldHandler.setFieldEnd(12, val);
	}

	public void setField13Start(int val) 
	{								
		_fieldHandler.setFieldStart(13, val);
	}

	public void setField13End(int val) 
	{
		_fieldHandler.setFieldEnd(13, val);
	}

	public void setField6Start(int val) 
	{								
		_fieldHandler.setFieldStart(6, val);
	}

	public void setField6End(int val) 
	{								
		_fieldHandler.setFieldEnd(6, val);
	}
	
	public void setField73Start(int val)
	{
		_fieldHandler.setFieldStart(73, val);
	}
	
	public void setField73End(int val) 
	{
		_fieldHandler.setFieldEnd(73, val);
	}
	
	public void setField74Start(int val) 
	{		
		_fieldHandler.setFieldStart(74, val);
	}
	
	public void setField74End(int val) 
	{
		_fieldHandler.setFieldEnd(74, val);
	}	

	/**
	 * Pair 91 needs a field array of at least 184 ints.
	 */
	public void setField91End(int val) 
	{
		_fieldHandler.setFieldEnd(91, val);
	}
	
	public void setField91Start(int val) 
	{
		_fieldHandler.setFieldStart(91, val);
	}
	
	public void setField15Start(int val) 
	{
		_fieldHandler.setFieldStart(15, val);
	}

	public void setField15End(int val)
	{
		_fieldHandler.setFieldEnd(15, val);
	}
	
	public void setField11Start(int val) 
	{
		_fieldHandler.setFieldStart(11, val);
	}

	public void setField11End(int val) 
	{
		_fieldHandler.setFieldEnd(11, val);
	}	
	
	/**
	 * Long index 0 has no getter in this class.
	 */
	public void setLong0(int val) 
	{
		_longHandler.setLong(0, val);
	}
	
	
	
    public void setLong3(int val)
    {
        _longHandler.setLong(3, val);    
    }
    
    public void setLong4(int val)
    {
        _longHandler.setLong(4, val);
    }
    
    public void setLong5(int val)
    {
        _longHandler.setLong(5, val);
    }
    
    public void setLong7(int val)
    {
        _longHandler.setLong(7, val);    
    }
    
    public void setLong8(int val)
    {
        _longHandler.setLong(8, val);
    }
    
    public void setLong9(int val)
    {
        _longHandler.setLong(9, val);
    }	

	public void setField86Start(int val) 
	{
		_fieldHandler.setFieldStart(86, val);
	}

	/**
	 * Pair 94 needs a field array of at least 190 ints; word97's 186 ints reach only as far as
	 * pair 92.
	 */
	public void setField94End(int val) 
	{
		_fieldHandler.setFieldEnd(94, val);
	}

	public void setField94Start(int val) 
	{
		_fieldHandler.setFieldStart(94, val);
	}
	
	public void setField56Start(int val) 
	{								
		_fieldHandler.setFieldStart(56, val);		
	}

	public void setField56End(int val)
	{
		_fieldHandler.setFieldEnd(56, val);
	}
	
	public void setField75Start(int val) 
	{								
		_fieldHandler.setFieldStart(75, val);
	}

	public void setField75End(int val)
	{
		_fieldHandler.setFieldEnd(75, val);
	}
	
	public void setField57Start(int val) 
	{								
		_fieldHandler.setFieldStart(57, val);		
	}

	public void setField57End(int val)
	{
		_fieldHandler.setFieldEnd(57, val);
	}

	public void setField58Start(int val) 
	{								
		_fieldHandler.setFieldStart(58, val);		
	}

	public void setField58End(int val)
	{
		_fieldHandler.setFieldEnd(58, val);
	}
	

	public void setField76Start(int val)
	{
		_fieldHandler.setFieldStart(76, val);
	}

	public void setField76End(int val)
	{
		_fieldHandler.setFieldEnd(76, val);
	}

	public void setField59Start(int val)
	{
		_fieldHandler.setFieldStart(59, val);
	}

	public void setField59End(int val)
	{
		_fieldHandler.setFieldEnd(59, val);
	}


	public void setField3End(int val) 
	{
		_fieldHandler.setFieldEnd(3, val);
	}

	public void setField46Start(int val) 
	{								
		_fieldHandler.setFieldStart(46, val);
	}

	public void setField46End(int val) 
	{
		_fieldHandler.setFieldEnd(46, val);
	}

	public void setField47Start(int val) 
	{								
		_fieldHandler.setFieldStart(47, val);
	}

	public void setField47End(int val) 
	{
		_fieldHandler.setFieldEnd(47, val);
	}

	public void setField5Start(int val) 
	{								
		_fieldHandler.setFieldStart(5, val);
	}

	public void setField5End(int val) 
	{
		_fieldHandler.setFieldEnd(5, val);
	}

	public void setField42Start(int val) 
	{								
		_fieldHandler.setFieldStart(42, val);
	}

	public void setField42End(int val) 
	{
		_fieldHandler.setFieldEnd(42, val);
	}	

	public void setField43Start(int val) 
	{								
		_fieldHandler.setFieldStart(43, val);
	}

	public void setField43End(int val) 
	{
		_fieldHandler.setFieldEnd(43, val);
	}

	public void setField4Start(int val) 
	{								
		_fieldHandler.setFieldStart(4, val);
	}

	public void setField4End(int val) 
	{
		_fieldHandler.setFieldEnd(4, val);
	}
	
	public void setField36Start(int val) 
	{								
		_fieldHandler.setFieldStart(36, val);
	}

	public void setField36End(int val) 
	{
		_fieldHandler.setFieldEnd(36, val);
	}


	/**
	 * Pairs 24, 30, 32 and 51 can only be set here; no getter in this class reads them.
	 */
	public void setField24End(int val) {
		_fieldHandler.setFieldEnd(24, val);
	}

	public void setField24Start(int val) {
		_fieldHandler.setFieldStart(24, val);
	}

	public void setField32End(int val) {
		_fieldHandler.setFieldEnd(32, val);
	}

	public void setField32Start(int val) {
		_fieldHandler.setFieldStart(32, val);
	}
	
	public void setField30End(int val) {
		_fieldHandler.setFieldEnd(30, val);
	}

	public void setField30Start(int val) {
		_fieldHandler.setFieldStart(30, val);
	}


	public void setField51End(int val) {
		_fieldHandler.setFieldEnd(51, val);
	}


	public void setField51Start(int val) {
		_fieldHandler.setFieldStart(51, val);
	}

	
	public void setField37End(int val)
	{
		_fieldHandler.setFieldEnd(37, val);		
	}
	
	public void setField37Start(int val)
	{		
		_fieldHandler.setFieldStart(37, val);
	}
	
	
	/**
	 * Second int of pair 86; setField86Start sets the first.
	 */
	public void setField86End(int val) 
	{
		_fieldHandler.setFieldEnd(86, val);
	}
}
