/*
 * Implements the RC4 stream cipher. initState runs the key schedule into a CipherState, and
 * transform XORs data with the keystream, so the same call both encrypts and decrypts. Instances
 * keep their own state, which subclasses key through setKey.
 */
package com.fenlerel.office.crypto;

class Rc4Cipher {
    static void transform(byte[] bytesBuf, int offset, int length, CipherState state) {
        // x and y carry i and j between calls, so successive calls continue one keystream.
        int i = state.x & 0xff;
        int j = state.y & 0xff;
        byte t;
        byte[] sbox = state.sbox;
        
        for (int k = 0; k < length; ++k)
        {
            ++i;
            i %= 256;
            
            j += sbox[i] & 0xff;
            j %= 256;

            t = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = t;

            t = sbox[((sbox[i] & 0xff) + (sbox[j] & 0xff)) % 256];
            bytesBuf[offset + k] ^= t;
        }

        state.x = (byte)i;
        state.y = (byte)j;
    }
    
    static void initState(byte[] key, int len, CipherState state) {
        int i, j, k;
        byte t;
        byte [] sbox = state.sbox;
        
        for (i = 0; i < 256; i++)
            sbox[i] = (byte) i;

        state.x = 0;
        state.y = 0;
        
        for (i = j = k = 0; i < 256; i++)
        {
            // The key bytes are reused cyclically. len must be at least 1, because k %= 0 would
            // throw.
            j = ((key[k] & 0x00ff) + (sbox[i] & 0x00ff) + j) % 256;
            t = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = t;
            k++;
            k %= len;
        }
    }
    
	private CipherState state;
	
	private byte[] oneByte;
	
    protected Rc4Cipher() {
        state = new CipherState();
        oneByte = new byte[1];
    }
    
    protected void setKey(byte[] key, int len) {
        initState(key, len, state);
    }
    
    public void crypt(byte[] bytesBuf, int offset, int length) {
        transform(bytesBuf, offset, length, state);
    }

    /**
     * Advances the keystream one byte at a time and discards the output.
     */
    public void skip(int length) {
    	while (length > 0) {
    		--length;
    		crypt(oneByte, 0, 1);
    	}
    }
}
