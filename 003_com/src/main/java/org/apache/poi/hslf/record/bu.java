/*
 * Slide list container whose flat child records are grouped into entries: each persist atom starts
 * an entry and takes every following record up to the next persist atom. eqw holds the entries and
 * children holds the flat list. a(a[]) rebuilds children from the entries, and writeOut calls it
 * first so that records replaced in an entry reach the output.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A slide list: for each slide, master or notes page its persist entry followed by its outline
 * text records. The instance is 0 for slides, 1 for masters and 2 for notes.
 */
public class bu extends RecordContainer {

    /**
     * One entry of the list with its text records.
     */
    public static class a {
        private bw equ;
        private Record[] eqv;

        public a(bw persist, Record[] records) {
            this.equ = persist;
            this.eqv = records;
        }

        public bw aNC() {
            return this.equ;
        }

        public Record[] aND() {
            return this.eqv;
        }

        /**
         * Takes copies of the other entry's text records.
         */
        public void a(a other) {
            // Builds a new array with one aLU result for each of the other entry's records, so the
            // two entries never share an array.
            Record[] records = new Record[other.eqv.length];
            for (int i = 0; i < records.length; i++) {
                records[i] = other.eqv[i].aLU();
            }
            this.eqv = records;
        }
    }

    private byte[] header;
    private a[] eqw;

    public bu() {
        this.header = createContainerHeader(15, 0, RecordTypes.SlideListWithText.typeID);
        this.children = new Record[0];
        this.eqw = new a[0];
    }

    protected bu(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this.children = Record.findChildRecords(source, start + 8, len - 8);
        List<a> sets = new ArrayList<>();
        for (int i = 0; i < this.children.length; i++) {
            if (this.children[i] instanceof bw) {
                int end = i + 1;
                while (end < this.children.length && !(this.children[end] instanceof bw)) {
                    end++;
                }
                sets.add(new a((bw) this.children[i], Arrays.copyOfRange(this.children, i + 1, end)));
                // Moves i to the last record of this entry, so the loop's i++ lands on the next
                // persist atom. For children P, T, T, P, end becomes 3 and i becomes 2.
                i = end - 1;
            }
        }
        this.eqw = sets.toArray(new a[sets.size()]);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.SlideListWithText.typeID;
    }

    public int getInstance() {
        return org.apache.poi.a_2.L(this.header);
    }

    public void zV(int instance) {
        // Builds a whole new header, so every header byte other than the instance is reset to that
        // of a fresh container.
        this.header = createContainerHeader(15, instance, RecordTypes.SlideListWithText.typeID);
    }

    public a[] aNB() {
        return this.eqw;
    }

    public void a(bw persist) {
        a(this.eqw.length, persist);
    }

    public void a(int index, bw persist) {
        List<a> sets = new ArrayList<>(Arrays.asList(this.eqw));
        // index may range from 0 to the current entry count; anything else makes List.add throw
        // IndexOutOfBoundsException.
        sets.add(index, new a(persist, new Record[0]));
        a(sets.toArray(new a[sets.size()]));
    }

    /**
     * Replaces the entries, in their new order.
     */
    public void a(a[] sets) {
        this.eqw = sets;
        List<Record> records = new ArrayList<>();
        for (a set : sets) {
            records.add(set.equ);
            records.addAll(Arrays.asList(set.eqv));
        }
        this.children = records.toArray(new Record[records.size()]);
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        // the entries may have been given new text records
        a(this.eqw);
        writeOut(this.header[0], this.header[1], getRecordType(), this.children, out);
    }
}
