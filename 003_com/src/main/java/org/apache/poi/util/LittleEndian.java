/*
 * Converts between Java numbers and little-endian bytes, least significant byte first, in byte
 * arrays and streams. Readers build values by masking each byte with 0xFF and shifting it into
 * place, and writers take the value apart byte by byte from its low bits. Wider types are built
 * from narrower ones: a long from two ints, and float and double from their IEEE 754 bit patterns.
 * The short-named methods each pass straight through to one named method. The stream readers go
 * through readFully, which throws BufferUnderrunException when the stream ends early.
 */
package org.apache.poi.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes numbers in little-endian byte order, as the binary Office formats store them.
 */
public class LittleEndian {

    /**
     * Thrown when a stream ends before the bytes of a number could be read.
     */
    public static final class BufferUnderrunException extends IOException {

        private static final long serialVersionUID = 1L;

        BufferUnderrunException() {
            super("buffer underrun");
        }
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private LittleEndian() {
    }

    // ---- reading from arrays

    public static short getShort(byte[] data, int offset) {
        // Masking with 0xFF stops the byte from being sign-extended, and the cast to short then
        // restores the sign: bytes 34 12 give 0x1234, and FF FF gives -1.
        return (short) ((data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8));
    }

    public static short getShort(byte[] data) {
        return getShort(data, 0);
    }

    public static int getUShort(byte[] data, int offset) {
        // Same bytes as getShort, but the 16 bits come back as a non-negative int from 0 to 65535,
        // so FF FF gives 65535.
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    public static int getInt(byte[] data, int offset) {
        // The top byte is shifted by 24 with nothing masked afterwards, so its high bit becomes
        // the sign: bytes 00 00 00 80 give Integer.MIN_VALUE.
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    public static int getInt(byte[] data) {
        return getInt(data, 0);
    }

    public static long getUInt(byte[] data, int offset) {
        // Masking with 0xFFFFFFFFL widens the int without sign extension, so 0xFFFFFFFF reads as
        // 4294967295.
        return getInt(data, offset) & 0xFFFFFFFFL;
    }

    public static long getLong(byte[] data, int offset) {
        // The low half must be read unsigned, because a sign-extended low int would set all 32
        // high bits; the high int's own sign becomes the sign of the long.
        return (getUInt(data, offset)) | (((long) getInt(data, offset + 4)) << 32);
    }

    public static short getUByte(byte[] data, int offset) {
        return (short) (data[offset] & 0xFF);
    }

    public static float getFloat(byte[] data, int offset) {
        // Reads the 4 bytes as an int and reinterprets them as IEEE 754 float bits.
        return Float.intBitsToFloat(getInt(data, offset));
    }

    public static double getDouble(byte[] data, int offset) {
        return Double.longBitsToDouble(getLong(data, offset));
    }

    /** getShort */
    public static short O(byte[] data, int offset) {
        return getShort(data, offset);
    }

    /** getUShort */
    public static int P(byte[] data, int offset) {
        return getUShort(data, offset);
    }

    /** getInt */
    public static int Q(byte[] data, int offset) {
        return getInt(data, offset);
    }

    /** getUInt */
    public static long R(byte[] data, int offset) {
        return getUInt(data, offset);
    }

    /** getFloat */
    public static float T(byte[] data, int offset) {
        return getFloat(data, offset);
    }

    /** getDouble */
    public static double U(byte[] data, int offset) {
        return getDouble(data, offset);
    }

    /** getUByte */
    public static short W(byte[] data, int offset) {
        return getUByte(data, offset);
    }

    /** the signed byte at offset */
    public static byte X(byte[] data, int offset) {
        return data[offset];
    }

    /** getUShort at 0: a record type, a 2-byte version */
    public static int ac(byte[] data) {
        return getUShort(data, 0);
    }

    /** getUShort at 0 */
    public static int ad(byte[] data) {
        return getUShort(data, 0);
    }

    /** getShort at 0 */
    public static short ae(byte[] data) {
        return getShort(data, 0);
    }

    /** getFloat at 0 */
    public static float af(byte[] data) {
        return getFloat(data, 0);
    }

    // ---- writing to arrays

    public static void putShort(byte[] data, int offset, short value) {
        // Each byte cast keeps only the low 8 bits, so bits 0 to 7 go to offset and bits 8 to 15
        // to offset + 1; for example 0x1234 is written as 34 12.
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
    }

    public static void putShort(byte[] data, short value) {
        putShort(data, 0, value);
    }

    public static void putUShort(byte[] data, int offset, int value) {
        // Does the same as putShort, but takes an int; bits above 16 are dropped, so 0x12345 is
        // written as 45 23.
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
    }

    public static void putInt(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
        data[offset + 2] = (byte) (value >>> 16);
        data[offset + 3] = (byte) (value >>> 24);
    }

    public static void putInt(byte[] data, int value) {
        putInt(data, 0, value);
    }

    public static void putLong(byte[] data, int offset, long value) {
        // Low 32 bits first, then the high 32 bits, which is the layout getLong reads back.
        putInt(data, offset, (int) value);
        putInt(data, offset + 4, (int) (value >>> 32));
    }

    public static void putByte(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
    }

    public static void putFloat(byte[] data, int offset, float value) {
        putInt(data, offset, Float.floatToIntBits(value));
    }

    public static void putDouble(byte[] data, int offset, double value) {
        // Stores the IEEE 754 bit pattern; doubleToLongBits turns every NaN into one canonical
        // pattern.
        putLong(data, offset, Double.doubleToLongBits(value));
    }

    /** putShort of the low 16 bits */
    public static void E(byte[] data, int offset, int value) {
        putUShort(data, offset, value);
    }

    /** putShort */
    public static void a(byte[] data, int offset, short value) {
        putShort(data, offset, value);
    }

    /** putShort at 0 */
    public static void a(byte[] data, short value) {
        putShort(data, 0, value);
    }

    /** putInt */
    public static void r(byte[] data, int offset, int value) {
        putInt(data, offset, value);
    }

    /** putInt at 0 */
    public static void V(byte[] data, int value) {
        putInt(data, 0, value);
    }

    /** putFloat */
    public static void a(byte[] data, int offset, float value) {
        putFloat(data, offset, value);
    }

    /** putDouble */
    public static void a(byte[] data, int offset, double value) {
        putDouble(data, offset, value);
    }

    /** putFloat at 0 */
    public static void a(byte[] data, float value) {
        putFloat(data, 0, value);
    }

    /** putLong at 0 */
    public static void a(byte[] data, long value) {
        putLong(data, 0, value);
    }

    /** putByte */
    public static void D(byte[] data, int offset, int value) {
        putByte(data, offset, value);
    }

    // ---- streams

    private static void readFully(InputStream stream, byte[] buf, int len) throws IOException {
        // read may return fewer bytes than asked for, so the loop keeps filling the rest of buf
        // until len bytes have arrived; a negative count means the stream has ended.
        int count = 0;
        while (count < len) {
            int n = stream.read(buf, count, len - count);
            if (n < 0) {
                throw new BufferUnderrunException();
            }
            count += n;
        }
    }

    /**
     * Reads an unsigned 16-bit number, using buf (at least 2 bytes) as scratch space.
     */
    public static int b(InputStream stream, byte[] buf) throws IOException {
        // Only the first 2 bytes of buf are overwritten, so one scratch buffer can serve many
        // calls.
        readFully(stream, buf, 2);
        return getUShort(buf, 0);
    }

    /** Reads a 32-bit number. */
    public static int s(InputStream stream) throws IOException {
        byte[] buf = new byte[4];
        readFully(stream, buf, 4);
        return getInt(buf, 0);
    }

    /** Reads a 64-bit number. */
    public static long t(InputStream stream) throws IOException {
        byte[] buf = new byte[8];
        readFully(stream, buf, 8);
        return getLong(buf, 0);
    }

    /** Writes a 32-bit number. */
    public static void c(OutputStream stream, int value) throws IOException {
        byte[] buf = new byte[4];
        putInt(buf, 0, value);
        // All 4 bytes go out in a single write call.
        stream.write(buf);
    }

    /** putShort to a stream */
    public static void putShort(OutputStream stream, short value) throws IOException {
        // The short is sign-extended to int before the shift, so the masks keep just the intended
        // byte; for example (short) 0xFF80 is written as 80 then FF.
        stream.write(value & 0xFF);
        stream.write((value >>> 8) & 0xFF);
    }
}
