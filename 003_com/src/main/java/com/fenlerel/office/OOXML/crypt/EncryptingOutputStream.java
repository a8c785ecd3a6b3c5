package com.fenlerel.office.OOXML.crypt;

import com.fenlerel.office.exceptions.UnsupportedCryptographyException;
import com.fenlerel.olewriter.OleFileWriter;
import com.fenlerel.olewriter.OleOutputStream;

import java.io.File;
import java.io.IOException;
import java.security.DigestException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.poi.util.LittleEndian;

public class EncryptingOutputStream extends CipherOutputStream
{
    public static EncryptingOutputStream createEncrypter (String password, File file, ProgressListener2 progress)
        throws IOException
    {
        OleOutputStream os = null;
        OleFileWriter fs = null;
        boolean success = false;
        try {
            byte[] salt = new byte[16];
            SecureRandom rng = new SecureRandom ();
            rng.nextBytes (salt);
            MessageDigest hasher = MessageDigest.getInstance ("SHA-1");
            final int keyLength = 16;
            final byte[] dataKey = KeyDerivation.deriveKey (salt, hasher, password, null, 20, keyLength);
            SecretKeySpec skeySpec = new SecretKeySpec (dataKey, "AES");
            Cipher cipher = Cipher.getInstance ("AES/ECB/NoPadding");
            //noinspection ConstantConditions
            cipher.init (Cipher.ENCRYPT_MODE, skeySpec);
            fs = new OleFileWriter (file);
            final String ENCRYPTION_INFO = "EncryptionInfo";
            os = fs.createStream (ENCRYPTION_INFO);
            os.write (encryptionInfoHeader);
            final byte[] tmpBytes = new byte[Math.max (20, keyLength)];
            os.write (salt);
            // The salt buffer is reused for the random verifier
            rng.nextBytes (salt);
            int padLength = 0;
            int encryptedLength = cipher.doFinal (salt, 0, keyLength, tmpBytes);
            final int paddedLength = encryptedLength + padLength;
            assert (paddedLength == 16);
            os.write (tmpBytes, 0, encryptedLength);
            // EncryptionVerifier.verifierHashSize = sizeof(SHA1)
            tmpBytes[0] = 20;
            tmpBytes[1] = 0;
            tmpBytes[2] = 0;
            tmpBytes[3] = 0;
            os.write (tmpBytes, 0, 4);
            hasher.update (salt);
            int hashLength = hasher.digest (tmpBytes, 0, 20);
            assert (hashLength == 20);
            byte[] verifierHashBuffer = new byte[32];
            encryptedLength = cipher.update (tmpBytes, 0, 20, verifierHashBuffer);

            // Zero bytes completing the last cipher block of the verifier hash
            byte[] newIV = new byte[12];

            int tailLength = cipher.doFinal (newIV, 0, 12, verifierHashBuffer, encryptedLength);
            assert (encryptedLength + tailLength == verifierHashBuffer.length);
            os.write (verifierHashBuffer);
            os.close ();
            os = null;

            fs.createEmptyEntry ("\u0006DataSpaces");
            {
                fs.hasEntry ("\u0006DataSpaces");
                os = fs.createStream ("Version");
                os.write (dataSpacesVersionInfo);
                os.close ();
                os = null;
                os = fs.createStream ("DataSpaceMap");
                os.write (dataSpaceMapBytes);
                os.close ();
                os = null;
                fs.createEmptyEntry ("DataSpaceInfo");
                {
                    fs.hasEntry ("DataSpaceInfo");
                    os = fs.createStream ("StrongEncryptionDataSpace");
                    os.write (strongEncryptionDataSpaceBytes);
                    os.close ();
                    os = null;
                    fs.goBack ();
                }
                fs.createEmptyEntry ("TransformInfo");
                {
                    fs.hasEntry ("TransformInfo");
                    fs.createEmptyEntry ("StrongEncryptionTransform");
                    {
                        fs.hasEntry ("StrongEncryptionTransform");
                        os = fs.createStream ("\u0006Primary");
                        os.write (primaryTransformInfo);
                        os.close ();
                        os = null;
                        fs.goBack ();
                    }
                    fs.goBack ();
                }
                fs.goBack ();
            }
            os = fs.createStream ("EncryptedPackage");
            // Placeholder for the stream size, overwritten on close
            os.write (strongEncryptionDataSpaceBytes, 0, 8);
            EncryptingOutputStream retVal =
                new EncryptingOutputStream (fs, os, cipher, dataKey);
            success = true;
            return retVal;
        }
        catch (NoSuchAlgorithmException _ex) {
            throw new UnsupportedCryptographyException();
        }
        catch (NoSuchPaddingException _ex) {
            throw new UnsupportedCryptographyException();
        }
        catch (InvalidKeyException _ex) {
            assert false;
            throw new RuntimeException ();
        }
        catch (ShortBufferException _ex) {
            assert false;
            throw new RuntimeException ();
        }
        catch (IllegalBlockSizeException _ex) {
            assert false;
            throw new RuntimeException ();
        }
        catch (BadPaddingException _ex) {
            assert false;
            throw new RuntimeException ();
        }
        catch (DigestException _ex) {
            throw new RuntimeException ();
        }
        finally {
            if (!success) {
                if (os != null) {
                    try {
                        os.close ();
                    }
                    catch (IOException _ex) {
                        // Intentionally suppressed
                    }
                }
                if (fs != null) {
                    try {
                        fs.close ();
                    }
                    catch (IOException _ex) {
                        // Intentionally suppressed
                    }
                }
            }
        }
    }

    private EncryptingOutputStream (OleFileWriter fs, OleOutputStream os, Cipher cipher,
                                    byte[] dataKey)
    {
        super (os, cipher);
        this.os = os;
        _size = 0;
        nestedWriteDepth = 0;
        fileWriter = fs;
        _encryptionKey = dataKey;
    }

    @Override
    public void close ()
        throws IOException
    {
        try {
            final long size = _size;
            final int tailLength = (int) (size & 0xf);
            final int toBlockEnd = 16 - tailLength;
            final int padLength = toBlockEnd & 0xf;
            if (padLength != 0) {
                SecureRandom rng = new SecureRandom ();
                byte[] pad = new byte[padLength];
                rng.nextBytes (pad);
                ++nestedWriteDepth;
                super.write (pad);
                // Padding is not counted in _size
            }
            byte[] sizeBuffer = new byte[8];
            LittleEndian.a (sizeBuffer, _size);
            this.os.seek (0);
            this.os.write (sizeBuffer);


            super.close ();
            fileWriter.close ();
            this.os = null;
            fileWriter = null;
        }
        finally {
            if (os != null) {
                try {
                    super.close ();
                } catch (IOException _ex) {
                    // Intentionally suppressed
                }
                try {
                    fileWriter.close ();
                } catch (IOException _ex) {
                    // Intentionally suppressed
                }
                os = null;
                fileWriter = null;
            }
        }
    }

    public OOXMLDecrypter toDecrypter ()
    {
        assert os == null;
        return new StandardOOXMLDecrypter (_encryptionKey, _size);
    }

    @SuppressWarnings({"CaughtExceptionImmediatelyRethrown"})
    @Override
    public void write (int oneByte)
        throws IOException
    {
        ++nestedWriteDepth;
        super.write (oneByte);
        --nestedWriteDepth;
        if (nestedWriteDepth == 0)
            ++_size;
    }

    @SuppressWarnings({"CaughtExceptionImmediatelyRethrown"})
    @Override
    public void write (byte[] data)
        throws IOException
    {
        ++nestedWriteDepth;
        super.write (data);
        --nestedWriteDepth;
        if (nestedWriteDepth == 0)
            _size += data.length;
    }

    @SuppressWarnings({"CaughtExceptionImmediatelyRethrown"})
    @Override
    public void write (byte[] buf, int off, int len)
        throws IOException
    {
        ++nestedWriteDepth;
        super.write (buf, off, len);
        --nestedWriteDepth;
        if (nestedWriteDepth == 0)
            _size += len;
    }

    private final static byte[] encryptionInfoHeader = new byte[]{
        /* vmajor - UInt16 */ 0x3, 0,
        /* vminor - UInt16 */ 2, 0,
        /* Flags - UInt32 */ 0x24, 0, 0, 0, // fCryptoAPI, fAES
        /* size - UInt32 */ (byte) 0xa4, 0, 0, 0, // size of the header below
        /* flags - UInt32 */ 0x24, 0, 0, 0,
        /* size extra - UInt32 */ 0x0, 0, 0, 0,
        /* algid - UInt32 */ 0x0e, 0x66, 0, 0, // AES-128
        /* algid hash - UInt32 */ 0x4, (byte) 0x80, 0, 0, // SHA-1
        /* key size - UInt32 */ (byte) 0x80, 0, 0, 0, // 128 bits
        /* provider type - UInt32 */ 0x18, 0, 0, 0,
        /* reserved - UInt32 */ 0x0, 0, 0, 0,
        /* reserved - UInt32 */ 0x0, 0, 0, 0,
        /* CSP name - UTF16 string */
        'M', 0, 'i', 0, 'c', 0, 'r', 0, 'o', 0, 's', 0, 'o', 0,
        'f', 0, 't', 0, ' ', 0, 'E', 0,
        'n', 0, 'h', 0, 'a', 0, 'n', 0,
        'c', 0, 'e', 0, 'd', 0, ' ', 0,
        'R', 0, 'S', 0, 'A', 0, ' ', 0,
        'a', 0, 'n', 0, 'd', 0, ' ', 0,
        'A', 0, 'E', 0, 'S', 0, ' ', 0,
        'C', 0, 'r', 0, 'y', 0, 'p', 0, 't', 0, 'o', 0,
        'g', 0, 'r', 0, 'a', 0, 'p', 0,
        'h', 0, 'i', 0, 'c', 0, ' ', 0,
        'P', 0, 'r', 0, 'o', 0, 'v', 0,
        'i', 0, 'd', 0, 'e', 0, 'r', 0,
        ' ', 0, '(', 0, 'P', 0, 'r', 0,
        'o', 0, 't', 0, 'o', 0, 't', 0,
        'y', 0, 'p', 0, 'e', 0, ')', 0, 0, 0,
        /* salt size - UInt32 */ 0x10, 0, 0, 0,
    };
    private final static byte[] dataSpacesVersionInfo = new byte[]{
        /* <version block> */
        0x3c, 0, 0, 0, // len
        'M', 0, 'i', 0, 'c', 0, 'r', 0, 'o', 0, 's', 0, 'o', 0,
        'f', 0, 't', 0, '.', 0, 'C', 0, 'o', 0, 'n', 0, 't', 0, 'a', 0,
        'i', 0, 'n', 0, 'e', 0, 'r', 0, '.', 0, 'D', 0, 'a', 0, 't', 0,
        'a', 0, 'S', 0, 'p', 0, 'a', 0, 'c', 0, 'e', 0, 's', 0,
        0x1, 0, 0, 0, // ReaderVersion - UInt16 major, minor
        0x1, 0, 0, 0, // UpdaterVersion - UInt16 major, minor
        0x1, 0, 0, 0  // WriterVersion - UInt16 major, minor
    };
    private final static byte[] dataSpaceMapBytes = new byte[]{
        /* <data space map> */
        0x8, 0, 0, 0, // len
        0x1, 0, 0, 0, // count
        0x68, 0, 0, 0, // entry length
        0x1, 0, 0, 0, // reference component count
        0x0, 0, 0, 0, // reference component type (stream)
        0x20, 0, 0, 0, // len (x-string)
        'E', 0, 'n', 0, 'c', 0, 'r', 0, 'y', 0, 'p',
        0, 't', 0, 'e', 0, 'd', 0, 'P', 0, 'a',
        0, 'c', 0, 'k', 0, 'a', 0, 'g', 0, 'e', 0,
        0x32, 0, 0, 0, // data space name length
        'S', 0, 't', 0, 'r', 0, 'o', 0, 'n', 0, 'g', 0,
        'E', 0, 'n', 0, 'c', 0, 'r', 0, 'y', 0, 'p', 0, 't', 0, 'i', 0,
        'o', 0, 'n', 0, 'D', 0, 'a', 0, 't', 0, 'a', 0, 'S', 0, 'p', 0, 'a', 0,
        'c', 0, 'e', 0, 0, 0, // padding
    };
    private final static byte[] strongEncryptionDataSpaceBytes = new byte[]{
        0x8, 0, 0, 0, // len
        0x1, 0, 0, 0, // count
        0x32, 0, 0, 0, // name length
        'S', 0, 't', 0, 'r', 0, 'o', 0, 'n', 0, 'g', 0, 'E', 0, 'n', 0,
        'c', 0, 'r', 0, 'y', 0, 'p', 0, 't', 0, 'i', 0, 'o', 0, 'n', 0,
        'T', 0, 'r', 0, 'a', 0, 'n', 0, 's', 0, 'f', 0, 'o', 0, 'r', 0,
        'm', 0, 0, 0,
    };
    private final static byte[] primaryTransformInfo = new byte[]{
        /* <primary standard encryption transform> */
        0x6c, 0, 0, 0, // len
        0x1, 0, 0, 0, // transform type
        0x4c, 0, 0, 0, // id length
        '{', 0, 'F', 0, 'F', 0, '9', 0, 'A', 0, '3', 0, 'F', 0, '0', 0,
        '3', 0, '-', 0, '5', 0, '6', 0, 'E', 0, 'F', 0, '-', 0, '4', 0,
        '6', 0, '1', 0, '3', 0, '-', 0, 'B', 0, 'D', 0, 'D', 0, '5', 0,
        '-', 0, '5', 0, 'A', 0, '4', 0, '1', 0, 'C', 0, '1', 0, 'D', 0,
        '0', 0, '7', 0, '2', 0, '4', 0, '6', 0, '}', 0, 'N', 0, 0, 0,
        // 'N' (0x4e) above is the length of the name below
        'M', 0, 'i', 0, 'c', 0, 'r', 0, 'o', 0, 's', 0, 'o', 0, 'f', 0,
        't', 0, '.', 0, 'C', 0, 'o', 0, 'n', 0, 't', 0, 'a', 0, 'i', 0,
        'n', 0, 'e', 0, 'r', 0, '.', 0, 'E', 0, 'n', 0, 'c', 0, 'r', 0,
        'y', 0, 'p', 0, 't', 0, 'i', 0, 'o', 0, 'n', 0, 'T', 0, 'r', 0,
        'a', 0, 'n', 0, 's', 0, 'f', 0, 'o', 0, 'r', 0, 'm', 0, 0, 0,
        0x1, 0, 0, 0, // reader version
        0x1, 0, 0, 0, // updater version
        0x1, 0, 0, 0, // writer version
        0x7, 0, 0, 0, // name length
        'A', 'E', 'S', ' ', '1', '2', '8', 0,
        0x10, 0, 0, 0,
        0x0, 0, 0, 0,
        0x4, 0, 0, 0,
    };
    private OleFileWriter fileWriter = null;
    private OleOutputStream os;
    private long _size;
    private int nestedWriteDepth;
    private byte[] _encryptionKey;
}
