package org.apache.poi.hslf.record;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Hashtable;

import org.apache.poi.util.LittleEndian;

/**
 * A block of the persist directory: where the records of persist ids start in the stream. The
 * body is a run of groups, each a 4-byte head (first id in the low 20 bits, count in the high 12)
 * followed by one offset a persist id.
 */
public class bb extends PositionDependentRecordAtom {

    private byte[] header;
    private final Hashtable<Integer, Integer> eqx = new Hashtable<>();

    public bb() {
        this.header = createAtomHeader(0, 0, RecordTypes.PersistPtrIncrementalBlock.typeID, 0);
    }

    protected bb(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        int pos = start + 8;
        int end = start + len;
        while (pos + 4 <= end) {
            int head = LittleEndian.Q(source, pos);
            int first = head & 0x000FFFFF;
            int count = (head >>> 20) & 0x0FFF;
            pos += 4;
            for (int i = 0; i < count && pos + 4 <= end; i++) {
                this.eqx.put(first + i, LittleEndian.Q(source, pos));
                pos += 4;
            }
        }
    }

    @Override
    public long getRecordType() {
        return LittleEndian.P(this.header, 2);
    }

    /**
     * The persist ids this block places, in ascending order.
     */
    public int[] getKnownSlideIDs() {
        int[] ids = new int[this.eqx.size()];
        int i = 0;
        for (Integer id : this.eqx.keySet()) {
            ids[i++] = id;
        }
        Arrays.sort(ids);
        return ids;
    }

    /**
     * The offset of each persist id.
     */
    public Hashtable<Integer, Integer> getSlideLocationsLookup() {
        return this.eqx;
    }

    /**
     * Places persistId at offset.
     */
    public void eE(int persistId, int offset) {
        this.eqx.put(persistId, offset);
    }

    public void zL(int persistId) {
        this.eqx.remove(persistId);
    }

    @Override
    public void a(Hashtable<Integer, Integer> oldToNew) {
        for (int id : getKnownSlideIDs()) {
            Integer newOffset = oldToNew.get(this.eqx.get(id));
            if (newOffset != null) {
                this.eqx.put(id, newOffset);
            }
        }
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] ids = getKnownSlideIDs();
        int i = 0;
        while (i < ids.length) {
            int first = ids[i];
            int count = 1;
            while (i + count < ids.length && ids[i + count] == first + count && count < 0x0FFF) {
                count++;
            }
            Record.a(first | (count << 20), body);
            for (int j = 0; j < count; j++) {
                Record.a(this.eqx.get(first + j), body);
            }
            i += count;
        }
        LittleEndian.r(this.header, 4, body.size());
        out.write(this.header);
        body.writeTo(out);
    }
}
