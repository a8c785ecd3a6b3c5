package org.apache.poi.hslf.record;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.a_2;
import org.apache.poi.util.LittleEndian;

/**
 * A record of the slide show stream: an 8-byte header (options, type, length) and a body that is
 * either data (an atom) or more records (a container).
 */
public abstract class Record extends a_2 {

    public abstract boolean isAnAtom();

    public abstract long getRecordType();

    /**
     * The child records, or null for an atom.
     */
    public abstract Record[] getChildRecords();

    public abstract void writeOut(OutputStream out) throws IOException;

    /**
     * The size written by writeOut, header included.
     */
    public int getSize() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeOut(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.size();
    }

    @Override
    public short getRecordId() {
        return (short) getRecordType();
    }

    @Override
    public List<a_2> getChildren() {
        Record[] children = getChildRecords();
        return children == null ? new ArrayList<a_2>() : new ArrayList<a_2>(Arrays.asList(children));
    }

    /**
     * Writes a little-endian int to the stream. A write error is passed on unchanged, though
     * undeclared, so that property writers need not declare it.
     */
    public static void a(int value, OutputStream out) {
        byte[] buffer = new byte[4];
        LittleEndian.r(buffer, 0, value);
        write(buffer, out);
    }

    /**
     * Writes a little-endian short to the stream, like a(int, OutputStream).
     */
    public static void a(short value, OutputStream out) {
        byte[] buffer = new byte[2];
        LittleEndian.a(buffer, value);
        write(buffer, out);
    }

    private static void write(byte[] buffer, OutputStream out) {
        try {
            out.write(buffer);
        } catch (IOException e) {
            throw Record.<RuntimeException>sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Builds the record whose header is at offset.
     */
    public static Record buildRecordAtOffset(byte[] data, int offset) {
        long type = LittleEndian.P(data, offset + 2);
        int length = LittleEndian.Q(data, offset + 4);
        int size = (int) Math.min(length + 8L, data.length - offset);
        return createRecordForType(type, data, offset, size);
    }

    /**
     * Reads the records laid one after another from start for len bytes. A header whose length
     * runs past the end is cut to what is there.
     */
    public static Record[] findChildRecords(byte[] data, int start, int len) {
        List<Record> children = new ArrayList<>(5);
        int pos = start;
        int end = Math.min(data.length, start + len);
        while (pos <= end - 8) {
            long type = LittleEndian.P(data, pos + 2);
            int length = LittleEndian.Q(data, pos + 4);
            // A negative length is taken as none, so the loop still moves on.
            if (length < 0) {
                length = 0;
            }
            int size = (int) Math.min(length + 8L, end - pos);
            Record child = createRecordForType(type, data, pos, size);
            if (child != null) {
                children.add(child);
            }
            pos += size;
        }
        return children.toArray(new Record[children.size()]);
    }

    /**
     * Makes the record of the known class for the type, or an unknown record that keeps its bytes.
     */
    public static Record createRecordForType(long type, byte[] data, int start, int len) {
        Class<? extends Record> c = RecordTypes.recordHandlingClass((int) type);
        if (c == null) {
            return new UnknownRecordPlaceholder(data, start, len);
        }
        try {
            java.lang.reflect.Constructor<? extends Record> constructor =
                c.getDeclaredConstructor(byte[].class, Integer.TYPE, Integer.TYPE);
            constructor.setAccessible(true);
            return constructor.newInstance(data, start, len);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // A record that cannot read its bytes keeps them, so the stream still saves unchanged.
            return new UnknownRecordPlaceholder(data, start, len);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Couldn't instantiate the class for type " + type, e);
        }
    }

    /**
     * A copy of the record, read back from its bytes.
     */
    public Record aLU() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeOut(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return buildRecordAtOffset(out.toByteArray(), 0);
    }

    public String toString(int depth) {
        return xM(depth) + getClass().getSimpleName() + " type=" + getRecordType() + "\n";
    }
}
