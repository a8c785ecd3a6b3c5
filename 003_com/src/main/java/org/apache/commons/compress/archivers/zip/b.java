/*
 * Decrypts an AES-encrypted zip entry stream. The constructor requires a non-empty password and a
 * c extra field for c.HEADER_ID. It then consumes the entry's leading bytes in order, first the
 * salt read by deriveKey, then two verifier bytes checked against the derived key, before any data
 * read. Keys come from PBKDF2 with HMAC-SHA1; initCipher runs the counter stream a through an AES
 * encryptor, and read XORs each source byte with the next keystream byte. Only single-byte read is
 * overridden, so the inherited bulk reads go through it one byte at a time.
 */
package org.apache.commons.compress.archivers.zip;

import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.exceptions.UnsupportedCryptographyException;
import com.fenlerel.office.util.BooleanHolder;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class b extends InputStream
{
    private InputStream              source;
    private CipherInputStream       cipherStream;

    /**
     * The holder's flag is set before construction, so it stays set even when the constructor
     * throws.
     */
    static InputStream create(InputStream           input,
                              p                     extraFieldRegistry,
                              String                password,
                              BooleanHolder         roFlag)
            throws IOException
    {
        if (roFlag != null) roFlag._value = true;
        return new b(input, extraFieldRegistry, password);
    }

    private b(InputStream           input,
              p                     extraFieldRegistry,
              String                password)
            throws IOException
    {
        if (password.length() <= 0)
        {
            throw new PasswordInvalidException();
        }

        // Anything other than a c instance for that id, null included, is reported as a corrupt
        // file.
        ZipExtraField zef = extraFieldRegistry.c(c.HEADER_ID);
        if (!(zef instanceof c))
        {
            throw new FileCorruptedException();
        }

        c sef = (c) zef;

        source = input;

        // Missing PBKDF2 or AES support is reported as unsupported cryptography; every other
        // security failure becomes an unchecked exception.
        try
        {
            byte    key[] = deriveKey(password, sef);
            int     bits  = sef.getKeySize();

            verifyPassword(key, bits);
            initCipher(key, bits);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            throw new UnsupportedCryptographyException();
        }
        catch (GeneralSecurityException gse)
        {
            throw new RuntimeException(gse);
        }
    }

    /**
     * Derives keySize * 2 + 16 bits with 1000 iterations: 256-bit AES gives 528 bits, 66 bytes,
     * and 128-bit gives 34 bytes. The first keySize/8 bytes become the AES key and the two bytes
     * at keySize/4 are the verifier.
     */
    private byte[] deriveKey(String  password,
                             c       sef)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException
    {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(
                        new PBEKeySpec(
                                password.toCharArray(),
                                readSalt(sef),
                                1000,
                                (sef.getKeySize() << 1) + 16
                        )
                )
                .getEncoded();
    }

    /**
     * Reads exactly getSaltLength bytes from the start of source, so it must run before any other
     * read.
     */
    private byte[] readSalt(c sef)
            throws IOException
    {
        int     length = sef.getSaltLength();
        byte[]  buffer = new byte[length];

        // Reads are repeated until the whole salt is in; reaching the end of source first counts
        // as corrupt.
        for (int off = 0, n; off < length; off += n)
        {
            if ((n = source.read(buffer, off, length - off)) < 0)
            {
                throw new FileCorruptedException();
            }
        }

        return buffer;
    }

    /**
     * Consumes the two bytes after the salt; only the second read is tested for end of stream.
     * They must equal key bytes bits/4 and bits/4 + 1, which is 64 and 65 for 256 bits, or the
     * password is rejected.
     */
    private void verifyPassword(byte[] key, int bits)
            throws IOException
    {
        int     upper = source.read();
        int     lower = source.read();

        if (lower < 0)
        {
            throw new FileCorruptedException();
        }

        int     offset = bits >> 2;

	if (upper != (key[offset] & 0xff) || lower != (key[offset + 1] & 0xff))
	{
            throw new PasswordInvalidException();
        }
    }

    /**
     * Only the first bits/8 derived bytes form the AES key. ENCRYPT_MODE is used because the
     * cipher only turns counter blocks into keystream.
     */
    private void initCipher(byte[] key, int bits)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
    {
        Cipher cipher = Cipher.getInstance("AES");

        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, (bits >> 3), "AES"));

        cipherStream = new CipherInputStream(new a(), cipher);
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException
    {
        source.close();
    }

    @Override
    public int read() throws IOException
    {
        // End of source is passed through as -1 without consuming keystream, so the keystream
        // stays aligned with the data bytes.
        int c = source.read();

        return c < 0 ? c : (c ^ cipherStream.read());
    }

    /**
     * Endless stream of a 16-byte little-endian counter, incremented
     * before each block; encrypting it yields the keystream.
     */
    static class a extends InputStream
    {
        /**
         * Index starts at the end so the first read increments the counter first; the first block
         * is byte 1 followed by fifteen zero bytes.
         */
        a()
        {
            counter = new byte[16];
            index   = counter.length;
        }

        @Override
        public final int read()
        {
            if (index == counter.length)
            {
                index = 0;

                // Increment with carry from byte 0 upward: a byte wrapping 0xFF to 0x00 carries
                // into the next, so 0xFF,0x00,... becomes 0x00,0x01,...
                for (int i = 0; i < counter.length; ++i)
                {
                    ++counter[i];

                    if (counter[i] != 0)
                    {
                        break;
                    }
                }
            }

            return counter[index++] & 0xff;
        }

        private byte[]  counter;
        private int     index;
    };
}
