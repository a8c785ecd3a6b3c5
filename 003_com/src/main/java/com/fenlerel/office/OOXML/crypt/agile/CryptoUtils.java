/*
 * Wraps three cipher and string calls so that their checked exceptions become unchecked project
 * exceptions. The methods declare no throws clause, so a failed doFinal surfaces as
 * FileCorruptedException, a failed init as UnsupportedCryptographyException, and a missing charset
 * as UnsupportedFileFormatException.
 */
package com.fenlerel.office.OOXML.crypt.agile;

import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.exceptions.UnsupportedCryptographyException;
import com.fenlerel.office.exceptions.UnsupportedFileFormatException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

class CryptoUtils {

    /**
     * Returns the count of bytes stored into output, starting at index 0. An output array that is
     * too small is also reported as corruption.
     */
    static int doFinalInto(Cipher cipher, byte[] input, int inputOffset, int inputLen, byte[] output) {
        try {
            return cipher.doFinal(input, inputOffset, inputLen, output);
        } catch (GeneralSecurityException e) {
            throw new FileCorruptedException(e);
        }
    }

    static void initCipher(Cipher cipher, int root, Key key, AlgorithmParameterSpec algorithmParameterSpec) {
        try {
            cipher.init(root, key, algorithmParameterSpec);
        } catch (GeneralSecurityException e) {
            throw new UnsupportedCryptographyException(e);
        }
    }

    /**
     * Encodes with no byte-order mark and two bytes per UTF-16 code unit; for example "ab" gives
     * 61 00 62 00.
     */
    static byte[] toUtf16LeBytes(String value) {
        try {
            return value.getBytes("UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedFileFormatException(e);
        }
    }
}
