/*
 * Decrypts a password-protected package with AES in ECB mode. The password constructor derives the
 * key (salted SHA-1 spun 50000 times, then expanded and cut to the header's key size), checks it
 * against the stored encrypted verifier and verifier hash, and records the size value
 * LittleEndian.t returns for the EncryptedPackage stream. getInputStream later reopens that
 * stream, skips 8 bytes and decrypts the rest with a new cipher built from the saved key.
 * DecryptContext carries the header, verifier, one SHA-1 instance and the current cipher across
 * these steps.
 */
package com.fenlerel.office.OOXML.crypt;

import com.fenlerel.LimitedInputStream;
import com.fenlerel.office.crypto.EncryptionHeader;
import com.fenlerel.office.crypto.EncryptionVerifier;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.exceptions.UnsupportedCryptographyException;
import com.fenlerel.office.exceptions.UnsupportedFileFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import org.apache.poi.poifs.POIFSException;
import org.apache.poi.util.LittleEndian;

class StandardOOXMLDecrypter extends OOXMLDecrypter {
    private static final long serialVersionUID = -6275102070303374745L;

    private byte[] _encryptionKey;

    private long _size;

    /**
     * Takes an already derived key and size with no password check; setDocument or load must run
     * before getInputStream, which reads through getDocument.
     */
    public StandardOOXMLDecrypter(final byte[] encryptionKey, final long size)
    {
        _encryptionKey = encryptionKey;
        _size = size;
    }

    StandardOOXMLDecrypter(final StandardEncryptionInfo si, final String password, final ProgressListener2 progressListener) throws IOException
    {
        try
        {
            setDocument(si.getDirectory());
            final DecryptContext context = new DecryptContext(si.getEncryptionHeader(), si.getEncryptionVerifier(), progressListener);
            // Derivation must come before verifyKey; both use the context's single SHA-1 instance,
            // each leaving it reset after its last digest call.
            _encryptionKey = deriveKey(context, password.getBytes("UTF-16LE"));

            // A wrong password fails the verifier comparison here, before any package data is
            // read.
            if (!verifyKey(context, _encryptionKey))
                throw new PasswordInvalidException();

            final InputStream dataStream = getDocument().ns("EncryptedPackage");
            _size = LittleEndian.t(dataStream);

            dataStream.close();

            // Only negative values are rejected; zero is accepted.
            if (_size < 0)
                throw new FileCorruptedException();

        }
        catch (final UnsupportedEncodingException e)
        {
            throw new UnsupportedFileFormatException(e);
        }
        catch (final POIFSException e)
        {
            throw new FileCorruptedException(e);
        }
        catch (final DigestException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        try
        {
            final InputStream encryptedStr = getDocument().ns("EncryptedPackage");
            // skip the stream size header
            if (encryptedStr.skip(8) != 8)
                throw new FileCorruptedException();

            // A new cipher per call keeps separately opened streams from sharing cipher state; ECB
            // needs no IV, so decryption starts right at the first encrypted byte.
            final CipherInputStream cipherStream = new CipherInputStream(encryptedStr, createCipher(_encryptionKey));

            return new LimitedInputStream(cipherStream, _size);
        }
        catch (final POIFSException e)
        {
            throw new FileCorruptedException(e);
        }
    }

    /**
     * Returns true when SHA-1 of the first 16 decrypted verifier bytes matches the decrypted
     * verifier hash over the digest length (20 bytes), compared from the last byte backwards; a
     * shorter decrypted hash or any cipher failure ends in UnsupportedCryptographyException
     * through the catch-all.
     */
    protected static boolean verifyKey(final DecryptContext context, final byte[] secretKey)
    {
        try
        {
            context.initCipher(secretKey);
            final Cipher cipher = context.getCipher();
            // doFinal resets the cipher, so the same instance decrypts the hash independently;
            // with NoPadding both inputs must be multiples of 16 bytes long.
            final byte[] decryptedVerifier = cipher.doFinal(context.getVerifier().getEncryptedVerifier());
            final byte[] decryptedVerifierHash = cipher.doFinal(context.getVerifier().getEncryptedVerifierHash());

            final MessageDigest digest = context.getDigest();
            digest.update(decryptedVerifier, 0, 16);
            final byte[] secondHash = digest.digest();
            for (int i = secondHash.length; i > 0; i--)
                if (decryptedVerifierHash[i - 1] != secondHash[i - 1])
                    return false;

            return true;
        }
        catch (final Exception e)
        {
            throw new UnsupportedCryptographyException();
        }
    }

    /**
     * Expects the password already encoded (the constructor uses UTF-16LE) and the digest reset;
     * the result length is the header key size in bits divided by 8, e.g. 128 gives 16 bytes.
     */
    protected static byte[] deriveKey(final DecryptContext context, final byte[] password) throws DigestException
    {
        final MessageDigest digest = context.getDigest();
        digest.update(context.getVerifier().getSalt());
        byte[] hash = digest.digest(password);
        byte[] iterator = new byte[4];
        int progressCounter = 0;
        for (int i = 0, counter = 0; i < 50000; i++, counter++)
        {
            LittleEndian.V(iterator, i);
            digest.update(iterator);
            digest.update(hash);
            digest.digest(hash, 0, hash.length);

            // Fires at rounds 500, 1000, …, 49500, so setProgress is called 99 times with steps 1
            // to 99.
            if (counter == 500)
            {
                counter = 0;
                context.setProgress(++progressCounter);
            }
        }
        // The spun hash followed by the 4-byte iterator buffer forms the last SHA-1 input before
        // expansion.
        digest.update(hash);
        LittleEndian.V(iterator, 0);
        hash = digest.digest(iterator);
        hash = hmacKey(context, hash);
        byte[] result = new byte[context.getHeader().getKeySize() / 8];
        System.arraycopy(hash, 0, result, 0, result.length);
        return result;
    }

    // expands the hash into key material using the 0x36 and 0x5c padded buffers
    private static byte[] hmacKey(final DecryptContext context, byte[] hash)
    {
        byte[] buff = new byte[64];
        for (int i = 0; i < buff.length; i++)
            buff[i] = (byte) (i < hash.length ? hash[i] ^ 0x36 : 0x36);
        final byte[] hash1 = context.getDigest().digest(buff);
        byte[] hash2;
        // With a 20-byte verifier hash, a 128-bit key (16 bytes) keeps only the 0x36 digest, while
        // a 256-bit key (32 bytes) adds the 0x5C digest for 40 bytes of material.
        if (context.getVerifier().getVerifierHashSize() > (context.getHeader().getKeySize() / 8))
            hash2 = hash1;
        else
        {
            for (int i = 0; i < buff.length; i++)
                buff[i] = (byte) (i < hash.length ? hash[i] ^ 92 : 92);
            hash2 = context.getDigest().digest(buff);
            buff = new byte[hash1.length + hash2.length];
            System.arraycopy(hash1, 0, buff, 0, hash1.length);
            System.arraycopy(hash2, 0, buff, hash1.length, hash2.length);
            hash2 = buff;
        }
        return hash2;
    }

    /**
     * Any provider or key-length failure while building the AES decryptor surfaces as
     * UnsupportedCryptographyException.
     */
    protected static Cipher createCipher(final byte[] key)
    {
        try
        {
            final SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            return cipher;
        }
        catch (final Exception e)
        {
            throw new UnsupportedCryptographyException();
        }
    }

    @Override
    public long size() {
        return _size;
    }

    /**
     * Per-decryption state: initCipher must run before getCipher returns a usable cipher, and
     * deriveKey, hmacKey and verifyKey use the one SHA-1 instance in turn.
     */
    private static class DecryptContext
    {
        private EncryptionHeader header;
        private EncryptionVerifier verifier;
        private MessageDigest digest;
        private Cipher cipher;
        private ProgressListener2 progressListener;

        public DecryptContext(final EncryptionHeader header, final EncryptionVerifier verifier, final ProgressListener2 progressListener)
        {
            this.header = header;
            this.verifier = verifier;
            this.progressListener = progressListener;

            try
            {
                digest = MessageDigest.getInstance("SHA-1");
            }
            catch (final NoSuchAlgorithmException e)
            {
                throw new UnsupportedCryptographyException();
            }
        }

        public void initCipher(final byte[] key)
        {
            cipher = createCipher(key);
        }

        /**
         * A null listener is allowed; progress is then dropped.
         */
        public void setProgress(final int progress)
        {
            if (progressListener != null)
                progressListener.onProgress(progress);
        }

        public EncryptionHeader getHeader()
        {
            return header;
        }

        public EncryptionVerifier getVerifier()
        {
            return verifier;
        }

        public MessageDigest getDigest()
        {
            return digest;
        }

        public Cipher getCipher()
        {
            return cipher;
        }
    }
}
