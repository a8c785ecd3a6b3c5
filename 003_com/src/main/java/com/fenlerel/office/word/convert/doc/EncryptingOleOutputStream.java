package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.crypto.Rc4PasswordEncryptor;
import com.fenlerel.olewriter.OLEOutputStream2;
import com.fenlerel.olewriter.OleOutputStream;

import java.io.IOException;

/**
 * An OleOutputStream wrapper that encrypts its output using the provided
 * cipher.
 */
class EncryptingOleOutputStream extends OLEOutputStream2 
{
    private byte[] buffer = new byte[512];
    private Rc4PasswordEncryptor cipher;
    private int sectorOffset;

    /**
     * Creates a new stream that writes to the provided stream.
     *
     * @param out is a sink where this class writes it's data to.
     * @param cipher is the key used to encrypt the data.
     * @param sectorOffset is the number of leading bytes that are written unencrypted.
     */
    public EncryptingOleOutputStream(OleOutputStream out,
                                     Rc4PasswordEncryptor.KeyBlock cipher,
                                     int sectorOffset)
    {
        super(out);
        assert sectorOffset < 512;
        assert cipher != null;
        this.sectorOffset = sectorOffset;
        this.cipher = new Rc4PasswordEncryptor(cipher);
        this.cipher.setBlockIndex(0);
    }

    /**
     * Performs a seek in the underlying stream. This also seeks the underlying
     * cipher.
     */
    @Override
    public void seek(SeekType type, int position) throws IOException
    {
        super.seek(type, position);
        long seekPos = position();
        // The cipher restarts at every 512-byte sector. Position 1300 selects block 2 and skips
        // 276 keystream bytes.
        cipher.setBlockIndex((int)(seekPos >> 9));
        cipher.skip((int)(seekPos & 511));
    }

    @Override
    protected void writeRaw(byte[] data, int off, int len) throws IOException
    {
        // Bytes before sectorOffset are written as they are; the rest is
        // encrypted in chunks that never cross a sector boundary.
        int filePosition = (int) position();
        // Keystream is still consumed across the plain prefix. That way the encrypted bytes after
        // it use the keystream for their offset within the sector.
        if (filePosition < sectorOffset) {
            int feed = sectorOffset - filePosition;
            if (feed > len) {
                feed = len;
            }
            cipher.skip(feed);
            super.writeRaw(data, off, feed);
            off += feed;
            len -= feed;
            filePosition += feed;
        }

        while (len > 0) {
            // Chunks stop at the sector end. At position 1300, at most 236 bytes are encrypted
            // before the block index changes.
            int sectorRemaining = 512 -  (filePosition & 511);
            int amount = sectorRemaining;
            if (len < amount) {
                amount = len;
            }
            // Data is copied into the scratch buffer so the caller's array is not encrypted in
            // place.
            System.arraycopy(data, off, buffer, 0, amount);
            cipher.crypt(buffer, 0, amount);
            super.writeRaw(buffer, 0, amount);
            off += amount;
            len -= amount;
            filePosition += amount;
            // Only a chunk that fills the rest of its sector moves to a new block. A shorter chunk
            // ends the loop with the cipher partway through the sector.
            if (amount == sectorRemaining) {
                // we should have crossed a sector boundary
                assert (filePosition & 511) == 0;
                int sectorIndex = filePosition >> 9;
                cipher.setBlockIndex(sectorIndex);
            }
        }
    }
}
