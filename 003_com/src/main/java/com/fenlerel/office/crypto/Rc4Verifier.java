/*
 * Reads and writes a 52-byte CryptoSettings record: a leading header value, then the 16-byte key
 * data, salt and verifier at offsets 4, 20 and 36.
 */
package com.fenlerel.office.crypto;

import com.fenlerel.office.exceptions.UnsupportedCryptographyException;
import com.fenlerel.office.exceptions.UnsupportedFileFormatException;

import org.apache.poi.util.LittleEndian;

public class Rc4Verifier extends CryptoSettings {
 	public Rc4Verifier() {
         super();
     }

     public Rc4Verifier(byte[] bytesBuf) {
         this(bytesBuf, 0);
     }

     public Rc4Verifier(byte[] bytesBuf, int offset) {
         // Rejects offsets where the 52-byte record would run past the end of the buffer.
         if (offset + 52 > bytesBuf.length) {
             throw new UnsupportedFileFormatException();
         }

         // Any leading value other than 0x10001 is an unsupported scheme.
         if (0x10001 != LittleEndian.Q(bytesBuf, offset)) {
             throw new UnsupportedCryptographyException();
         }

         System.arraycopy(bytesBuf, offset + 4, keyData, 0, 16);
         System.arraycopy(bytesBuf, offset + 20, _salt, 0, 16);
         System.arraycopy(bytesBuf, offset + 36, verifier, 0, 16);
     }


     /**
      * Writes the same layout the reading constructor parses; data must hold 52 bytes from offset.
      */
     public void writeTo(byte [] data, int offset) {
         assert(offset + 52 <= data.length);

         LittleEndian.a(data, offset + 0, (short)1);
         LittleEndian.a(data, offset + 2, (short)1);

         System.arraycopy(keyData, 0, data, offset + 4, 16);
         System.arraycopy(_salt, 0, data, offset + 20, 16);
         System.arraycopy(verifier, 0, data, offset + 36, 16);
     }
}
