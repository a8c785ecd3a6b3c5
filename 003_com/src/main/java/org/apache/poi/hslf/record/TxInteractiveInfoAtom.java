package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * An atom record that stores the start and end index of an interactive text range.
 */
public class TxInteractiveInfoAtom extends RecordAtom {
    private byte[] header = new byte[8];
    
    private byte[] _data;
    

    public TxInteractiveInfoAtom() {
        _data = new byte[8];
        
        LittleEndian.putShort(header,2,(short)getRecordType());
        LittleEndian.putInt(header,4,_data.length);
    }

    protected TxInteractiveInfoAtom(byte[] source, int start, int len) {

        // Get the header
        System.arraycopy(source, start, header, 0, 8);

        _data = new byte[len-8];
        System.arraycopy(source, start+8, _data, 0, len-8);
    }

    	/**
    	 * Sets the start index stored in this atom.
    	 *
    	 * @param id the start index
    	 */
	    public void setStartIndex(int id) {
	        LittleEndian.putInt(_data, 0, id);
    }

    	/**
    	 * Returns the start index stored in this atom.
    	 *
    	 * @return the start index
    	 */
    public int getStartIndex() {
	    return LittleEndian.getInt(_data,0);
	}

    /**
     * Returns the record type.
     *
     * @return the record type.
     */
	    @Override
	    public long getRecordType() { return RecordTypes.TxInteractiveInfoAtom.typeID; }
	    public int getEndIndex() {
	        return LittleEndian.getInt(_data,4);
	    }

    /**
     * Returns the number of bytes saved by this record type
     * (header+data).
     *
     * @return the number of bytes.
     */
    @Override
    public int getSize() { return header.length + _data.length; }
	    /**
	     * Writes the header and the data to the given stream.
	     */
	    @Override
	    public void writeOut(OutputStream out) throws IOException {
	       out.write(header);
	       out.write(_data);
    }

    public void setEndIndex(int i) {
        LittleEndian.putInt(_data, 4, i);
    }
}
