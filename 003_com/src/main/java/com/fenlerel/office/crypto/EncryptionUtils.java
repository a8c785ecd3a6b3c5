/*
 * Derives and checks password keys for RC4 encryption. hashPassword turns a password and a 16-byte
 * salt into a SHA-1 digest. deriveBlockKey hashes that digest with a block number and keys an RC4
 * state with the result. verifyPassword uses the block-0 state to decrypt the stored verifier and
 * its hash, then compares them. deriveKey is the step that produces the 20-byte digest from the
 * stored salt.
 */
package com.fenlerel.office.crypto;

import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.exceptions.UnsupportedFileFormatException;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.poi.util.LittleEndian;

public class EncryptionUtils {

	public static int hashPassword(String password, byte[] salt, byte[] dig) {
        assert(salt.length == 0x10);
        
        try {
            byte[] passBuffer = password.getBytes("UTF-16LE");
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            
            // Hash the password with this salt.
            sha1.update(salt);
            sha1.update(passBuffer);

            // dig needs room for the 20-byte SHA-1 result; a shorter array makes digest throw
            // DigestException, which is rethrown unchecked.
            return sha1.digest(dig, 0, dig.length);
            
        }
        catch (UnsupportedEncodingException ex) {
            // We should never get here.
            throw new UnsupportedFileFormatException();
        }
        catch (NoSuchAlgorithmException ex) {
            throw new UnsupportedFileFormatException();
        }
        catch (DigestException e) {
            throw new RuntimeException(e);
        }
    }
	
    public static void deriveBlockKey(int blockKey, CipherState state, byte[] digest, int keySize) {        
        // Create a SHA-1 hash of the current digest with blockKey appended.
        try {
        	MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        	sha1.update(digest);
        
        	byte[] blockKeyBuffer = new byte[4];
        	
        	LittleEndian.V(blockKeyBuffer, blockKey);
        	blockKeyBuffer = sha1.digest(blockKeyBuffer);
        	
        	// keySize is in bits: 128 gives 16 key bytes and 40 gives 5.
        	int keyLength = keySize >> 3;
        
        	// A 40-bit key keeps its 5 hash bytes, zeroes bytes 5 to 15, and keys RC4 with all 16
        	// bytes rather than the 5 alone.
        	if (keyLength == 5) {
                for (int i = 5; i != 16; i++) {
                	blockKeyBuffer[i] = 0;
                }
                
                keyLength = 16;
            }

            Rc4Cipher.initState(blockKeyBuffer, keyLength, state);            
        }
        catch (NoSuchAlgorithmException ex) {
            // We should never get here.
            throw new UnsupportedFileFormatException();
        }
    }
    
    public static boolean verifyPassword(byte[] secretKey, EncryptionInfo ei) {
    	boolean result = false;
    	byte[] temp = new byte[0x14]; // SHA-1 has 20 bytes.
    	
        try {
        	CipherState state = new CipherState();
            deriveBlockKey(0, state, secretKey, ei.getKeySize());
            
        	byte[] verifierBuf = ei.getVerifier().getEncryptedVerifier();

        	if (verifierBuf.length != 0x10) {
        		// Verify buffer is corrupted.
                throw new FileCorruptedException();
            }
            
            System.arraycopy(verifierBuf, 0, temp, 0, 0x10);        
            // The verifier is decrypted first and the hash second, with one continuing state,
            // which matches the order EncryptionVerifier encrypts them in. The hash therefore uses
            // keystream bytes 16 onward.
            Rc4Cipher.transform(temp, 0, 0x10, state);
            
            MessageDigest sha1 =  MessageDigest.getInstance("SHA-1");
            sha1.update(temp, 0, 0x10);
	        
            byte[] verifierHash = sha1.digest();
	        
	        verifierBuf = ei.getVerifier().getEncryptedVerifierHash();
        	
	        if (verifierBuf.length != 0x14) {
	        	// Verify hash buffer is corrupted.
	            throw new FileCorruptedException();
	        }
	        
	        // Only the first verifierHashSize bytes are compared, capped at the 20 bytes stored.
	        int len = Math.min(verifierBuf.length, ei.getVerifier().getVerifierHashSize());
	        
            System.arraycopy(verifierBuf, 0, temp, 0, len);
            Rc4Cipher.transform(temp, 0, len, state);
	        
	        
	        // Any differing byte means the decrypted hash does not match the SHA-1 of the
	        // decrypted verifier, so the password is wrong.
	        for (int i = len; i > 0;) {
	        	--i;
	            if (verifierHash[i] != temp[i]) {
	                return false;
	            }
	        }
	        
	        result = true;
        }
        catch (NoSuchAlgorithmException ex) {
            throw new UnsupportedFileFormatException();
        }
        
        return result;
    }
    	
    public static byte[] deriveKey(String password, EncryptionInfo info) {        
        byte[] secretKey = new byte[20];
        hashPassword(password, info.getVerifier().getSalt(), secretKey);
        
        return secretKey;
    }
}
