package com.fenlerel.office.OOXML.crypt.agile;

import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.exceptions.UnsupportedCryptographyException;
import com.fenlerel.util.Base64;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.security.DigestException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;

/**
 * Salt, digest and cipher settings read from the attributes of a
 * {@code keyData} element in {@code encryption} or of an
 * {@code encryptedKey} element in a {@code keyEncryptor}.
 *
 * @see XmlEncryptionDescriptor
 * @see KeyEncryptors
 * @see PasswordKeyEncryptor
 */
class KeyData
    implements Serializable
{
    private static final long serialVersionUID = 8963711448799611449L;

    /**
     * Reads the attributes of the element at which the parser stands.
     * Does not advance the parser.
     *
     * @throws FileCorruptedException
     *                      if an attribute is missing or out of range
     */
    KeyData(XmlPullParser parser) {
        final int saltSize =
            parseSaltSize(parser.getAttributeValue(null, "saltSize"));
        _blockSize =
            parseBlockSize(parser.getAttributeValue(null, "blockSize"));
        _keyBytes = parseKeyBits(parser.getAttributeValue(null, "keyBits")) >> 3;
        _hashSize = parseHashSize(parser.getAttributeValue(null, "hashSize"));
        _transformation = requireCipherAlgorithm(parser.getAttributeValue(null, "cipherAlgorithm"))
            + "/"
            + parseChainingMode(parser.getAttributeValue(null, "cipherChaining"))
            + "/NoPadding";
        _hashAlgorithm = requireHashAlgorithm(parser.getAttributeValue(null, "hashAlgorithm"));

        _salt = decodeSaltValue(parser.getAttributeValue(null, "saltValue"), saltSize);
    }

    private static int parseSaltSize(String value) {
        try {
            int result = Integer.parseInt(value);
            if (result < 1 || 1 << 16 < result) {
                throw new FileCorruptedException();
            }
            return result;
        }
        catch (NumberFormatException e) {
            throw new FileCorruptedException(e);
        }
    }

    private static int parseBlockSize(String value) {
        try {
            int result = Integer.parseInt(value);
            if (result < 2 || 1 << 12 < result) {
                throw new FileCorruptedException();
            }
            return result;
        }
        catch (NumberFormatException e) {
            throw new FileCorruptedException(e);
        }
    }

    private static int parseKeyBits(String value) {
        try {
            int result = Integer.parseInt(value);
            if (result < 0x8 || (result & 0x7) != 0) {
                throw new FileCorruptedException();
            }
            return result;
        }
        catch (NumberFormatException e) {
            throw new FileCorruptedException(e);
        }
    }

    private static int parseHashSize(String value) {
        try {
            int result = Integer.parseInt(value);
            if (result < 1 || 1 << 16 < result) {
                throw new FileCorruptedException();
            }
            return result;
        }
        catch (NumberFormatException e) {
            throw new FileCorruptedException(e);
        }
    }

    /** Cipher transformation: algorithm, chaining mode and padding. */
    private String _transformation;

    /** Hash function name recognized by JCE. */
    private String _hashAlgorithm;

    private static String requireCipherAlgorithm(String value) {
        if (value == null || value.length() < 1) {
            throw new FileCorruptedException();
        }
        return value;
    }

    private static String parseChainingMode(String value) {
        if ("ChainingModeCBC".equals(value)) {
            return "CBC";
        }
        else if ("ChainingModeCFB".equals(value)) {
            return "CFB8";   // cipher feedback with an 8-bit window
        }
        else throw new FileCorruptedException();
    }

    private static String requireHashAlgorithm(String value) {
        if (value == null || value.length() < 1) {
            throw new FileCorruptedException();
        }
        return value;
    }

    /**
     * Salt decoded from the {@code saltValue} attribute, used for
     * composing initialization vectors.
     */
    private byte[] _salt;
    private int _hashSize, _blockSize, _keyBytes;

    private static byte[] decodeSaltValue(String value, final int size) {
        try {
            byte[] resultBuffer = new byte[size];
            if (Base64.decode(value, resultBuffer) != size) {
                throw new FileCorruptedException();
            }
            return resultBuffer;
        }
        catch (Base64.Base64FormatException e) {
            throw new FileCorruptedException(e);
        }
        catch (IndexOutOfBoundsException e) {
            throw new FileCorruptedException(e);
        }
    }

    /**
     * @see #getDigest
     */
    private transient WeakReference<MessageDigest> _digestCache;

    /**
     * Returns the cached digest or creates and caches a new one.
     */
    private MessageDigest getDigest() {
        MessageDigest result =
            _digestCache == null ? null : _digestCache.get();
        if (result == null) {
            result = newDigest();
            _digestCache = new WeakReference<MessageDigest>(result);
        }
        return result;
    }

    /**
     * Allocates a byte array big enough to hold the encryption key or
     * the hash value, whichever byte count is greater.
     *
     * @see #deriveKey(byte[], byte[])
     */
    private byte[] newKeyBuffer() {
        return new byte[_keyBytes > _hashSize ? _keyBytes : _hashSize];
    }

    /**
     * Reusable byte array used during {@link #createIv} to build the
     * initialization vector.
     *
     * @see #getBlockBuffer()
     */
    private transient WeakReference<byte[]> scratchBuffer;

    /**
     * Retrieves or creates the byte array to use for building an
     * initialization vector.
     *
     * @see #scratchBuffer
     */
    private byte[] getBlockBuffer() {
        byte[] result =
            scratchBuffer == null ? null : scratchBuffer.get();
        if (result == null) {
            result = new byte[_blockSize > _hashSize ? _blockSize : _hashSize];
            scratchBuffer = new WeakReference<byte[]>(result);
        }
        return result;
    }

    /**
     * Hashes the specified key bytes and block key and turns the hash,
     * padded with {@code 0x36} up to the key size, into a secret key.
     *
     * @see PasswordKeyEncryptor#decryptKey
     */
    Key deriveKey(byte[] keyBytes, byte[] blockKey) {
        MessageDigest digest = getDigest();
        digest.update(keyBytes);
        digest.update(blockKey);
        byte[] result = newKeyBuffer();
        try {
            if (_hashSize != digest.digest(result, 0, result.length)) {
                throw new FileCorruptedException();
            }
        }
        catch (DigestException e) {
            throw new FileCorruptedException(e);
        }
        for (int i = _hashSize; i < _keyBytes; ++i) {
            result[i] = 0x36; // magic constant
        }
        return createSecretKey(result);
    }

    /**
     * Finishes the digest and writes its output into the buffer.
     *
     * @param buffer        Receives the digest output.
     * @throws FileCorruptedException
     *                      if the digest output size is not
     *                      {@link #_hashSize}.
     */
    void digestInto(MessageDigest digest, final byte[] buffer) {
        try {
            if (digest.digest(buffer, 0, buffer.length) != _hashSize) {
                throw new FileCorruptedException();
            }
        }
        catch (DigestException e) {
            throw new FileCorruptedException(e);
        }
    }

    /**
     * Finishes the digest and returns its output in a new byte array.
     *
     * @return              Byte array with {@link #_hashSize} number of
     *                      bytes
     * @throws FileCorruptedException
     *                      if the digest returned result with
     *                      unexpected size.
     */
    byte[] finishDigest(MessageDigest digest) {
        byte[] result = digest.digest();
        if (result.length != _hashSize) {
            throw new FileCorruptedException();
        }
        return result;
    }

    /**
     * @return              The salt used to generate initialization
     *                      vectors.  This method does not return a copy.
     */
    byte[] getSalt() {
        return _salt;
    }

    /**
     * Turns the first {@link #_keyBytes} bytes of the buffer into a
     * secret key.
     *
     * @return              Secret key from the bytes of the input
     *                      buffer.  The secret key encapsulates a
     *                      defensive copy.
     */
    Key createSecretKey(byte[] buffer) {
        // The key names the cipher alone ("AES"), not the transformation with its mode.
        return new SecretKeySpec(buffer, 0, _keyBytes, _transformation.substring(0, _transformation.indexOf('/')));
    }

    /**
     * Generates an initialization vector: the salt if no block key is
     * given, otherwise the hash of the salt and the block key; padded
     * with {@code 0x36} up to the block size.
     *
     * @param blockCounterBytes
     *                      block key, or {@code null}
     * @return              IV for decrypting the block.  The IV
     *                      encapsulates a defensive copy.
     *
     * @see EncryptedPackageInputStream
     */
    IvParameterSpec createIv(byte[] blockCounterBytes) {
        byte[] resultBuffer = getBlockBuffer();
        int copyOffset = 0;

        if (blockCounterBytes == null) {
            copyOffset = _salt.length < _blockSize ? _salt.length : _blockSize;
            System.arraycopy(_salt, 0, resultBuffer, 0, copyOffset);
        }
        else {
            MessageDigest digest = getDigest();

            digest.update(_salt);
            digest.update(blockCounterBytes);
            try {
                if (_hashSize != digest.digest(resultBuffer, 0, resultBuffer.length)) {
                    throw new FileCorruptedException();
                }
            }
            catch (DigestException e) {
                throw new FileCorruptedException(e);
            }

            copyOffset = _hashSize;
        }

        // pad up to the block size
        for (int i = copyOffset; i < _blockSize; ++i) {
            resultBuffer[i] = 0x36; // magic constant
        }

        return new IvParameterSpec(resultBuffer, 0, _blockSize);
    }

    /**
     * @throws UnsupportedCryptographyException if Java cannot support
     *              the cryptographic algorithms specified on the XML
     *              descriptor of the encrypted package
     */
    MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance(_hashAlgorithm);
        }
        catch (NoSuchAlgorithmException e) {
            throw new UnsupportedCryptographyException(e);
        }
    }

    /**
     * @throws UnsupportedCryptographyException if Java cannot support
     *              the cryptographic algorithms specified on the XML
     *              descriptor of the encrypted package
     */
    Cipher newCipher() {
        try {
            return Cipher.getInstance(_transformation);
        }
        catch (NoSuchAlgorithmException e) {
            throw new UnsupportedCryptographyException(e);
        }
        catch (NoSuchPaddingException e) {
            throw new UnsupportedCryptographyException(e);
        }
    }

    /** Byte size of the keys that this instance creates. */
    int getKeySize() {
        return _keyBytes;
    }

    /** Instantiates the cryptography algorithms as a test;
     *  throws {@link UnsupportedCryptographyException} if any of
     *  them is not available.
     */
    void checkSupported() {
        newCipher();
        getDigest();
    }
}
