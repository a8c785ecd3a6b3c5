/*
 * Models an auto-filter record (id 0x9E) for one column: a column index, a flags word and two
 * 10-byte DOPER blocks, each followed by a string when its first byte is 6. The stream constructor
 * reads these in file order, and getRecordSize and serialize rebuild the same layout. Before the
 * blocks are copied out, serialize stores each string's length into byte 6 of its DOPER. Flag bits
 * drive the getters: bits 0-1 the join, 0x10 top-N mode, 0x20 top versus bottom, 0x40 percent, and
 * bits 7 up the N count.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

public class AutoFilterRecord extends Record implements Cloneable {

	public final static short sid = 0x9e;
	
	protected short colIndex = 0;
    protected short flags = 0;
    /**
     * Fixed at 10 bytes; the setters copy into these arrays rather than replace them, so the
     * length never changes.
     */
    protected byte[] doper1 = new byte[10];
    protected byte[] doper2 = new byte[10];
    protected String doper1Str = null;
    protected String doper2Str = null;

    
	public AutoFilterRecord() {
		super();
	}

	/**
	 * A string's length comes from byte 6 of its DOPER, and an option byte of 0 selects one string
	 * read while any other value selects the other. If any read throws, the fields not yet read
	 * keep their defaults.
	 */
	public AutoFilterRecord(RecordInputStream in) {
		super();
		try{
			colIndex = in.readShort();
	        flags = in.readShort();
	        in.A(doper1, 0, 10);
	        in.A(doper2, 0, 10);
	        
	        if(hasDoper1Str()){
	            byte optionFlags = in.readByte();
	            // Masking makes the length unsigned, from 0 to 255.
	            short strLen = (short) (doper1[6] & 0xFF);
	            if(optionFlags == 0) {
	                doper1Str = in.Dj(strLen);
	            } else {
	                doper1Str = in.Di(strLen);
	            }
	        }
	        if(hasDoper2Str()){
	            byte optionFlags = in.readByte();
	            short strLen = (short) (doper2[6] & 0xFF);
	            if(optionFlags == 0) {
	                doper2Str = in.Dj(strLen);
	            } else {
	                doper2Str = in.Di(strLen);
	            }
	        }
		}catch(Throwable exc){
		}
	}

    /**
     * Type byte 6 in a DOPER marks a block followed by a string.
     */
    private boolean hasDoper1Str(){
        return doper1[0] == 6;
    }
	
    private boolean hasDoper2Str(){
        return doper2[0] == 6;
    }
	
	/**
	 * Copies the first 10 bytes. A shorter or null array stops the copy quietly, keeping whatever
	 * bytes were already copied.
	 */
	public void setDoper1(byte[] doper1){
		try{
			for(int i = 0;  i < 10; ++i){
				this.doper1[i] = doper1[i];
			}
		}catch(Throwable exc){
		}
	}

	public void setDoper2(byte[] doper2){
		try{
			for(int i = 0; i < 10; ++i){
				this.doper2[i] = doper2[i];
			}
		}catch(Throwable exc){
		}
	}

    public void setColIndex(short col){
        this.colIndex = col;
    }

    public void setFlags(short flags){
        this.flags = flags;
    }
    
	/**
	 * The DOPER arrays are duplicated, so editing the copy does not touch this record. The strings
	 * are shared, which is harmless because Java strings are immutable.
	 */
	public AutoFilterRecord copy() {
		int i;
		AutoFilterRecord autoFilterRecord = new AutoFilterRecord();
		autoFilterRecord.colIndex = this.colIndex;
		autoFilterRecord.flags = this.flags;
        for(i = 0; i < 10; ++i){
            autoFilterRecord.doper1[i] = this.doper1[i];
        }        
        for(i = 0; i < 10; ++i){
            autoFilterRecord.doper2[i] = this.doper2[i];
        }
        autoFilterRecord.doper1Str = this.doper1Str;
        autoFilterRecord.doper2Str = this.doper2Str;
        
		return autoFilterRecord;
	}

	/**
	 * Off when both join bits (0x3) are zero.
	 */
	public boolean isFilterOff(){
        return (flags & (short)0x3) == 0; 
    }
	
	@Override
	public short getSid() {
		return sid;
	}

	@Override
	public Record aUk() {
		return copy();
	}

	@Override
	public RecordBase aUl() {
		return copy();
	}
    
    /**
     * Returns the internal array itself, or null in top-N mode.
     */
    public byte[] getDoper1(){
    	if( isTop10Filter() )
    		return null;
        return doper1;
    }
	
    public String getDoper1Str(){
        if(isTop10Filter())
            return null;    	
        return doper1Str;
    }

    public byte[] getDoper2(){
    	if( isTop10Filter() )
    		return null;
		return doper2;
    }

    public String getDoper2Str(){
        if(isTop10Filter())
            return null;    	
        return doper2Str;
    }
    
    public boolean isTop10Filter(){
        return (flags & (short)0x10) != 0; 
    }

    public boolean isTopFilter(){
        return (flags & (short)0x20) != 0; 
    }

    /**
     * True only when the join bits equal exactly 1.
     */
    public boolean isOrCondition(){
        return (flags & (short)0x03) == 1; 
    }

    public boolean isPercentFilter(){
        return (flags & (short)0x40) != 0; 
    }

    /**
     * For example, flags 0x0530 masks to 0x0500, and shifting right by 7 gives 10.
     */
    public int getTopN(){
        return (flags & 0xFF80) >> 7;
    }
    
	/**
	 * Each string adds one option byte plus two bytes per character. With "abc" after DOPER 1, the
	 * size is 28 + 1 + 6 = 35.
	 */
	@Override
	public int getRecordSize() {
		// record header, column index, flags and the two DOPER blocks
		int recSize = 4 + 2 + 2 + 10 + 10;
		if(hasDoper1Str()){
			recSize++;
			if(doper1Str != null){
				recSize += doper1Str.length() * 2;
			}
		}
		if(hasDoper2Str()){
			recSize++;
			if(doper2Str != null){
				recSize += doper2Str.length() * 2;
			}
		}
		return recSize;
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public int serialize(int offset, byte[] data) {
		int i;
		// 18 is where DOPER 2 starts: 4 header bytes, 2 column, 2 flags and 10 for DOPER 1.
		int curPos = 8 + 10;
		int length;
		
		LittleEndian.a(data, offset + 0, sid);
		LittleEndian.a(data, offset + 2, (short) (getRecordSize() - 4));
		LittleEndian.a(data, offset + 4, colIndex);
		LittleEndian.a(data, offset + 6, flags);
        
    	// Runs before the arraycopy below so that the written byte 6 matches the string; the cast
    	// keeps only the low 8 bits of the length.
    	if( hasDoper1Str() ){
    		doper1[6] = 0;
    		if(doper1Str != null){
    			doper1[6] = (byte) doper1Str.length();
    		}
    	}
    	    	
    	if( hasDoper2Str() ){
    		doper2[6] = 0;
    		if(doper2Str != null){
    			doper2[6] = (byte) doper2Str.length();
    		}
    	}
    	
        System.arraycopy(doper1, 0, data, offset + 4 + 4, 10);
        System.arraycopy(doper2, 0, data, offset + curPos, 10);
        curPos += 10;
        
        // Option byte 1 marks a string written two bytes per character; 0 marks one with no
        // characters.
        if(hasDoper1Str()){
        	if(doper1Str != null){
        		data[offset + curPos] = 1;
        		length = doper1Str.length();
        		for( i = 0; i < length; ++i){
        			LittleEndian.E(data, offset + curPos + 1, doper1Str.charAt(i));
        			curPos += 2;
        		}
        	}else{
                data[offset + curPos] = 0;        		
        	}
        	curPos++;
        }
        
        if(hasDoper2Str()){
        	if(doper2Str != null){
        		data[offset + curPos] = 1;
        		curPos++;
        		length = doper2Str.length();
        		for( i = 0; i < length; ++i){
        			LittleEndian.E(data, offset + curPos, doper2Str.charAt(i));
        			curPos += 2;
        		}
        	}else{
                data[offset + curPos] = 0;        		
        		curPos++;
        	}
        }
        
        // End position counted from offset.
        return curPos;
	}
    
    public void setDoper1Str(String s){
        doper1Str = s;
    }

    public void setDoper2Str(String s){
        doper2Str = s;
    }
    
	/**
	 * The column index is labelled colsCount, and both strings are appended as they are, with no
	 * label.
	 */
	@Override
	public String toString(){
		StringBuffer stringBuffer = new StringBuffer(); 
		
		stringBuffer.append("[")
					.append("AutoFilterRecord")
					.append("]")
					.append(" (0x")
					.append(Integer.toHexString(sid).toUpperCase() + ")")
					.append("\n")
						;
		stringBuffer.append("  colsCount=")
					.append(colIndex)
					.append("\n")
					;
		stringBuffer.append("  flags=")
					.append(flags)
					.append("\n")
					;
        if(doper1Str != null)
            stringBuffer.append(doper1Str);
        if(doper2Str != null)
            stringBuffer.append(doper2Str);

		stringBuffer.append("[/")
					.append("AutoFilterRecord")
					.append("]\n")
					;
		
		return stringBuffer.toString();
	}

	public int getColIndex() {
		return this.colIndex;
	}

}
