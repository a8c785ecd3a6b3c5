/*
 * Keeps one RC4 state keyed from an Rc4Key. setBlockIndex must run before crypt to key the state
 * for a block, and skipBytes discards keystream to reach an offset within that block.
 */
package com.fenlerel.office.crypto;

public class Rc4CipherState {
	private CipherState state;
	private Rc4Key key;
	
	{
		state = new CipherState();
	}
	
	public Rc4CipherState(Rc4Key keyV) {
		key = keyV;
	}

	public void skipBytes(long nrOfBytes) {
		byte[] buf = new byte[1];
		
		while (nrOfBytes > 0) {
			--nrOfBytes;
			crypt(buf, 0, 1);
		}
	}
	
	public void setBlockIndex(int blockIndex) {
		EncryptionUtils.deriveBlockKey(blockIndex, state, key.digest(), key.getKeyLength());		
	}
	
	public void crypt(byte[] data, int offset, int len) {
		Rc4Cipher.transform(data, offset, len, state);
	}
	
	public void cryptAll(byte[] data) {
		crypt(data, 0, data.length);
	}
}
