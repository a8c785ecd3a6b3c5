/*
 * Record pairing an int modifier type with a float value in an 8-byte body after an 8-byte header.
 * One constructor builds the bytes from its arguments. The other copies them from a source and
 * reads both values back. writeOut emits the header and body unchanged.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * Atom holding a modifier type and its value.
 *
 *
 */
public class ModifierAtom extends BinaryRecord {
	private int _type;
	private float value;
	private byte[] header;
	private byte[] _data;      

	public ModifierAtom(int type, float value) {
		this._type = type;
		this.value = (float)value;
		header = createHeader(0, 0, (int)getRecordType(), 8);
		_data = new byte[8];
		LittleEndian.X(_data,_type);
		LittleEndian.a(_data,4,this.value);
	}
	protected ModifierAtom(byte [] data, int offset, int length) {
		// Get the header
		header = new byte[8];
		System.arraycopy(data,offset,header,0,8);

		// Get the record data
		_data = new byte[length-8];
		// A length under 8 makes the array size negative, which throws NegativeArraySizeException.
		System.arraycopy(data,offset+8,_data,0,length-8);
		
		_type = LittleEndian.ax(_data);
		value = LittleEndian.V(_data,4);
	}
	
	@Override
	public long getRecordType() { return RecordTypes.TimeModifierAtom.typeID; }
	@Override
	public void writeOut(OutputStream out) {
		try {
    		out.write(header);
		out.write(_data); }
    	catch (IOException e) {throw rethrow(e);}
	}
	/**
	 * For a newly built atom this is 8 + 8 = 16.
	 */
	@Override
	public int getSize() { return header.length+_data.length; }

	public int getType() { return _type; }
	public float getValue() { return value; }
	public String toString(int indent) {
	    // Indents one level deeper than the given indent.
	    return indent(indent + 1) + this.getClass().getSimpleName()
			+ " {_type=" + _type + ", _value=" + value + "}\n";
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
