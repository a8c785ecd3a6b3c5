package com.fenlerel.office.OOXML.crypt.agile;

import com.fenlerel.office.exceptions.FileCorruptedException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.apache.poi.util.LittleEndian;

/**
 * Filters the output of another input stream through a {@link Cipher}
 * and interprets the underlying input as the input of a decryption
 * procedure for a document package.
 */
class EncryptedPackageInputStream
   extends FilterInputStream
{
    /** Size of an encrypted block and of {@link #decryptedBuffer}. */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Number of decrypted bytes not yet returned.
     */
    private int remainingSize;

    /**
     * Cached cipher for decrypting blocks.
     */
    private WeakReference<Cipher> cipherCache;

    /** Index of the current block; -1 before the first block. */
    private int blockIndex;

    /**
     * Decrypted bytes of the current block.
     */
    private byte[] decryptedBuffer;

    /** Cached buffer for the encrypted bytes of a block. */
    private WeakReference<byte[]> bufferCache;

    /**
     * Little-endian block index used to derive the IV of a block;
     * also scratch space for {@link #read()}.
     */
    private byte[] blockCounterBytes;

    /**
     * Reads the decrypted size that precedes the encrypted data.
     *
     * @throws FileCorruptedException
     *           if the size cannot be read or is not positive.
     */
    public EncryptedPackageInputStream(InputStream ciphertext,
      XmlEncryptionDescriptor XmlEncryptionDescriptor,
      Key secretKey) throws IOException {
        super(ciphertext);

        try {
          remainingSize = (int) LittleEndian.t(ciphertext);
        }
        catch (LittleEndian.BufferUnderrunException e) {
          throw new FileCorruptedException(e);
        }
        if (remainingSize <= 0)
          throw new FileCorruptedException();

        blockIndex = -1;
        blockCounterBytes = new byte[4];
        decryptedBuffer = new byte[BUFFER_SIZE];
        bufferPos = BUFFER_SIZE;
        readingRaw = false;
        encryptionDescriptor = XmlEncryptionDescriptor;
        _key = secretKey;
    }

    /**
     * Reads and decrypts the next block into {@link #decryptedBuffer}.
     *
     * @throws FileCorruptedException
     *           when the ciphertext {@link InputStream#read} reads
     *           less data than remains.
     * @throws IOException
     *           from {@link InputStream#read}
     */
    private void fillBuffer()
      throws IOException {
      assert remainingSize > 0;

      bufferPos = 0;
      ++blockIndex;

      byte[] ciphertextBytes = getSharedBuffer();
      readingRaw = true;
      int bufferLength = super.read(ciphertextBytes);
      readingRaw = false;

      if (bufferLength < (remainingSize < BUFFER_SIZE
          ? remainingSize : BUFFER_SIZE)) {
        throw new FileCorruptedException();
      }
      CryptoUtils.doFinalInto(prepareBlockCipher(),
        ciphertextBytes, 0, bufferLength, decryptedBuffer);
    }

    /**
     * @return BUFFER_SIZE bytes big shared byte array for
     *         the encrypted bytes of a block
     */
    private byte[] getSharedBuffer() {
      byte[] result =
          bufferCache == null ? null : bufferCache.get();
      if (result == null) {
          result = new byte[BUFFER_SIZE];
          bufferCache = new WeakReference<byte[]>(result);
      }
      return result;
    }

    /**
     * @return reusable cipher instance
     * @see #cipherCache
     * @see KeyData#newCipher
     */
    private Cipher getCipher() {
        Cipher result =
            cipherCache == null ? null : cipherCache.get();
        if (result == null) {
            result = encryptionDescriptor.getKeyData().newCipher();
            cipherCache = new WeakReference<Cipher>(result);
        }
        return result;
    }

    /**
     * Initializes the cipher for decrypting block {@link #blockIndex}.
     */
    private Cipher prepareBlockCipher() {

        LittleEndian.V(blockCounterBytes, blockIndex);

        IvParameterSpec initVec =
          encryptionDescriptor.getKeyData().createIv(blockCounterBytes);

        // prepare blockCipher to decrypt a full block
        Cipher blockCipher = getCipher();
        CryptoUtils.initCipher(blockCipher, Cipher.DECRYPT_MODE, _key, initVec);

        return blockCipher;
      }

    /**
     * Not supported.
     */
    @Override
    public synchronized void mark(int readLimit) {
        assert false;
        throw new RuntimeException();
    }

    /**
     * Marking is not supported.
     *
     * @return      false
     */
    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * @return  The next decrypted byte, or -1 at the end.
     *
     * @throws IOException
     *              when {@linkplain FilterInputStream#in the filtered stream}
     *              throws one
     */
    @Override
    public int read()
      throws IOException {
      if (readingRaw) {
        return super.read();
      }
      int rc = read(blockCounterBytes, 0, 1);
      if (rc >= 0) {
        rc = blockCounterBytes[0] & 0xff;
      }
      return rc;
    }

    /**
     * @see #read(byte[], int, int)
     * @return  number of bytes written into the buffer, or -1 at
     *          the end.
     * @throws IOException   from the filtered stream.
     */
    @Override
    public int read(byte[] b) throws IOException {
      if (readingRaw) {
        return super.read(b);
      }
      return read(b, 0, b.length);
    }

    /**
     * Reads as many decrypted bytes as requested, unless the end of
     * the decrypted data comes first.
     *
     * @return  number of bytes filled, or -1 at the end.
     */
    @Override
    public int read(byte b[], int off, int len)
      throws IOException {

      if (readingRaw) {
        return super.read(b, off, len);
      }

      if (remainingSize <= 0) {
        return -1;
      }

      int bufferOffset = off, bytesFilled = 0;
      do {
        if (len <= 0) {
          return bytesFilled;
        }

        if (bufferPos >= BUFFER_SIZE) {
          fillBuffer();
        }
        int bufferLength = BUFFER_SIZE - bufferPos;

        if (bufferLength > len) {
         bufferLength = len;
        }

        if (bufferLength > remainingSize) {
          bufferLength = remainingSize;
        }

        System.arraycopy(decryptedBuffer, bufferPos,
         b, bufferOffset, bufferLength);
        bufferOffset += bufferLength;
        bytesFilled  += bufferLength;
        bufferPos += bufferLength;
        len -= bufferLength;
        remainingSize -= bufferLength;
      } while (remainingSize > 0);
      return bytesFilled;
    }

    /**
     * Not supported.
     */
    @Override
    public synchronized void reset() {
        assert false;
        throw new RuntimeException();
    }

    /**
     * Not supported.
     */
    @Override
    public long skip(long n) {
        assert false;
        throw new RuntimeException();
    }

    /**
     * Read position in {@link #decryptedBuffer}.
     */
    private int bufferPos;
    /**
     * Encryption descriptor.
     */
    private XmlEncryptionDescriptor encryptionDescriptor;

    /**
     * True while {@link #fillBuffer()} reads encrypted bytes through
     * the superclass.
     */
    private boolean readingRaw;

    private Key _key;
}
