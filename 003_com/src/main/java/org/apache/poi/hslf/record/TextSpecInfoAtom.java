package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.util.LittleEndian;

public class TextSpecInfoAtom extends RecordAtom {
	private byte[] header = new byte[8];
	private byte[] _data;

	/* One run; each value stays -1 unless its bit is set in the mask */
	public static class TextSpecInfoRun {
		protected int mask;
		protected int len;
		protected short value0 = -1;
		protected short value1 = -1;
		protected short value2 = -1;
	}

	/** Create a new TextSpecInfo atom from the given slice of data */
	protected TextSpecInfoAtom(byte[] source, int start, int len) {
		// Get the header
		System.arraycopy(source, start, header, 0, 8);

		// Grab the record data
		_data = new byte[len-8];
		System.arraycopy(source, start+8, _data, 0, len-8);
	}

	/**
	 * Returns the type of this record
	 *
	 * @return the type of this record
	 */
	@Override
	public long getRecordType() { return RecordTypes.TextSpecInfoAtom.typeID; }

	/**
	 * Sum of the lengths of all runs.
	 */
	public int getTotalLength() {
		int totlen = 0;
		TextSpecInfoRun[] runs = getRuns();
		for(int i=0; i<runs.length; i++) {
			totlen += runs[i].len;
		}
		return totlen;
	}


	/**
	 * Get the entries in this list
	 */
	public TextSpecInfoRun[] getRuns() {
		List<TextSpecInfoRun> runsA = new ArrayList<>();
		// order in which the masked values follow the run header
		int[] mapping = {1,0,2};

		int pos=0;
		while(pos + 8 <= _data.length) {
			TextSpecInfoRun run = new TextSpecInfoRun();
			run.len = LittleEndian.getInt(_data, pos);            pos += 4;
			run.mask = LittleEndian.getInt(_data, pos);           pos += 4;

			for (int k = 0; k < mapping.length; k++) {
				if ((run.mask & (1 << mapping[k])) != 0 && pos + 2 <= _data.length) {
					switch(mapping[k]) {
						case 0: run.value0 = LittleEndian.getShort(_data, pos); pos += 2; break;
						case 1: run.value1 = LittleEndian.getShort(_data, pos); pos += 2; break;
						case 2: run.value2 = LittleEndian.getShort(_data, pos); pos += 2; break;
					}
				}
			}

			runsA.add(run);
		}

		return runsA.toArray(new TextSpecInfoRun[runsA.size()]);
	}

	/* ********************** writing methods follow ********************* */

	/**
	 * Return the record size of this record, including the headers.
	 */
	@Override
	public int getSize() {
		return header.length + _data.length;
	}

	/**
	 * Write the contents of the record back, so it can be written
	 * to disk
	 *
	 * @param out the stream to write to.
	 */
	@Override
	public void writeOut(OutputStream out) throws IOException {
		out.write(header);
		out.write(_data);
	}

	/**
	 * Replace the data with a single run of the given length.
	 *
	 * @param newRunLength replacement for the single run
	 */
	public void reset(int newRunLength) {
		// run length = 4, mask = 4, one value = 2 = 10
		_data = new byte[10];
		// Set the run length
		LittleEndian.putInt(_data, 0, newRunLength);

		// mask = 1
		LittleEndian.putInt(_data, 4, 1);
		// value = 0
		LittleEndian.putShort(_data, 8, (short)0);

		LittleEndian.putInt(header, 4, _data.length);
	}
}
