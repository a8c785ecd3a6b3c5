/*
 * Holds the records of the document's record stream and a directory that maps one-based keys to
 * positions in the record list, with -1 marking a free key. The constructor reads the records
 * before matching the directory entries to them by stream offset. Callers then add, replace or
 * remove records, and writeTo writes the records back, gives each its new offset and rebuilds the
 * directory entries from the list.
 */
package org.apache.poi.hslf.c;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.crypto.EncryptingOutputStream;
import com.fenlerel.office.crypto.Rc4CipherState;
import com.fenlerel.office.crypto.Rc4Key;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.util.DebugFlags;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.poi.POIException;
import org.apache.poi.a.k;
import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.picture.PictureData;
import org.apache.poi.hslf.record.az;
import org.apache.poi.poifs.filesystem.POIFSFileNotFoundException;
import org.apache.poi.poifs.filesystem.d;
import org.apache.poi.util.LittleEndian;

class b {
	private IntArrayList recordIndex;
	private ArrayList<a> records;
	private az persistRecord;
	
	private HSLFSlideShow document;
	
	b(az persistRecord, HSLFSlideShow document) {
		this.persistRecord = persistRecord;
		this.document = document;
		loadRecords();
		loadIndex();
	}

	/**
	 * Walks the entries from last to first. An entry with a positive reference count points at the
	 * last record whose offset equals its own, and any other entry gets -1.
	 */
	private void loadIndex() {
		int count = persistRecord.getNumberOfEntries();
		if (count > 0) {
			recordIndex = new IntArrayList(count);
			recordIndex.setSize(count);
		} else {
			recordIndex = null;
		}
		while (count > 0) {
			PictureData rec;
			org.apache.poi.a.c pd = persistRecord.zK(--count);
			
			int index = -1;
			// search backwards for the record stored at the entry's offset
			if (pd.aGH() > 0) {
				for (int i = records.size(); --i >= 0; ){
					if ( (rec = (PictureData) records.get(i)) != null && rec.getOffset() == pd.getOffset() ) {
						rec.setRefCount(pd.aGH());
						index = i;
						break;
					}
				}
			}
			recordIndex.set(count, index);
		}
		persistRecord.aNd();
	}

	private void loadRecords() {
		records = new ArrayList<a>();
		d docStream;
		try{
			docStream = document.aIb();
		}catch (POIFSFileNotFoundException e){
			//the document might not have this stream
			return; 
		}catch (POIException e){
			throw new FileCorruptedException();
		}
		Rc4CipherState rc4 = null;
		Rc4Key rc4Key = document.aHP();
		if (rc4Key != null)
			rc4 = new Rc4CipherState(rc4Key);
		
		byte[] recHeaderSrc = new byte[8];
		// offp holds each record's start: a 100-byte body at offset 0 puts the next header at 108.
		// Reading stops once fewer than 8 bytes remain.
		for (int offp = 0; docStream.available() >= recHeaderSrc.length;) {
			docStream.read(recHeaderSrc);
			byte[] recHeader = recHeaderSrc;
			if (rc4 != null) {
				// recHeader is the same array, so decrypting in place from block 0 lets the parse
				// below see plain bytes.
				rc4.setBlockIndex(0);
				rc4.cryptAll(recHeaderSrc);
			}
			int type = LittleEndian.P(recHeader, 2);
			int size = LittleEndian.Q(recHeader, 4);
			// A null from create drops the record, while offp still advances past it.
			if (size < 0)
				throw new FileCorruptedException();
			docStream.skip(size);
			PictureData rec = PictureData.create(type, document, offp, size, null);
			offp += recHeaderSrc.length + size;
			if (rec != null)
				records.add(rec);
		}
	}

	private void writePersistDirectory() throws IOException {
		int directorySize = recordIndex == null ? 0 : recordIndex.size();
		persistRecord.aNd();
		k pd = persistRecord.aNe();
		// Count above a low nibble of 0xF: three entries give 0x3F.
		short record_info = (short) (0xf |
				(directorySize << 4));

		pd.W(record_info);
		for (int i = 0; i < directorySize; ++i) {

			org.apache.poi.a.c pde = new org.apache.poi.a.c();
			int index = recordIndex.get(i);
			pde.X((short) -4089); 
			if (index >= 0) {
				PictureData rec = (PictureData) records.get(index);
				if (rec != null) {
					short type = rec.PA();
					int recordSize = rec.getTotalSize();
					short recordType = (short) (2
							| (type << 4));
					pde.W(recordType);
					pde.setSize(recordSize);
					pde.N(rec.aQh());
					pde.B((byte) type);
					pde.A((byte) type);
					if (type == 2)
						pde.B((byte)4);
					else if (type == 3)
						pde.B((byte)4);
					else if (type == 4)
						pde.A((byte)3);
						
					pde.setOffset(rec.getOffset());
					pde.xS(rec.getRefCount());
				}
			} else {
				pde.W((short)0x2); 
				pde.xS(0);
			}
			
			pd.b(pde);
		}		
	}
	
	a getRecord(int key) {
		// Key 1 maps to directory slot 0. Out-of-range keys, free slots and removed records all
		// return null.
		--key;
		//keys start at 1
		if (recordIndex != null &&
				key >= 0 && key < recordIndex.size()) {
			int ind = recordIndex.get(key);
			if (ind >= 0 && ind < records.size())
				return records.get(ind);
		}
		return null;
	}

	void removeRecord(int key) {
		a oldAtom = getRecord(key);
		if (oldAtom != null) {
			oldAtom.decrementRefCount();
		}
		
		// The list slot is nulled, not removed, so the positions the directory holds for other
		// keys stay valid.
		--key;
		//keys start at 1
		if (recordIndex != null &&
				key >= 0 && key < recordIndex.size()) {
			int ind = recordIndex.get(key);
			if (ind >= 0 && ind < records.size())
				records.set(ind, null);
		}
	}
	
	/**
	 * Replaces one of the records with some new record.
	 * @param oldRec record to be replaced
	 * @param newRec new record (in whose places oldRec will be)
	 */
	public void replaceRecord(a oldRec, a newRec){
		for (int i = 0; i< records.size(); ++i){
			if (records.get(i) == oldRec){
				records.set(i, newRec);
				break;
			}
		}
	}
	
	int getRecordsSize() throws IOException {
        int result = 0;
		if (records != null) for (int i = 0; i < records.size(); ++i) {
			if (records.get(i) != null)
				result += records.get(i).getTotalSize();
		}
        return result;
	}
	boolean hasRecords() {
		return records != null && records.size() > 0;
	}
	int addRecord(a me) {
		// The directory starts with one free slot, so the first new record gets key 1 and the next
		// gets key 2.
		if (recordIndex == null){
			recordIndex = new IntArrayList(1);
			recordIndex.add(-1);
		}
		// A record already listed (matched by identity) gets back the key pointing to it; a new
		// one takes the highest free key or a new last key. The count rises on every call.
		int firstFreeInd = recordIndex.size()-1;
		int ind = records.size() - 1;
		while(ind >= 0 && me != records.get(ind))
			--ind;
		
		if(ind >= 0){
			while(firstFreeInd >= 0 && recordIndex.get(firstFreeInd) != ind)
				--firstFreeInd;
		} else {
			records.add(me);
			ind = records.size() - 1;
			while(firstFreeInd >= 0 && recordIndex.get(firstFreeInd) >= 0)
				--firstFreeInd;
			
			if(firstFreeInd >= 0) {
				recordIndex.set(firstFreeInd, ind);
			} else {
				recordIndex.add(ind);
				firstFreeInd = recordIndex.size()-1;
			}
		}
		DebugFlags.assertTrue(me != null);
		me.incrementRefCount();
		assert getRecord(1 + firstFreeInd) == me;
		return 1 + firstFreeInd;
	}
	void writeTo(OutputStream os) throws IOException {
		int recordLocation = 0;
		if (records != null) {
			//get encryption key
			OutputStream out;
			Rc4Key rc4Key = document.aHP();
			if(rc4Key != null)
				out = new EncryptingOutputStream(os, rc4Key); 
			else 
				out = os;
			
			for (int i = 0; i < records.size(); ++i) {
				a b =  records.get(i);
				if (b != null) {
					// Null slots add nothing, so offsets stay contiguous.
					int recordSize = b.h(out);
					// The replacement gets the stored type, the new location and the written
					// length minus the header, with the old record as source.
					records.set(i, PictureData.create(b.PA() + 61464, document, recordLocation, recordSize - 8, b));
					recordLocation += recordSize;
				}
			}
		}
		
		// Runs after the loop because the directory entries take each record's offset, which must
		// already be the new location.
		writePersistDirectory();
	}
}
