package org.apache.poi.util;

/**
 * Hexadecimal dumps of raw bytes for the records' toString.
 */
public class e {

    /**
     * @return the bytes as "[0A, FF, ...]"
     */
    public static String ab(byte[] value) {
        StringBuilder sb = new StringBuilder("[");
        if (value != null) {
            for (int i = 0; i < value.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(HexDump.toHex(value[i]));
            }
        }
        return sb.append(']').toString();
    }
}
