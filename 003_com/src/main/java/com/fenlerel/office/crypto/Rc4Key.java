/*
 * Holds the 20-byte password digest and the key size in bits used to key each RC4 block. The
 * public constructor derives the digest from a stored record and rejects a wrong password with
 * PasswordInvalidException. fromPassword builds a new record and key together, with the record
 * filling keyDigest as it is made.
 */
package com.fenlerel.office.crypto;

import com.fenlerel.office.exceptions.PasswordInvalidException;

public class Rc4Key {
	private byte[] keyDigest;
	private short keyLength;
	
	public static class Rc4KeyPair {
		private EncryptionInfo info;
		private Rc4Key key;
		
		private Rc4KeyPair(EncryptionInfo infoV, Rc4Key keyV) {
			info = infoV;
			key = keyV;
		}
		
		public Rc4Key getKey() {
			return key;
		}

		public EncryptionInfo getInfo() {
			return info;
		}
	}
	
	public Rc4Key(String password, EncryptionInfo info) {
		keyDigest = EncryptionUtils.deriveKey(password, info);
		
		if (!EncryptionUtils.verifyPassword(keyDigest, info))
			throw new PasswordInvalidException(); 

		keyLength = (short)info.getKeySize();
	}

	private Rc4Key(byte[] digest, short length) {
		keyDigest = digest;
		keyLength = length;
	}

	public static Rc4KeyPair fromPassword(String password) {
		byte[] keyDigest = new byte[20];
		EncryptionInfo info = new EncryptionInfo(password, keyDigest);
		return new Rc4KeyPair(info, new Rc4Key(keyDigest, (short)info.getKeySize()));
	}

	short getKeyLength() {
		return keyLength;
	}

	byte[] digest() {
		return keyDigest;
	}
}
