/*
 * Holds the salt, an encrypted random verifier and its encrypted SHA-1 hash, which together let a
 * password be checked without storing it. The stream constructor reads these fields in the order
 * write emits them. The password constructor generates new random values, derives the key into the
 * caller's secretKey, and encrypts the verifier and then its hash as one continuous block-0 RC4
 * stream.
 */
package com.fenlerel.office.crypto;

import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.exceptions.UnsupportedCryptographyException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.poi.util.LittleEndian;

public class EncryptionVerifier {
	private byte[] salt, encryptedVerifier, encryptedVerifierHash;
	private int verifierHashSize;

	public EncryptionVerifier(InputStream stream, int hashSize) throws IOException {
		int saltSize = LittleEndian.s(stream);
		if (saltSize != 16) // Always 16.
			throw new FileCorruptedException();
		
		salt = new byte[16];
		// A short read of any fixed-size field counts as a corrupted file.
		if (16 != stream.read(salt))
			throw new FileCorruptedException();
		
		encryptedVerifier = new byte[16];
		if (16 != stream.read(encryptedVerifier))
			throw new FileCorruptedException();
		
		verifierHashSize = LittleEndian.s(stream);
		
		// hashSize comes from the caller, with EncryptionInfo passing 20, and is independent of
		// the verifierHashSize just read.
		encryptedVerifierHash = new byte[hashSize];
		if (hashSize != stream.read(encryptedVerifierHash))
			throw new FileCorruptedException();
	}


    public EncryptionVerifier(String password, byte[] secretKey, int keySize) {
        try {
            SecureRandom rnd = new SecureRandom();
            encryptedVerifier = new byte[16];
            rnd.nextBytes(encryptedVerifier);
            
            MessageDigest hash = MessageDigest.getInstance("SHA-1");
            // The hash is taken of the plain verifier before encryption; verifyPassword decrypts
            // both and recomputes it.
            encryptedVerifierHash = hash.digest(encryptedVerifier);
            
            salt = new byte[16];
            rnd.nextBytes(salt);
            
            // secretKey must be filled here, before deriveBlockKey reads it.
            EncryptionUtils.hashPassword(password, salt, secretKey);
            
            CipherState state = new CipherState();
            EncryptionUtils.deriveBlockKey(0, state, secretKey, keySize);
            Rc4Cipher.transform(encryptedVerifier, 0, encryptedVerifier.length, state);
            verifierHashSize = encryptedVerifierHash.length;
            Rc4Cipher.transform(encryptedVerifierHash, 0, verifierHashSize, state);
        }
        catch (NoSuchAlgorithmException ex) {
            throw new UnsupportedCryptographyException();
        }
    }

	public byte[] getEncryptedVerifierHash() {
		return encryptedVerifierHash;
	}
	
	public byte[] getEncryptedVerifier() {
		return encryptedVerifier;
	}
	
	public int getVerifierHashSize() {
		return verifierHashSize;
	}
	
	public byte[] getSalt() {
		return salt;
	}

	public int getSize() {
		// With the sizes used here: 4 + 16 + 16 + 4 + 20 = 60 bytes.
		return 4 + salt.length + encryptedVerifier.length + 4 + encryptedVerifierHash.length;
	}
	
	public void write(OutputStream stream) throws IOException {
		LittleEndian.c(stream, 0x10);
		stream.write(salt);
		stream.write(encryptedVerifier);
		LittleEndian.c(stream, verifierHashSize);
		stream.write(encryptedVerifierHash);
	}
}
