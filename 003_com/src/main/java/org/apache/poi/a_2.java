package org.apache.poi;

import java.util.Collections;
import java.util.List;

import org.apache.poi.util.LittleEndian;

/**
 * Common base of the drawing (Escher) records and the slide show records: both carry a record id
 * and may hold child records.
 */
public abstract class a_2 {

    /**
     * The record id, for example -4092 for a shape container.
     */
    public abstract short getRecordId();

    /**
     * The child records; atoms have none. Containers hand out their live list.
     */
    public List<a_2> getChildren() {
        return Collections.emptyList();
    }

    /**
     * The instance from a record header: the upper twelve bits of its first little-endian short.
     */
    public static int L(byte[] header) {
        return (LittleEndian.O(header, 0) >> 4) & 0x0FFF;
    }

    /**
     * Indentation for the nested dumps of toString(int): one tab a level.
     */
    public static String xM(int depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            sb.append('\t');
        }
        return sb.toString();
    }
}
