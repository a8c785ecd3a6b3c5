package com.fenlerel.office.crypto;

/**
 * Holds a 16-byte key, salt and verifier; all three fields are public and mutable.
 */
public class CryptoSettings {
   /** Encryption or decryption key. */
   public byte[] keyData = new byte[16];

   /** Salt */
   public byte[] _salt = new byte[16];

   /** Verifier */
   public byte[] verifier = new byte[16];
}
