package com.fenlerel.office.crypto;

/**
 * Mutable RC4 state: bytes x and y plus a 256-byte sbox.
 */
public class CipherState {

	public byte x;

	/**
	 * used by RC4
	 */
	public byte y;

	/**
	 * used by RC4
	 */
	public byte[] sbox = new byte[256];

}
