/*
 * Reads a document stream as a positioned little-endian byte source and keeps one 512-byte sector
 * in sectorBuffer at a time. Every typed read goes through read, which loads a sector only when
 * position moves into a different one. If setCipher supplied a key, the sector is decrypted in
 * place right after it loads. position and length are logical: setLength narrows the readable part
 * and resetLength restores it from document.bnq(). All typed reads share scratch.
 */
package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.crypto.Rc4PasswordEncryptor;
import com.fenlerel.office.exceptions.FileCorruptedException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class PoiDocumentStream implements IOLEDataStream {
    org.apache.poi.poifs.filesystem.d document;
    byte[] sectorBuffer;
    byte[] scratch;
    int sectorLength;
    int currentSector;
    private Rc4PasswordEncryptor cipher = null;
    private int firstSectorOffset;
    long position = 0;
    long length = -1;

    public PoiDocumentStream(org.apache.poi.poifs.filesystem.d stream)
    {
        // -1 means no sector is loaded yet, so the first read always loads one.
        currentSector = -1;
        sectorBuffer = new byte[512];
        sectorLength = 0;
        document = stream;
        scratch = new byte[32];
        length = document.bnq();
    }

    // Decrypts the loaded sector in place; the leading bytes of the first
    // sector are left unencrypted.
    private void applyCipher()
    {
        // Each sector resets the cipher to its own block index, so sectors decrypt the same
        // whatever order they load in. In sector 0 the first firstSectorOffset bytes are skipped
        // in the cipher and left as they were read.
        cipher.setBlockIndex(currentSector);
        int skipCount = 0;
        if (currentSector == 0) {
            skipCount = firstSectorOffset;
            cipher.skip(skipCount);
        }
        // With sectorLength 512 and an offset of 68 in sector 0, bytes 68..511 (444 bytes) are
        // decrypted. A short sector with no bytes past the offset is left untouched.
        int amount = sectorLength - skipCount;
        if (amount > 0) {
            cipher.crypt(sectorBuffer, skipCount, amount);
        }
    }

    /**
     * Seek to the specified offset.
     */
    @Override
    public long seek(SeekType type, long s)
    {
        // end counts from document.bnq(), not from a length set by setLength. No sector is loaded
        // here; the next read starts from the new position.
        if (type == SeekType.begin)
            position = s;
        else if (type == SeekType.current)
            position += s;
        else
            position = document.bnq() + s;
        assert(0 <= position && position <= length);

        return position;
    }

    void setCipher(Rc4PasswordEncryptor.KeyBlock cipher, int stjmOffset)
    {
        // null turns decryption off; otherwise a fresh encryptor is built from the key block for
        // this stream alone.
        if (cipher  == null) {
            this.cipher = null;
        } else {
            assert stjmOffset >= 0 && stjmOffset < 512;
            this.firstSectorOffset = stjmOffset;
            this.cipher = new Rc4PasswordEncryptor(cipher);
        }
    }

    public void readChars(char[] chars) throws EOFStreamException {
        for (int idx = 0; idx < chars.length; ++idx)
            chars[idx] = getChar();
    }

    /**
     * Configures the length of the stream and returns the previous length.
     */
    public long setLength(long newLength)
    {
        // Returns the old length so a caller can restore it, and pulls position back so
        // remaining() stays non-negative. Example: with length 1000 and position 900,
        // setLength(800) moves position to 800 and returns 1000.
        long oldLength = length;
        length = newLength;
        if (position > length)
            position = length;
        return oldLength;
    }

    @Override
    public byte readByte() throws EOFStreamException {
        // Each typed read fetches its bytes into scratch and throws EOFStreamException unless all
        // of them were available.
        if (readBytes(scratch, 1) == 1)
            return scratch[0];

        throw new EOFStreamException();
    }

    @Override
    public short readUnsignedByte() throws EOFStreamException {
        if (readBytes(scratch, 1) == 1)
            return (short)(scratch[0] & 0xFF);

        throw new EOFStreamException();
    }

    @Override
    public int readUnsignedShort() throws EOFStreamException {
        if (readBytes(scratch, 2) == 2)
            return ((scratch[0] & 0xFF) +
                    ((scratch[1] & 0xFF) << 8));

        throw new EOFStreamException();
    }

    @Override
    public boolean isAtEnd() {
        // Uses >= so that a position past a shortened length also counts as the end.
        return position >= length;
    }

    @Override
    public long remaining() {
        return length - position;
    }

    public void resetLength() {
        length = document.bnq();
    }

    public void close()
    {
        document.close();
    }

    public int readBytes(byte[] buffer, int len) {
        return read(buffer, 0, len);
    }

    public char getChar() throws EOFStreamException {
        // Two bytes, low byte first, form one UTF-16 code unit: 41 00 gives 'A'.
        if (readBytes(scratch, 2) == 2)
            return (char)((scratch[0] & 0xFF) +
                          ((scratch[1] & 0xFF) << 8));

        throw new EOFStreamException();
    }

    @Override
    public int getInt() throws EOFStreamException {
        // Little-endian: 78 56 34 12 gives 0x12345678.
        if (readBytes(scratch, 4) == 4)
            return ((scratch[0] & 0xFF) +
                    ((scratch[1] & 0xFF) << 8) +
                    ((scratch[2] & 0xFF) << 16) +
                    ((scratch[3] & 0xFF) << 24));

        throw new EOFStreamException();
    }

    @Override
    public short getShort() throws EOFStreamException {
        // Cast to short, so FF FF reads as -1.
        if (readBytes(scratch, 2) == 2)
            return (short)((scratch[0] & 0xFF) +
                           ((scratch[1] & 0xFF) << 8));

        throw new EOFStreamException();
    }

    public byte[] readByteArray(int length) throws EOFStreamException
    {
        byte[] buffer = new byte[length];
        // A short read means the stream ended early, so the whole call fails instead of returning
        // a partial array.
        if (read(buffer) != length)
            throw new EOFStreamException();
        return buffer;
    }

    public String readCharString(int length) throws EOFStreamException {
        char[] buffer = new char[length];
        for (int index = 0; index < length; index++)
            buffer[index] = getChar();
        return new String(buffer);
    }

    public String readStringSkipTerminator(int length, String charset)
        throws EOFStreamException, UnsupportedEncodingException
    {
        // length counts bytes, not characters. After decoding, position moves 2 more bytes without
        // reading them.
        byte[] buffer = readByteArray(length);
        String result = new String(buffer, 0, length, charset);
        seek(IOLEDataStream.SeekType.current, 2);
        return result;
    }

    @Override
    public long position()
    {
        return position;
    }

    public String readEncodedString(int length, String charset)
        throws EOFStreamException, UnsupportedEncodingException
    {
        byte[] buffer = readByteArray(length);
        return new String(buffer, 0, length, charset);
    }


    @Override
    public int read(byte[] buffer)
    {
        return read(buffer, 0 , buffer.length);
    }

    /**
     * Reads bytes from this stream
     */
    public int read(byte[] buffer, int offset, int len)
    {
        assert offset + len <= buffer.length;
        assert offset >= 0 && len >= 0;
        // Splits position into a sector index and an offset within that sector. Example: position
        // 1000 with len 100 gives sector 1 and offset 488, so 24 bytes come from sector 1 and the
        // other 76 from the start of sector 2.
        int sector = (int)position / 512;
        int sectorBase = (int)position % 512;
        // The count is capped at the logical length, so a read never goes past a length set by
        // setLength.
        int minLen = (int)Math.min(len, length - position);
        int rest = minLen;
        while (rest > 0)
        {
            try
            {
                // A sector is fetched, and decrypted if a key is set, only when it differs from
                // the cached one, so a run of small reads within one sector costs a single load.
                if (currentSector != sector)
                {
                    document.reset();
                    document.skip(sector * 512);
                    sectorLength = document.read(sectorBuffer);
                    currentSector = sector;
                    if (cipher != null) {
                        applyCipher();
                    }
                }
                // If the sector holds no bytes at sectorBase, the loop stops and the shorter count
                // is returned.
                if (sectorLength > sectorBase)
                {
                    if (sectorLength - sectorBase >= rest)
                    {
                        System.arraycopy(sectorBuffer, sectorBase,
                                                  buffer, offset, rest);
                        rest = 0;
                    }
                    else
                    {
                        int partialCopyLength = sectorLength - sectorBase;
                        System.arraycopy(sectorBuffer, sectorBase,
                                                 buffer, offset, partialCopyLength);
                        offset += partialCopyLength;

                        rest -= partialCopyLength;
                        //advance
                        sector++;
                        sectorBase = 0;
                    }

                }
                else
                    break;

            }
            catch (Exception e)
            {
                // I/O errors pass through unchanged, anything else means a corrupt file.
                if (e instanceof IOException)
                    throw PoiDocumentStream.<RuntimeException>rethrowUnchecked(e);
                throw new FileCorruptedException(e);
            }
        }
        // position advances only by the bytes actually copied.
        int result = minLen - rest;
        position += result;

        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // The cast to T is erased, so a checked exception is thrown here without being declared.
        // The RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

}
