/*
 * Keeps a document's picture records in load order in fhy and maps the picture entries of the
 * record list fhw to them through fhx, where each entry holds a position in fhy or -1. The
 * constructor loads the records with bvq and only then builds the map with bvp, because matching
 * goes by stream offset. Pictures are addressed by 1-based ids: FT looks one up, b registers a
 * record and returns its id, FU releases one. n writes all records back and calls bvr to rebuild
 * the entry list in fhw from fhx.
 */
package org.apache.poi.hslf.b;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.crypto.Decryptor;
import com.fenlerel.office.crypto.EncryptingOutputStream;
import com.fenlerel.office.crypto.EncryptionKey;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.util.DebugFlags;

import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.poi.POIException;
import org.apache.poi.hslf.b_2;
import org.apache.poi.hslf.record.bb;
import org.apache.poi.poifs.filesystem.POIFSFileNotFoundException;
import org.apache.poi.util.LittleEndian;

class h {
    private ArrayList<g> fhy;
    private IntArrayList fhx;
    private b_2 eXh;
    private bb fhw;

    h(bb recordList, b_2 document) {
        this.fhw = recordList;
        this.eXh = document;
        bvq();
        bvp();
    }

    // Maps each picture entry to the loaded record at the same offset
    private void bvp() {
        int count = this.fhw.brS();
        // With no entries the map stays null, which FT, FU and bvr treat as empty.
        if (count > 0) {
            this.fhx = new IntArrayList(count);
            this.fhx.setSize(count);
        } else {
            this.fhx = null;
        }
        // An entry with bkY() of 0 or less, or with no loaded record at its offset, maps to -1; a
        // matching record takes bkY() as its count.
        for (int i = count - 1; i >= 0; i--) {
            int referenceIndex;
            org.apache.poi.a.c pictureRecord = this.fhw.EU(i);
            if (pictureRecord.bkY() > 0) {
                for (referenceIndex = this.fhy.size() - 1; referenceIndex >= 0; referenceIndex--) {
                    org.apache.poi.hslf.a.m record = (org.apache.poi.hslf.a.m) this.fhy.get(referenceIndex);
                    if (record != null && record.getOffset() == pictureRecord.getOffset()) {
                        record.FS(pictureRecord.bkY());
                        break;
                    }
                }
            } else {
                referenceIndex = -1;
            }
            this.fhx.set(i, referenceIndex);
        }
        this.fhw.brT();
    }

    private void bvq() {
        int offset = 0;
        this.fhy = new ArrayList();
        org.apache.poi.poifs.filesystem.d dirInput;
        // A missing picture stream leaves the list empty; any other read error is reported as a
        // corrupted file.
        try {
            dirInput = this.eXh.bmr();
        } catch (POIFSFileNotFoundException e) {
            return;
        } catch (POIException e2) {
            throw new FileCorruptedException();
        }
        EncryptionKey encryption = this.eXh.bme();
        Decryptor decrypt = encryption == null ? null : new Decryptor(encryption);
        byte[] header = new byte[8];
        while (dirInput.available() >= header.length) {
            dirInput.read(header);
            if (decrypt != null) {
                // Only the 8-byte header is decrypted, starting from position 0 of the decryptor
                // each time; the data is skipped unread.
                decrypt.seek(0);
                decrypt.decrypt(header);
            }
            int recordOffset = offset;
            offset += 2;
            int recordType = LittleEndian.R(header, 2);
            int recordSize = LittleEndian.S(header, 4);
            // offset is now past the 8-byte header and advances by the data size below, so records
            // of 100 and 50 bytes start at 0 and 108.
            offset = offset + 2 + 4;
            if (recordSize >= 0) {
                dirInput.skip(recordSize);
                org.apache.poi.hslf.a.m record = org.apache.poi.hslf.a.m.a(recordType, this.eXh, recordOffset, recordSize, null);
                // Records that m.a does not build are not kept, but their bytes still count toward
                // later offsets.
                if (record != null) {
                    this.fhy.add(record);
                }
                offset += recordSize;
            } else {
                throw new FileCorruptedException();
            }
        }
    }

    g FT(int id) {
        g ret = null;
        // Ids are 1-based, so id 1 reads map entry 0; an id out of range, a -1 entry or a slot
        // emptied by FU gives null.
        id--;
        if (!(this.fhx == null || id < 0 || id >= this.fhx.size())) {
            id = this.fhx.get(id);
            if (id >= 0 && id < this.fhy.size()) {
                ret = this.fhy.get(id);
            }
        }
        return ret;
    }

    void FU(int id) {
        g record = FT(id);
        if (record != null) {
            record.bvn();
        }
        id--;
        if (!(this.fhx == null || id < 0 || id >= this.fhx.size())) {
            id = this.fhx.get(id);
            if (id >= 0 && id < this.fhy.size()) {
                // The map entry keeps pointing at the emptied slot, so FT returns null for this id
                // and b does not hand it out again, since b reuses only entries below 0.
                this.fhy.set(id, null);
            }
        }
    }

    int b(g src) {
        int index;
        int i;
        boolean z = true;
        if (this.fhx == null) {
            this.fhx = new IntArrayList(1);
            this.fhx.add(-1);
        }
        index = this.fhx.size() - 1;
        for (i = this.fhy.size() - 1; i >= 0 && src != this.fhy.get(i); i--) {
        }
        if (i >= 0) {
            while (index >= 0 && this.fhx.get(index) != i) {
                index--;
            }
        } else {
            // Reuse a free slot if there is one, else append
            this.fhy.add(src);
            i = this.fhy.size() - 1;
            // Takes the last free entry: with a map of [2, -1, 5] and the record appended at
            // position 6, entry 1 becomes 6 and the method returns id 2.
            while (index >= 0 && this.fhx.get(index) >= 0) {
                index--;
            }
            if (index >= 0) {
                this.fhx.set(index, i);
            } else {
                this.fhx.add(i);
                index = this.fhx.size() - 1;
            }
        }
        if (src == null) {
            z = false;
        }
        DebugFlags.assertTrue(z);
        src.bvm();
        index++;
        assert FT(index) == src;
        return index;
    }

    void n(OutputStream stream) {
        int offset = 0;
        if (this.fhy != null) {
            EncryptionKey encryption = this.eXh.bme();
            OutputStream output = encryption == null ? stream : new EncryptingOutputStream(stream, encryption);
            for (int i = 0; i < this.fhy.size(); i++) {
                g record = this.fhy.get(i);
                if (record != null) {
                    int recordSize = record.i(output);
                    // Each written record is replaced by one rebuilt at its new offset, typed as
                    // aom() plus 61464 just as g.i wrote it and sized without the 8 header bytes;
                    // emptied slots add nothing to the offset.
                    this.fhy.set(i, org.apache.poi.hslf.a.m.a(record.aom() + 61464, this.eXh, offset, recordSize - 8, record));
                    offset += recordSize;
                }
            }
        }
        bvr();
    }

    private void bvr() {
        int indexSize;
        if (this.fhx == null) {
            indexSize = 0;
        } else {
            indexSize = this.fhx.size();
        }
        this.fhw.brT();
        org.apache.poi.a.k directory = this.fhw.brU();
        // Packs the entry count above 15 in the low 4 bits, e.g. 3 entries give 63.
        directory.V((short) (indexSize << 4 | 15));
        for (int i2 = 0; i2 < indexSize; i2++) {
            org.apache.poi.a.c img = new org.apache.poi.a.c();
            img.W((short) -4089);
            int recordId = this.fhx.get(i2);
            // A -1 entry is written as an empty entry with count 0; an entry pointing at a slot
            // that FU emptied gets none of the fields below.
            if (recordId < 0) {
                img.V((short) 2);
                img.CW(0);
            } else {
                org.apache.poi.hslf.a.m record2 = (org.apache.poi.hslf.a.m) this.fhy.get(recordId);
                if (record2 != null) {
                    short recordType = record2.aom();
                    img.V((short) (recordType << 4 | 2));
                    img.setSize(record2.bvl());
                    img.ag(record2.bvi());
                    img.E((byte) recordType);
                    img.D((byte) recordType);
                    // After both bytes are set to the type, types 2 and 3 change E to 4 and type 4
                    // changes D to 3.
                    if (recordType == (short) 2) {
                        img.E((byte) 4);
                    } else if (recordType == (short) 3) {
                        img.E((byte) 4);
                    } else if (recordType == (short) 4) {
                        img.D((byte) 3);
                    }
                    img.setOffset(record2.getOffset());
                    img.CW(record2.US());
                }
            }
            directory.b(img);
        }
    }

    int bvs() {
        int size = 0;
        if (this.fhy != null) {
            for (int i = 0; i < this.fhy.size(); i++) {
                if (((g) this.fhy.get(i)) != null) {
                    size += this.fhy.get(i).bvl();
                }
            }
        }
        return size;
    }

    boolean bvt() {
        // True whenever fhy has a slot, even if FU emptied every one.
        return this.fhy != null && this.fhy.size() > 0;
    }

    public void a(g old, g newRec) {
        for (int i = 0; i < this.fhy.size(); i++) {
            // Matches by identity and replaces only the first match; fhx is untouched, so ids that
            // reached old now reach newRec.
            if (this.fhy.get(i) == old) {
                this.fhy.set(i, newRec);
                return;
            }
        }
    }
}
