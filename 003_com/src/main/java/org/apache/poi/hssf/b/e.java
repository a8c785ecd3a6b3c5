package org.apache.poi.hssf.b;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.util.LittleEndian;

/**
 * Defines the location of an array of rectangular cell ranges
 */
public final class e {
	private final List _list;

	public e() {
		_list = new ArrayList();
	}

	/**
	 * Construct a list and read its contents from the supplied record stream
	 *
	 * @param in the stream to read from.
	 */
	public e(org.apache.poi.hssf.record.RecordInputStream in) {
		// The count comes first. Each range then checks its own length and throws when the data
		// runs short.
		int nItems = in.eV();
		_list = new ArrayList(nItems);
		for (int i = 0; i < nItems; i++) {
			b cra = new b(in);
			_list.add(cra);
		}
	}

	public static int FU(int numberOfRanges) {
		// Two bytes for the count plus 8 per range: 3 ranges take 26 bytes.
		return 2 + b.FU(numberOfRanges);
	}

	public b FW(int index) {
		return (b) _list.get(index);
	}

	public int bmV() {
		return _list.size();
	}

	public e bmW() {
		e result = new e();
		int i = 0, l = _list.size();
		for (; i < l; ++i)
			result.s(((b) _list.get(i)).bmO());
		return result;
	}

	public b[] bmX() {
		b[] retObj = new b[_list.size()];
		_list.toArray(retObj);
		return retObj;
	}

	/**
	 * @param array_1_based is *not* array 1 based
	 */
	public int g(int offset, byte[] array_1_based) {
		int k = offset;
		int size = _list.size();
		// The count goes at offset and the ranges start 2 bytes after it. The return value is
		// computed from the list size, not from k.
		LittleEndian.E(array_1_based, offset, size);
		k += 2;
		for (int i = 0; i < size; i++) {
			b cra = (b) _list.get(i);
			k += cra.g(k, array_1_based);
		}
		return getSize();
	}

	public int getSize() {
		return FU(_list.size());
	}

	public void s(b range) {
		_list.add(range);
	}

}
