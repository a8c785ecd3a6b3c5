package org.apache.poi.a;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.util.LittleEndian;

/**
 * Reads a property table: count entries of 6 bytes, then the complex data of the complex entries
 * in the same order.
 */
public class t {

    public List<s> b(byte[] data, int offset, short count) {
        List<s> results = new ArrayList<>();
        int pos = offset;
        for (int i = 0; i < count && pos + 6 <= data.length; i++) {
            short id = LittleEndian.O(data, pos);
            int value = LittleEndian.Q(data, pos + 2);
            short number = (short) (id & 0x3FFF);
            boolean complex = (id & 0x8000) != 0;
            if (complex) {
                byte[] complexData = new byte[Math.max(0, value)];
                // Shape paths, segment info and gradient stops are arrays.
                if (number == 325 || number == 326 || number == 407 || number == 343 || number == 344) {
                    results.add(new b(id, false, complexData));
                } else {
                    results.add(new j(id, complexData));
                }
            } else {
                results.add(new aa(id, value));
            }
            pos += 6;
        }
        for (s property : results) {
            if (property instanceof j) {
                j complex = (j) property;
                if (pos < data.length) {
                    pos += complex.n(data, pos);
                }
            }
        }
        return results;
    }
}
