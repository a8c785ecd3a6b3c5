/*
 * Holds an array constant in two parts: the token, written as an id byte and 7 reserved bytes, and
 * its values, which readTokenValues and writeTokenValueBytes handle separately after the formula's
 * tokens. Values sit in one row-major array, so a cell's index is row times columns plus column. A
 * token read from bytes has no values until readTokenValues runs, and until then getSize counts
 * only the plain 8 bytes.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.util.LittleEndian;

/**
 * tArray: an array constant such as {1,2;3,4}. The token holds 7 reserved bytes; the values follow
 * all tokens of the formula.
 */
public final class ArrayPtg extends as {

    public static final byte sid = 0x20;
    public static final int PLAIN_TOKEN_SIZE = 8;

    private final byte[] reserved = new byte[7];
    private int columns;
    private int rows;
    /** Double, String, Boolean or an error code (Integer boxed as ErrorCode) row by row */
    private Object[] values;

    ArrayPtg(byte[] data, int pos) {
        System.arraycopy(data, pos + 1, reserved, 0, 7);
    }

    public ArrayPtg(Object[][] values2d) {
        rows = values2d.length;
        // The column count comes from the first row; no rows gives an empty array.
        columns = rows == 0 ? 0 : values2d[0].length;
        values = new Object[rows * columns];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < columns; c++)
                values[r * columns + c] = values2d[r][c];
    }

    /** An error constant in an array. */
    public static final class ErrorCode {
        public final int code;

        public ErrorCode(int code) {
            this.code = code;
        }
    }

    /** Reads the values that follow the tokens; returns the bytes read. */
    int readTokenValues(byte[] data, int pos) {
        int start = pos;
        // Both counts are stored minus one: an array of 2 rows and 3 columns stores 2 in the
        // column byte and 1 in the row short.
        columns = (data[pos] & 0xFF) + 1;
        rows = LittleEndian.getUShort(data, pos + 1) + 1;
        pos += 3;
        values = new Object[rows * columns];
        for (int i = 0; i < values.length; i++) {
            int type = data[pos++] & 0xFF;
            switch (type) {
                // Each value starts with a type byte; empty, number, boolean and error values take
                // 8 more bytes, while a string takes a 2-byte length, a flag byte, then 1 or 2
                // bytes per character as the flag's low bit says.
                case 0:
                    values[i] = null;
                    pos += 8;
                    break;
                case 1:
                    values[i] = Double.valueOf(LittleEndian.getDouble(data, pos));
                    pos += 8;
                    break;
                case 2: {
                    int len = LittleEndian.getUShort(data, pos);
                    boolean wide = (data[pos + 2] & 1) != 0;
                    pos += 3;
                    StringBuilder sb = new StringBuilder();
                    for (int k = 0; k < len; k++) {
                        if (wide) {
                            sb.append((char) LittleEndian.getUShort(data, pos));
                            pos += 2;
                        } else {
                            sb.append((char) (data[pos++] & 0xFF));
                        }
                    }
                    values[i] = sb.toString();
                    break;
                }
                case 4:
                    values[i] = Boolean.valueOf(data[pos] != 0);
                    pos += 8;
                    break;
                case 16:
                    values[i] = new ErrorCode(data[pos] & 0xFF);
                    pos += 8;
                    break;
                default:
                    throw new RuntimeException("Unknown array constant type " + type);
            }
        }
        return pos - start;
    }

    int writeTokenValueBytes(byte[] data, int pos) {
        int start = pos;
        data[pos] = (byte) (columns - 1);
        LittleEndian.putUShort(data, pos + 1, rows - 1);
        pos += 3;
        for (Object v : values) {
            if (v == null) {
                data[pos] = 0;
                for (int k = 1; k <= 8; k++)
                    data[pos + k] = 0;
                pos += 9;
            } else if (v instanceof Double) {
                data[pos] = 1;
                LittleEndian.putDouble(data, pos + 1, (Double) v);
                pos += 9;
            } else if (v instanceof String) {
                String s = (String) v;
                data[pos] = 2;
                LittleEndian.putUShort(data, pos + 1, s.length());
                // Strings are always written with the flag set, two bytes per character, whatever
                // form they were read in.
                data[pos + 3] = 1;
                pos += 4;
                for (int k = 0; k < s.length(); k++) {
                    LittleEndian.putShort(data, pos, (short) s.charAt(k));
                    pos += 2;
                }
            } else {
                data[pos] = (byte) (v instanceof Boolean ? 4 : 16);
                for (int k = 1; k <= 8; k++)
                    data[pos + k] = 0;
                // Booleans and error codes keep their value in the first byte after the type, with
                // the other seven zeroed.
                data[pos + 1] = (byte) (v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((ErrorCode) v).code);
                pos += 9;
            }
        }
        return pos - start;
    }

    public int getRowCount() {
        return rows;
    }

    public int getColumnCount() {
        return columns;
    }

    /** The value at row and column: Double, String, Boolean, ErrorCode or null. */
    public Object getValue(int row, int col) {
        return values[row * columns + col];
    }

    @Override
    public int getSize() {
        if (values == null)
            return PLAIN_TOKEN_SIZE;
        // Example: values 1.0 and "ab" give 8 + 3 + 9 + (4 + 2 * 2) = 28, the 20 bytes
        // writeTokenValueBytes produces plus the plain token.
        int size = PLAIN_TOKEN_SIZE + 3;
        {
            for (Object v : values)
                size += v instanceof String ? 4 + 2 * ((String) v).length() : 9;
        }
        return size;
    }

    @Override
    public void writeBytes(byte[] array, int offset) {
        array[offset] = (byte) (sid + getPtgClass());
        // Only the 8 token bytes are written here; the values go out through writeTokenValueBytes.
        System.arraycopy(reserved, 0, array, offset + 1, 7);
    }

    @Override
    public String toFormulaString() {
        StringBuilder b = new StringBuilder("{");
        for (int r = 0; r < rows; r++) {
            if (r > 0)
                b.append(';');
            for (int c = 0; c < columns; c++) {
                if (c > 0)
                    b.append(',');
                Object o = getValue(r, c);
                if (o instanceof String)
                    b.append('"').append(((String) o).replace("\"", "\"\"")).append('"');
                else if (o instanceof Double) {
                    double d = (Double) o;
                    // Whole numbers below 1e15 print without a fraction, so 3.0 gives 3 while 2.5
                    // stays 2.5; an empty value prints nothing between its separators.
                    b.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
                } else if (o instanceof Boolean)
                    b.append(((Boolean) o) ? "TRUE" : "FALSE");
                else if (o instanceof ErrorCode)
                    b.append(org.apache.poi.hssf.record.formula.eval.j.getText(((ErrorCode) o).code));
            }
        }
        return b.append('}').toString();
    }

    @Override
    public byte getDefaultOperandClass() {
        return CLASS_ARRAY;
    }
}
