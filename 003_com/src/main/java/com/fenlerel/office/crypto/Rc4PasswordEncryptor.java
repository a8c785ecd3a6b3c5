/*
 * Derives a 16-byte MD5-based RC4 key from a password and a CryptoSettings record. It either
 * creates fresh record contents (random key data and salt, encrypted salt and verifier) or checks
 * an existing record. setBlockIndex then rekeys the inherited RC4 state for each block from the
 * first five key bytes. Each sequence of updates on the shared MessageDigest ends in a digest
 * call, which resets it for the next sequence.
 */
package com.fenlerel.office.crypto;

import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.exceptions.UnsupportedCryptographyException;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class Rc4PasswordEncryptor extends Rc4Cipher {
    /**
     * Holds the derived 16-byte key. Only this class creates one; the first constructor accepts an
     * instance obtained from getKeyBlock.
     */
    public static class KeyBlock {
    	private byte[] key;
    	
    	private KeyBlock() {
    		key = new byte[0x10];
    	}
    }
	private KeyBlock keyBlock;
	private MessageDigest digest;
    private void initDigest() {
        try {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException ex) {
            throw new UnsupportedCryptographyException();
        }
    }

    /**
     * No password is involved here, so setBlockIndex uses the key block exactly as given.
     */
    public Rc4PasswordEncryptor(KeyBlock keyBlock) {
        initDigest();
    	this.keyBlock = keyBlock;
	}

    private void deriveKey(String password, byte[] keyData) {
        int passwordLength = password.length();
        assert(passwordLength <= 16);
        
        try {
            byte[] passwordBytes = new byte[64];
            
            for (int i = 0; i < passwordLength; ++i) {
            	char chr = password.charAt(i);
            	
            	// Each char goes in low byte first, so at most 16 characters fill 32 of the 64
            	// bytes.
            	passwordBytes[i * 2] = (byte)(chr & 0xff);
            	passwordBytes[i * 2 + 1] = (byte)((chr >> 8) & 0xff);
            }

            // Ensure the rest of the array is all 0's, we reuse this array.
            for (int i = passwordLength * 2; i < 64; ++i)
            	passwordBytes[i] = 0;

            digest.update(passwordBytes, 0, password.length() * 2);
            // digest() also resets the MessageDigest, so the hashing below starts fresh.
            byte[] passwordHash = digest.digest();

            // Hash 16 times the first 5 bytes of the password hash followed by the key data,
            // in blocks of 64 bytes.
            int len1 = 5;
            int hashOffset = 0;
            int i = 0;
            
            // Trace: 21-byte units of 5 hash bytes and 16 key bytes fill the block. At i values
            // 63, 62, 61, 60 and 59 the hash bytes split across a block boundary. After the fifth
            // block, a zero-length hash copy puts the key data at 0 and leaves i at 16. Total: 5 ×
            // 64 + 16 = 336 = 16 × 21 bytes.
            while (i != 0x10)
            {
                // We cannot write more bytes than 64 into the block.
                if (64 - i < 5)
                    len1 = 64 - i;

                System.arraycopy(passwordHash, hashOffset, passwordBytes, i, len1);
                int end = i + len1;
                if (end == 64)
                {
                    digest.update(passwordBytes, 0, 64);
                    i = 0;
                    // Continue with the rest of the 5 bytes in the next block.
                    hashOffset = len1;
                    len1 = 5 - len1;
                    continue;
                }

                System.arraycopy(keyData, 0, passwordBytes, end, 16);
                hashOffset = 0;
                i = end + 16;
                len1 = 5;
            }

            // These 16 bytes are the key data copied after the fifth block.
            digest.update(passwordBytes, 0, 16);
            digest.digest(keyBlock.key, 0, 16);
        }
        catch (DigestException ex) {
            // Should not happen.
            assert(false);

            throw new RuntimeException();
        }
    }

    private void createVerifier(String password, CryptoSettings verifier) {
        if (password.length() > 0x10)
        {
            // Password too long.
            throw new PasswordInvalidException();
        }

        try {
            assert(verifier.keyData.length == 16 && verifier._salt.length == 16);

            SecureRandom random = new SecureRandom();
            random.nextBytes(verifier.keyData);
            random.nextBytes(verifier._salt);

            this.deriveKey(password, verifier.keyData);

            // Hash salt and encrypt salt.
            digest.update(verifier._salt, 0, 16);
            digest.digest(verifier.verifier, 0, 16);

            this.setBlockIndex(0);
            this.crypt(verifier._salt, 0, 16);
            this.crypt(verifier.verifier, 0, 16);
        }
        catch (DigestException ex) {
            assert(false);

            throw new RuntimeException();
        }
    }

    private void verifyPassword(String password, CryptoSettings verifier) {
        if (password.length() > 0x10)
        {
            // Password too long.
            throw new PasswordInvalidException();
        }

        try {
            this.deriveKey(password, verifier.keyData);

            // Decrypt the salt and the verifier and check that the hash of the salt matches the verifier.
            byte[] verifierSalt = new byte[16];
            byte[] verifierVerifier = new byte[16];

            System.arraycopy(verifier._salt, 0, verifierSalt, 0, verifierSalt.length);
            System.arraycopy(verifier.verifier, 0, verifierVerifier, 0, verifierVerifier.length);

            this.setBlockIndex(0);
            // Decrypting in the same order as createVerifier keeps each field on the same
            // keystream bytes.
            this.crypt(verifierSalt, 0, verifierSalt.length);
            this.crypt(verifierVerifier, 0, verifierVerifier.length);

            digest.update(verifierSalt, 0, verifierSalt.length);
            // The salt's MD5 overwrites verifierSalt, which is then compared byte by byte with the
            // decrypted verifier.
            digest.digest(verifierSalt, 0, verifierSalt.length);

            for (int i = verifierVerifier.length; i > 0; --i)
            {
                if (verifierSalt[i - 1] != verifierVerifier[i - 1])
                {
                    // Wrong password.
                    throw new PasswordInvalidException();
                }
            }
        }
        catch(DigestException e) {
            assert(false);

            throw new RuntimeException();
        }
    }

    public Rc4PasswordEncryptor(String password, CryptoSettings verifier) {
        this(password, verifier, false);
    }

    /**
     * With verify true, an existing record is checked; with false, verifier is filled with new
     * random values and encrypted fields.
     */
    public Rc4PasswordEncryptor(String password, CryptoSettings verifier, boolean verify) {
        initDigest();

        keyBlock = new KeyBlock();

        if (verify)
        {
        	verifyPassword(password, verifier);
        }
        else
        {
        	createVerifier(password, verifier);	
        }
    }

    
	public KeyBlock getKeyBlock() {
		return keyBlock;
	}

	public void setBlockIndex(int blockIndex) {
		// The block key is the MD5 of the first 5 key bytes followed by blockIndex, low byte
		// first; block 0x0102 appends 02 01 00 00. RC4 is keyed with all 16 bytes of that MD5
		// result.
		digest.update(keyBlock.key, 0, 5);
		digest.update((byte)((blockIndex >> 0) & 0xff));
		digest.update((byte)((blockIndex >> 8) & 0xff));
		digest.update((byte)((blockIndex >> 16) & 0xff));
		digest.update((byte)((blockIndex >> 24) & 0xff));
		setKey(digest.digest(), keyBlock.key.length);
	}
}
