/*
 * Holds a list of ArrayElements and converts it to and from a packed array. The packed form is a
 * 6-byte header (element count, a second count and element size, each 16-bit little-endian)
 * followed by the elements back to back. The constructor decodes through the given factory, and
 * getData encodes with each element's own writeTo.
 */
package com.fenlerel.office.word.convert.doc.escher.document;

import java.io.Serializable;
import java.util.ArrayList;

public class IMsoArray implements Serializable {
	
	private static final long serialVersionUID = 8655383500869502382L;
	
	public IMsoArray() {
		_elements = new ArrayList<ArrayElement>();
	}
	
	public IMsoArray(ArrayElementFactory factory, byte[] buffer) {
		_elements = new ArrayList<ArrayElement>();
		// A buffer shorter than 6 bytes gives an empty array. The count is read as a signed short,
		// so counts of 0x8000 and above come out negative and no elements are read.
		if (buffer.length >= 6) {
			int numberElem = (short)((buffer[0] & 0xff) | (buffer[1] & 0xff) << 8);
			short dataNum = (short)((buffer[2] & 0xff) | (buffer[3] & 0xff) << 8);
			int elemSize = (buffer[4] & 0xff) | (buffer[5] & 0xff) << 8;
			// 0xFFF0 stands for 4-byte elements
			int size = (elemSize == 0xFFF0) ? 4 : elemSize;
			ArrayElement elem;
			int bufferIndex;
			int i;
			// Stops after numberElem elements, when the next element would not fit in the buffer,
			// or immediately when size is 0. Elements the factory rejects with null are skipped.
			for (bufferIndex = 6, i=0; size > 0 && bufferIndex <= buffer.length - size && i<numberElem; bufferIndex += size, i++) {
				elem = factory.readFrom(buffer, bufferIndex, size);
				if (elem != null) {
					_elements.add(elem);
				}
			}
		}
	}
	
	public void add(ArrayElement e) {
		_elements.add(e);
	}
	
	/**
	 * Returns null when the list is empty. The first element's size is used for every element, and
	 * the buffer is allocated before size is replaced by 0xFFF0, so 4-byte elements still get 4
	 * bytes each. For example, three 2-byte PathElements give 12 bytes starting 03 00 03 00 02 00.
	 */
	public byte[] getData() {
		byte[] data;
		if (_elements.size() > 0) {
			short num = (short) _elements.size();
			short dataNum = (short) _elements.size();
			short size = _elements.get(0).getRecordSize();
			data = new byte[num * size + 6];
			
			if (size == 4) {
				size = (short) 0xFFF0;
			}

			data[0] = (byte)((0x00FF & num) >> 0);
			data[1] = (byte)((0xFF00 & num) >> 8);
			
			data[2] = (byte)((0x00FF & dataNum) >> 0);
			data[3] = (byte)((0xFF00 & dataNum) >> 8);
			
			data[4] = (byte)((0x00FF & size) >> 0);
			data[5] = (byte)((0xFF00 & size) >> 8);
			
			int bufferIndex = 6;
			for (ArrayElement e : _elements) {
				e.writeTo(data, bufferIndex);
				bufferIndex += e.getRecordSize();
			}
		} else {
			data = null;
		}
		
		return data;
	}
	
	/**
	 * Returns the live list, so changes made through it show up in getData.
	 */
	public ArrayList<ArrayElement> getElements() {
		return _elements;
	}

	/** Same as getElements. */
	public ArrayList<ArrayElement> getItems() {
		return _elements;
	}
	
	@Override
	public String toString() {
        return _elements.toString();
    }
	
	protected ArrayList<ArrayElement> _elements;
}
