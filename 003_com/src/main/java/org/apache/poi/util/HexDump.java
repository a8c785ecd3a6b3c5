package org.apache.poi.util;

/**
 * Writes numbers in hexadecimal with as many digits as their type has, e.g. toHex((short) 10)
 * gives "000A".
 */
public class HexDump {

    public static String toHex(byte value) {
        return toHex(value & 0xFFL, 2);
    }

    public static String toHex(short value) {
        return toHex(value & 0xFFFFL, 4);
    }

    public static String toHex(int value) {
        return toHex(value & 0xFFFFFFFFL, 8);
    }

    public static String toHex(long value) {
        return toHex(value, 16);
    }

    private static String toHex(long value, int digits) {
        StringBuilder sb = new StringBuilder(digits);
        for (int j = digits - 1; j >= 0; j--) {
            sb.append(Character.toUpperCase(Character.forDigit((int) (value >>> (j * 4)) & 0x0F, 16)));
        }
        return sb.toString();
    }
}
