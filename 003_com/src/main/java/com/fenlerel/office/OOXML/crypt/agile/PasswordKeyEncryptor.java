package com.fenlerel.office.OOXML.crypt.agile;

import com.fenlerel.office.OOXML.crypt.ProgressListener2;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.util.Base64;

import java.io.IOException;
import java.io.Serializable;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.apache.poi.util.LittleEndian;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Password key encryptor of an agile-encrypted OOXML package.
 */
class PasswordKeyEncryptor
    implements Serializable
{
    private static final long serialVersionUID = -690363500228775466L;

    /**
     * The file format's fixed block keys that derive the keys of the
     * verifier hash input, the verifier hash value and the key value.
     */
    private static final byte[] VERIFIER_INPUT_BLOCK_KEY =
        { (byte) 0xfe, (byte) 0xa7, (byte) 0xd2, 0x76, 0x3b, 0x4b, (byte) 0x9e, 0x79 };
    private static final byte[] VERIFIER_HASH_BLOCK_KEY =
        { (byte) 0xd7, (byte) 0xaa, 0x0f, 0x6d, 0x30, 0x61, 0x34, 0x4e };
    private static final byte[] KEY_VALUE_BLOCK_KEY =
        { 0x14, 0x6e, 0x0b, (byte) 0xe7, (byte) 0xab, (byte) 0xac, (byte) 0xd0, (byte) 0xd6 };

    /**
     * Parses an {@code encryptedKey} element; the parser must be at its
     * start tag and is left after its end tag.
     *
     * @see KeyEncryptors#KeyEncryptors(XmlPullParser)
     */
    PasswordKeyEncryptor(XmlPullParser parser)
      throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG,
          "http://schemas.microsoft.com/office/2006/keyEncryptor/password",
          "encryptedKey");
        if (parser.getAttributeCount() != 12) {
            throw new FileCorruptedException();
        }
        _keyData = new KeyData(parser);
        _spinCount = parseSpinCount(parser.getAttributeValue(null, "spinCount"));
        _encryptedVerifier = parseEncryptedVerifier(
            parser.getAttributeValue(null, "encryptedVerifierHashInput"));
        _encryptedVerifierHash = parseEncryptedVerifierHash(
            parser.getAttributeValue(null, "encryptedVerifierHashValue"));
        _encryptedKey = parseEncryptedKey(
            parser.getAttributeValue(null, "encryptedKeyValue"));

        parser.next();
        parser.require(XmlPullParser.END_TAG,
          "http://schemas.microsoft.com/office/2006/keyEncryptor/password",
          "encryptedKey");
        parser.next();
    }

    /**
     * Hashes the salt and the password, then rehashes the result
     * {@link #_spinCount} times, reporting progress.
     *
     * @return  The resulting hash.
     */
    private byte[] deriveHash(String password, ProgressListener2 progressListener) {
        MessageDigest digest = _keyData.newDigest();

        digest.update(_keyData.getSalt(), 0, _keyData.getSalt().length);
        digest.update(CryptoUtils.toUtf16LeBytes(password));

        // little-endian iteration counter
        final byte[] iterationBytes = new byte[4];

        byte[] resultBuffer = _keyData.finishDigest(digest);

        int updatesUntilReport = _spinCount / 100,
            i;
        for (i = 0; i < _spinCount; ++i) {
            LittleEndian.V(iterationBytes, i);
            digest.update(iterationBytes, 0, iterationBytes.length);
            digest.update(resultBuffer, 0, resultBuffer.length);

            // hash into the result buffer in place
            _keyData.digestInto(digest, resultBuffer);

            if (--updatesUntilReport <= 0) {
                progressListener.onProgress(100 * (1 + i) / _spinCount);
                updatesUntilReport = _spinCount / 100;
            }
        }

        return resultBuffer;
    }

    private static int parseSpinCount(String value) {
        try {
            int result = Integer.parseInt(value);
            if (result < 0 || 10000000 < result) {
                throw new FileCorruptedException();
            }
            return result;
        }
        catch (NumberFormatException e) {
            throw new FileCorruptedException(e);
        }
    }

    private byte[] _encryptedVerifier;
    /**
     * @see XmlPullParser#getAttributeValue(String, String)
     * @see Base64#decode(String)
     */
    private static byte[] parseEncryptedVerifier(String value) {
        try {
            return Base64.decode(value);
        }
        catch (Base64.Base64FormatException e) {
            throw new FileCorruptedException(e);
        }
    }

    private byte[] _encryptedVerifierHash;
    /**
     * @see XmlPullParser#getAttributeValue(String, String)
     * @see Base64#decode(String)
     */
    private static byte[] parseEncryptedVerifierHash(String value) {
        try {
            return Base64.decode(value);
        }
        catch (Base64.Base64FormatException e) {
            throw new FileCorruptedException(e);
        }
    }

    private byte[] _encryptedKey;
    /**
     * @see XmlPullParser#getAttributeValue(String, String)
     * @see Base64#decode(String)
     */
    private static byte[] parseEncryptedKey(String value) {
        try {
            return Base64.decode(value);
        }
        catch (Base64.Base64FormatException e) {
            throw new FileCorruptedException(e);
        }
    }

    /**
     * @return  Hash of the first salt-length bytes of the input.
     * @see #_keyData
     * @see KeyData#newDigest()
     */
    private byte[] hashVerifier(byte[] unencrypted) {
        MessageDigest digest = _keyData.newDigest();
        digest.update(unencrypted, 0, _keyData.getSalt().length);
        return _keyData.finishDigest(digest);
    }

    /**
     * Derives the password hash, verifies the password with it and
     * decrypts the package key.
     *
     * @return The package key, created by the specified key data.
     * @throws PasswordInvalidException if the password is wrong
     */
    Key decryptKey(String password, ProgressListener2 progressListener,
                   final KeyData keyData) {
        byte[] hash = deriveHash(password, progressListener);
        int change = _encryptedVerifierHash.length;
        if (change < _encryptedVerifier.length) {
            change = _encryptedVerifier.length;
        }
        if (change < _encryptedKey.length) {
            change = _encryptedKey.length;
        }
        byte[] buffer = new byte[change];

        Key blockKey = _keyData.deriveKey(hash, VERIFIER_INPUT_BLOCK_KEY);
        IvParameterSpec ivOfRecord = _keyData.createIv(null);
        Cipher recordCipher = _keyData.newCipher();

        CryptoUtils.initCipher(recordCipher, Cipher.DECRYPT_MODE, blockKey, ivOfRecord);
        if (CryptoUtils.doFinalInto(recordCipher, _encryptedVerifier,
          0, _encryptedVerifier.length, buffer) <
            _keyData.getSalt().length) {
            throw new FileCorruptedException();
        }

        byte[] hashedSalt = hashVerifier(buffer);

        CryptoUtils.initCipher(recordCipher, Cipher.DECRYPT_MODE,
            _keyData.deriveKey(hash, VERIFIER_HASH_BLOCK_KEY), ivOfRecord);
        if (CryptoUtils.doFinalInto(recordCipher,
          _encryptedVerifierHash, 0, _encryptedVerifierHash.length, buffer) <
            hashedSalt.length) {
            throw new FileCorruptedException();
        }

        int remaining = hashedSalt.length;
        while (remaining > 0) {
          --remaining;
          if (hashedSalt[remaining] != buffer[remaining]) {
            throw new PasswordInvalidException();
          }
        }

        CryptoUtils.initCipher(recordCipher, Cipher.DECRYPT_MODE,
            _keyData.deriveKey(hash, KEY_VALUE_BLOCK_KEY), ivOfRecord);
        if (CryptoUtils.doFinalInto(recordCipher, _encryptedKey,
          0, _encryptedKey.length, buffer) <
            keyData.getKeySize()) {
            throw new FileCorruptedException();
        }
        return keyData.createSecretKey(buffer);
    }

    /**
     * @return  key metadata parsed from the XML attributes.
     */
    KeyData getKeyData() {
        return _keyData;
    }

    /** @see #getKeyData() */
    private KeyData _keyData;

    private int _spinCount;
}
