package org.apache.poi.hssf.record;

import com.fenlerel.office.crypto.Rc4CipherState;
import com.fenlerel.office.crypto.Rc4Key;
import com.fenlerel.office.crypto.Rc4PasswordEncryptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.util.LittleEndian;

/**
 * Reads a BIFF stream record by record. bci tells whether another record follows, bcj moves to it,
 * and the read methods then take the values of its body in turn. A read that runs past the end of
 * the body continues into a following CONTINUE record (0x3C), as long strings and drawings spread
 * over several records.
 * <p>
 * With a key, the bodies are decrypted with RC4 as in password-protected workbooks: the key stream
 * runs over the whole stream in blocks of 1024 bytes, and the bodies of BOF, FILEPASS, INTERFACEHDR
 * and the revision and lock records (0x138, 0x194-0x196), and the first 4 bytes of BOUNDSHEET,
 * stay in clear, as the exporter writes them.
 */
public class RecordInputStream extends InputStream {

    /** Excel limits a record body to this many bytes. */
    public static final short MAX_RECORD_DATA_SIZE = 8224;

    private static final int CONTINUE_SID = 0x3C;

    private static final int RC4_BLOCK_SIZE = 1024;

    private final InputStream _in;

    private final Rc4CipherState _cipher;

    /** the key stream of the older RC4 encryption (FILEPASS version 1.1), or null */
    private final Rc4PasswordEncryptor _rc4;

    /** the position in the stream of the next byte _in gives */
    private long _streamPos;

    private int _currentBlock = -1;

    private short _currentSid;

    private int _currentLength = -1;

    private byte[] _data = new byte[MAX_RECORD_DATA_SIZE];

    private int _dataPos;

    private int _nextSid = -1;

    private int _nextLength;

    private long _bytesRead;

    public RecordInputStream(InputStream in) {
        this(in, null, 0);
    }

    /**
     * @param key           the RC4 key of a password-protected workbook, or null
     * @param initialOffset the position of the first byte of in within the workbook stream
     */
    public RecordInputStream(InputStream in, Rc4Key key, int initialOffset) {
        this(in, key, null, initialOffset);
    }

    /**
     * @param rc4 the key stream of a workbook encrypted with the older RC4 scheme, used when key is null
     */
    public RecordInputStream(InputStream in, Rc4Key key, Rc4PasswordEncryptor rc4, int initialOffset) {
        _in = in;
        _cipher = key == null ? null : new Rc4CipherState(key);
        _rc4 = key == null ? rc4 : null;
        _streamPos = initialOffset;
        readNextHeader();
    }

    private void readNextHeader() {
        byte[] header = new byte[4];
        if (!readRaw(header, 0, 4)) {
            _nextSid = -1;
            return;
        }
        advanceCipher(header, 0, 4, false);
        _nextSid = LittleEndian.getUShort(header, 0);
        _nextLength = LittleEndian.getUShort(header, 2);
    }

    private boolean readRaw(byte[] buf, int off, int len) {
        int count = 0;
        try {
            while (count < len) {
                int n = _in.read(buf, off + count, len - count);
                if (n < 0) {
                    break;
                }
                count += n;
            }
        } catch (IOException e) {
            throw new RuntimeException("Error reading record stream", e);
        }
        if (count == 0) {
            return false;
        }
        if (count < len) {
            throw new RuntimeException("Unexpected end of record stream");
        }
        return true;
    }

    /**
     * Moves the key stream over the bytes just read from position _streamPos, and decrypts them
     * when decrypt is set.
     */
    private void advanceCipher(byte[] buf, int off, int len, boolean decrypt) {
        if (_cipher == null && _rc4 == null) {
            _streamPos += len;
            return;
        }
        int done = 0;
        while (done < len) {
            int block = (int) (_streamPos / RC4_BLOCK_SIZE);
            int inBlock = (int) (_streamPos % RC4_BLOCK_SIZE);
            if (block != _currentBlock) {
                if (_rc4 != null) {
                    _rc4.setBlockIndex(block);
                    _rc4.skip(inBlock);
                } else {
                    _cipher.setBlockIndex(block);
                    _cipher.skipBytes(inBlock);
                }
                _currentBlock = block;
            }
            int n = Math.min(len - done, RC4_BLOCK_SIZE - inBlock);
            if (_rc4 != null) {
                if (decrypt) {
                    _rc4.crypt(buf, off + done, n);
                } else {
                    _rc4.skip(n);
                }
            } else if (decrypt) {
                _cipher.crypt(buf, off + done, n);
            } else {
                _cipher.skipBytes(n);
            }
            done += n;
            _streamPos += n;
        }
    }

    private static boolean isNeverEncrypted(int sid) {
        return sid == 0x0809 || sid == 0x002F || sid == 0x00E1
                || sid == 0x0138 || sid == 0x0194 || sid == 0x0195 || sid == 0x0196;
    }

    /**
     * @return whether another record follows
     */
    public boolean bci() {
        return _nextSid != -1;
    }

    /**
     * Moves to the next record: its body becomes the data the read methods take.
     */
    public void bcj() {
        if (_nextSid == -1) {
            throw new IllegalStateException("EOF - next record not available");
        }
        _currentSid = (short) _nextSid;
        _currentLength = _nextLength;
        loadBody(_currentSid, _currentLength);
        readNextHeader();
    }

    private void loadBody(int sid, int length) {
        if (_data.length < length) {
            _data = new byte[length];
        }
        _dataPos = 0;
        if (length > 0) {
            readRaw(_data, 0, length);
            if ((_cipher == null && _rc4 == null) || isNeverEncrypted(sid)) {
                advanceCipher(_data, 0, length, false);
            } else if (sid == BoundSheetRecord.sid) {
                int clear = Math.min(4, length);
                advanceCipher(_data, 0, clear, false);
                advanceCipher(_data, clear, length - clear, true);
            } else {
                advanceCipher(_data, 0, length, true);
            }
        }
    }

    /**
     * Takes the rest of the stream as the body of one record whose 2-byte type comes first and
     * that has no length field, as records saved apart from a workbook are stored.
     */
    public void bcp() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (_nextSid == -1) {
            throw new IllegalStateException("no record data");
        }
        // the 4 bytes already taken as a header are the type and the first 2 body bytes
        byte[] first = new byte[2];
        LittleEndian.putUShort(first, 0, _nextLength);
        bos.write(first, 0, 2);
        byte[] buf = new byte[1024];
        try {
            int n;
            while ((n = _in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new RuntimeException("Error reading record stream", e);
        }
        _currentSid = (short) _nextSid;
        _data = bos.toByteArray();
        _currentLength = _data.length;
        _dataPos = 0;
        _nextSid = -1;
    }

    /**
     * @return the type of the next record, or -1 at the end of the stream
     */
    public short bcf() {
        return (short) _nextSid;
    }

    /** @return the type of the current record */
    public short aUi() {
        return _currentSid;
    }

    /** @return the body length of the current record */
    public short bcg() {
        return (short) _currentLength;
    }

    /**
     * @return the number of body bytes read so far, over all records
     */
    public long bch() {
        return _bytesRead;
    }

    /**
     * @return the bytes of the current body not yet read
     */
    @Override
    public int available() {
        return _currentLength - _dataPos;
    }

    private void checkAvailable(int count) {
        if (available() < count) {
            if (available() == 0 && _nextSid == CONTINUE_SID) {
                bcj();
                return;
            }
            throw new RuntimeException("Not enough data (" + available() + ") to read requested ("
                    + count + ") bytes");
        }
    }

    @Override
    public int read() {
        if (available() <= 0) {
            if (_nextSid == CONTINUE_SID) {
                bcj();
            } else {
                return -1;
            }
        }
        _bytesRead++;
        return _data[_dataPos++] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        return A(b, off, len);
    }

    /**
     * Reads up to len bytes of the current body into b.
     *
     * @return the number of bytes read, -1 at the end of the body
     */
    public int A(byte[] b, int off, int len) {
        int limit = Math.min(len, available());
        if (limit <= 0) {
            return len == 0 ? 0 : -1;
        }
        System.arraycopy(_data, _dataPos, b, off, limit);
        _dataPos += limit;
        _bytesRead += limit;
        return limit;
    }

    /**
     * Reads exactly len bytes, continuing into CONTINUE records when needed.
     */
    public void readFully(byte[] b, int off, int len) {
        int done = 0;
        while (done < len) {
            if (available() == 0) {
                checkAvailable(1);
            }
            int n = Math.min(len - done, available());
            System.arraycopy(_data, _dataPos, b, off + done, n);
            _dataPos += n;
            _bytesRead += n;
            done += n;
        }
    }

    @Override
    public long skip(long n) {
        long count = Math.min(n, available());
        _dataPos += (int) count;
        _bytesRead += count;
        return count;
    }

    public byte readByte() {
        checkAvailable(1);
        _bytesRead++;
        return _data[_dataPos++];
    }

    /** @return the next byte, unsigned */
    public int bck() {
        return readByte() & 0xFF;
    }

    public short readShort() {
        checkAvailable(2);
        short result = LittleEndian.getShort(_data, _dataPos);
        _dataPos += 2;
        _bytesRead += 2;
        return result;
    }

    /** @return the next 2 bytes, unsigned */
    public int eV() {
        return readShort() & 0xFFFF;
    }

    public int readUShort() {
        return eV();
    }

    public int readInt() {
        checkAvailable(4);
        int result = LittleEndian.getInt(_data, _dataPos);
        _dataPos += 4;
        _bytesRead += 4;
        return result;
    }

    public long readLong() {
        checkAvailable(8);
        long result = LittleEndian.getLong(_data, _dataPos);
        _dataPos += 8;
        _bytesRead += 8;
        return result;
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * @return the rest of the current body
     */
    public byte[] bcm() {
        byte[] result = new byte[available()];
        A(result, 0, result.length);
        return result;
    }

    /**
     * Reads length characters of 16-bit text.
     */
    public String Di(int length) {
        return readStringCommon(length, false);
    }

    /**
     * Reads length characters of 8-bit (compressed) text.
     */
    public String Dj(int length) {
        return readStringCommon(length, true);
    }

    /**
     * Reads a string stored as a 2-byte character count, an option byte (bit 0: 16-bit
     * characters) and the characters.
     */
    public String readString() {
        int length = eV();
        byte options = readByte();
        return readStringCommon(length, (options & 0x01) == 0);
    }

    /**
     * Reads text that may go on in CONTINUE records; each CONTINUE starts with a new option byte
     * that tells whether its characters are 8 or 16 bits.
     */
    private String readStringCommon(int length, boolean compressed) {
        char[] buf = new char[length];
        boolean isCompressed = compressed;
        int i = 0;
        while (i < length) {
            if (available() == 0 && _nextSid == CONTINUE_SID) {
                bcj();
                isCompressed = (readByte() & 0x01) == 0;
                continue;
            }
            if (isCompressed) {
                buf[i++] = (char) (readByte() & 0xFF);
            } else {
                buf[i++] = (char) readShort();
            }
        }
        return new String(buf);
    }

    @Override
    public void close() throws IOException {
        _in.close();
    }
}
