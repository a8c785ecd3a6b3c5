/*
 * Splits a byte stream into records. Bytes collect in an 8224-byte buffer. Each flushRecord writes
 * a 4-byte little-endian header of type and length to the wrapped stream, followed by the buffered
 * bytes. bytesWritten counts header and data bytes since the last resetBytesWritten.
 */
package com.fenlerel.office.excel.drawing.escher;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

public class RecordOutputStream extends OutputStream {

    private OutputStream out = null;
    private short firstRecordType = 0;
    private short secondRecordType = 0;
    private byte[] buffer = new byte[8224];
    private int bufferLength = 0;
    private int _recordIndex = 0;
    private byte[] header = new byte[4];
    private int bytesWritten = 0;

    public RecordOutputStream(OutputStream outputStream, short firstType, short secondType) {
        out = outputStream;
        firstRecordType = firstType;
        secondRecordType = secondType;
    }

    public void resetBytesWritten() {
        bytesWritten = 0;
    }

    public int getBytesWritten() {
        return bytesWritten;
    }

    // Writes the buffered bytes as one record: the first record gets firstRecordType,
    // the second secondRecordType, every further one type 60.
    public void flushRecord() throws IOException {
        // Buffered lengths stay at or below 8224, so the short cast keeps the value.
        short length = (short) bufferLength;
        short recordType = 60;
        if(_recordIndex <= 0) {
            recordType = firstRecordType; 
            _recordIndex = 1;
        } else {
        if(_recordIndex == 1) {
            recordType = secondRecordType;
            _recordIndex = 2;
        } else { 
        	_recordIndex++;
        }}
        LittleEndian.putShort(header, 0, recordType);
        LittleEndian.putShort(header, 2, length);
        out.write(header);
        bytesWritten += 4;
        out.write(buffer, 0, bufferLength);
        bytesWritten += bufferLength;
        bufferLength = 0;
    }

    @Override
    public void close() throws IOException {
        flushRecord();
        out.close();
    }

    /**
     * Every flush or close writes a record, even with nothing buffered, and so moves the record
     * type sequence on.
     */
    @Override
    public void flush() throws IOException {
        flushRecord();
        out.flush();
    }

    @Override
    public void write(int value) throws IOException {
        // Flushes once 8223 bytes are buffered, so records built from single-byte writes hold at
        // most 8223 bytes. The array write below fills a record to 8224.
        if(bufferLength + 1 >= 8224)
            flushRecord();
        buffer[bufferLength] = (byte) value;
        bufferLength++;
    }

    @Override
    public void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        int available;
        int _offset = offset;
        // Copies as much as fits and flushes whenever the buffer reaches exactly 8224. Example:
        // 10000 bytes into an empty buffer give one 8224-byte record and leave 1776 bytes
        // buffered.
        do {
            if (bufferLength + length >= 8224) {
                available = 8224 - bufferLength;
            } else {
                available = length;
            }
            System.arraycopy(data, _offset, buffer, bufferLength, available);
            bufferLength += available;
            length -= available;
            _offset += available;
            if (bufferLength == 8224) {
                flushRecord();
            }
        } while (length > 0);
    }

}
