/*
 * Converts between the ten-digit registration code a user types and the license fields it carries.
 * parseKey turns the digits into four bytes. decodeKey runs those bytes through KeyCipher.encrypt
 * and splits the result into product, version, level, flags and days valid. encodeKey packs the
 * same fields and runs KeyCipher.decrypt to produce the stored bytes; the two cipher directions
 * undo each other. computeChecksum is a separate 12-bit string hash.
 */
package com.fenlerel.registration;

public class RegistrationKeys {
    /**
     * Four byte-sized values held in shorts; parseKey fills each one with a value from 0 to 255.
     */
    public static class KeyBlock {
        short [] words = new short[4];
    }
    
    public RegistrationKeys() {
        super();
    }
    
    /**
     * Mixes four 8-bit values, held in ints, over twelve steps. Each step changes one part using
     * the other three and masks it to 8 bits, so every part stays in 0 to 255.
     */
    static class KeyCipher {
        public int part0;
        
        public int part1;
        
        public int part2;
        
        public int part3;
        
        public KeyCipher(short v0, short v1, short v2, short v3) {
            super();
            this.part0 = (int) v0;
            this.part1 = (int) v1;
            this.part2 = (int) v2;
            this.part3 = (int) v3;
        }
        
        /**
         * Each step XORs the target part with a shifted copy of another part, then adds the other
         * three parts, modulo 256. Only the target changes and the other parts are read unchanged,
         * so decrypt can undo the steps in reverse order.
         */
        public void encrypt() {
            // 1st round:
            // Round 0 (3,2,1,0)
            part3 = ((part3) ^ ((part2 >> 2)));
            part3 = ((part3) + (part2));
            part3 = ((part3) + (part0));
            part3 = ((part3) + (part1));
            part3 &= 0xff;
            
            // Round 1 (2,3,0,1)
            part2 = ((part2) ^ ((part1 >> 4)));
            part2 = ((part2) + (part1));
            part2 = ((part2) + (part3));
            part2 = ((part2) + (part0));
            part2 = ((part2) & 0xff);
            
            // Round 2 (1,0,3,2)
            part1 = ((part1) ^ ((part0 << 3)));
            part1 = ((part1) + (part0));
            part1 = ((part1) + (part3));
            part1 = ((part1) + (part2));
            // Masking after the XOR and the sums keeps only the low byte. Bits pushed past
            // position 7 by part0 << 3 drop out here, which is what lets decrypt reproduce the
            // step exactly.
            part1 = ((part1) & 0xff);
            
            // Round 3 (0,1,2,3)
            part0 = ((part0) ^ ((part2 >> 1)));
            part0 = ((part0) + (part2));
            part0 = ((part0) + (part3));
            part0 = ((part0) + (part1));
            part0 = ((part0) & 0xff);
            
            // 2nd round:
            // Round 4 (3,2,1,0)
            part3 = ((part3) ^ ((part2 >> 3)));
            part3 = ((part3) + (part2));
            part3 = ((part3) + (part0));
            part3 = ((part3) + (part1));
            part3 = ((part3) & 0xff);
            
            // Round 5 (2,3,0,1)
            part2 = ((part2) ^ ((part1 >> 2)));
            part2 = ((part2) + (part1));
            part2 = ((part2) + (part3));
            part2 = ((part2) + (part0));
            part2 = ((part2) & 0xff);
            
            // Round 6 (1,0,3,2)
            part1 = ((part1) ^ ((part0 << 4)));
            part1 = ((part1) + (part0));
            part1 = ((part1) + (part3));
            part1 = ((part1) + (part2));
            part1 = ((part1) & 0xff);
            
            // Round 7 (0,1,2,3)
            part0 = ((part0) ^ ((part2 >> 1)));
            part0 = ((part0) + (part2));
            part0 = ((part0) + (part3));
            part0 = ((part0) + (part1));
            part0 = ((part0) & 0xff);
            
            // 3rd round:
            // Round 8 (3,2,1,0)
            part3 = ((part3) ^ ((part2 >> 2)));
            part3 = ((part3) + (part2));
            part3 = ((part3) + (part0));
            part3 = ((part3) + (part1));
            part3 = ((part3) & 0xff);
            
            // Round 9 (2,3,0,1)
            part2 = ((part2) ^ ((part1 >> 3)));
            part2 = ((part2) + (part1));
            part2 = ((part2) + (part3));
            part2 = ((part2) + (part0));
            part2 = ((part2) & 0xff);
            
            // Round 10 (1,0,3,2)
            part1 = ((part1) ^ ((part0 << 2)));
            part1 = ((part1) + (part0));
            part1 = ((part1) + (part3));
            part1 = ((part1) + (part2));
            part1 = ((part1) & 0xff);
            
            // Round 11 (0,1,2,3)
            part0 = ((part0) ^ ((part2 >> 3)));
            part0 = ((part0) + (part2));
            part0 = ((part0) + (part3));
            part0 = ((part0) + (part1));
            part0 = ((part0) & 0xff);
        }
        
        /**
         * Exact inverse of encrypt: steps run from last to first, and each subtracts the same
         * three parts, XORs the same shifted value and masks to 8 bits. Worked step: encrypt turns
         * part3 = 10, with part2 = 8, part0 = 1 and part1 = 2, into ((10 ^ 2) + 8 + 1 + 2) & 0xff
         * = 19. Here (19 - 2 - 1 - 8) ^ 2 = 8 ^ 2 = 10 restores it.
         */
        public void decrypt() {
            // 3rd round:
            // Round 11 (0,1,2,3)
            part0 = ((part0) - (part1));
            part0 = ((part0) - (part3));
            part0 = ((part0) - (part2));
            part0 = ((part0) ^ ((part2 >> 3)));
            part0 = ((part0) & 0xff);
            
            // Round 10 (1,0,3,2)
            part1 = ((part1) - (part2));
            part1 = ((part1) - (part3));
            part1 = ((part1) - (part0));
            part1 = ((part1) ^ ((part0 << 2)));
            part1 = ((part1) & 0xff);
            
            // Round 9 (2,3,0,1)
            part2 = ((part2) - (part0));
            part2 = ((part2) - (part3));
            part2 = ((part2) - (part1));
            part2 = ((part2) ^ ((part1 >> 3)));
            part2 = ((part2) & 0xff);
            
            // Round 8 (3,2,1,0)
            part3 = ((part3) - (part1));
            part3 = ((part3) - (part0));
            part3 = ((part3) - (part2));
            part3 = ((part3) ^ ((part2 >> 2)));
            part3 = ((part3) & 0xff);
            
            // 2nd round:
            // Round 7 (0,1,2,3)
            part0 = ((part0) - (part1));
            part0 = ((part0) - (part3));
            part0 = ((part0) - (part2));
            part0 = ((part0) ^ ((part2 >> 1)));
            part0 = ((part0) & 0xff);
            
            // Round 6 (1,0,3,2)
            part1 = ((part1) - (part2));
            part1 = ((part1) - (part3));
            part1 = ((part1) - (part0));
            part1 = ((part1) ^ ((part0 << 4)));
            part1 = ((part1) & 0xff);
            
            // Round 5 (2,3,0,1)
            part2 = ((part2) - (part0));
            part2 = ((part2) - (part3));
            part2 = ((part2) - (part1));
            part2 = ((part2) ^ ((part1 >> 2)));
            part2 = ((part2) & 0xff);
            
            // Round 4 (3,2,1,0)
            part3 = ((part3) - (part1));
            part3 = ((part3) - (part0));
            part3 = ((part3) - (part2));
            part3 = ((part3) ^ ((part2 >> 3)));
            part3 = ((part3) & 0xff);
            
            // 1st round:
            // Round 3 (0,1,2,3)
            part0 = ((part0) - (part1));
            part0 = ((part0) - (part3));
            part0 = ((part0) - (part2));
            part0 = ((part0) ^ ((part2 >> 1)));
            part0 = ((part0) & 0xff);
            
            // Round 2 (1,0,3,2)
            part1 = ((part1) - (part2));
            part1 = ((part1) - (part3));
            part1 = ((part1) - (part0));
            part1 = ((part1) ^ ((part0 << 3)));
            part1 = ((part1) & 0xff);
            
            // Round 1 (2,3,0,1)
            part2 = ((part2) - (part0));
            part2 = ((part2) - (part3));
            part2 = ((part2) - (part1));
            part2 = ((part2) ^ ((part1 >> 4)));
            part2 = ((part2) & 0xff);
            
            // Round 0 (3,2,1,0)
            part3 = ((part3) - (part1));
            part3 = ((part3) - (part0));
            part3 = ((part3) - (part2));
            part3 = ((part3) ^ ((part2 >> 2)));
            part3 = ((part3) & 0xff);
        }
    }
    
    /**
     * Single-bit values for the four-bit flags field. RegistrationState accepts a key when its
     * flags share at least one bit with the configured flags.
     */
    static public short flagBit1 = 1;
    
    static public short flagBit2 = 2;
    
    static public short flagBit4 = 4;
    
    static public short flagBit8 = 8;
    
    /**
     * Unpacks [key] into its fields.
     * 
     * Decoded form: [0]: 8-bit product, [1]: 3-bit version and 4-bit level,
     * [2]: 4-bit flags and upper 4 bits of expiration, [3]: lower 8 bits of
     * expiration.
     */
    static public boolean decodeKey(KeyBlock key, com.fenlerel.SelectionRequest product, com.fenlerel.SelectionRequest version, com.fenlerel.SelectionRequest level, com.fenlerel.SelectionRequest flags, com.fenlerel.SelectionRequest daysValid) {
        // Runs encrypt, not decrypt, because encodeKey produced the stored bytes with decrypt;
        // this recovers the plain fields. The method always returns true.
        com.fenlerel.registration.RegistrationKeys.KeyCipher encryptedKey = new com.fenlerel.registration.RegistrationKeys.KeyCipher(key.words[0], key.words[1], key.words[2], key.words[3]);
        encryptedKey.encrypt();
        
        short k0 = (short) encryptedKey.part0;
        short k1 = (short) encryptedKey.part1;
        short k2 = (short) encryptedKey.part2;
        short k3 = (short) encryptedKey.part3;
        
        product.value = k0;
        // Example: decoded bytes 0x5A, 0x3C and 0x12 give version (0x5A >> 4) & 7 = 5 and level
        // 0x5A & 15 = 10, then flags 0x3C >> 4 = 3 and daysValid (0xC << 8) | 0x12 = 3090.
        version.value = (k1 >> 4) & 7;
        level.value = k1 & 15;
        
        flags.value = (k2 >> 4);
        
        daysValid.value = ((k2 & 15) << 8) | k3;
        
        return true;
    }
    
    /**
     * Reverses decodeKey. Version and level are packed into one byte, flags and the top four
     * expiration bits into another, and the low expiration byte into the last, then decrypt is
     * applied. Values wider than their fields are cut by the masks: flags above 15 or expiration
     * above 4095 lose their high bits, and a version above 7 does not come back through
     * decodeKey's 3-bit mask.
     */
    static public void encodeKey(int keyProduct, int keyVersion, int keyLevel, int keyflags, int expiration, KeyBlock key) {
        int versionLevel = (keyVersion << 4) | (keyLevel & 15);
        
        int flagsExpiration = (keyflags << 4) | ((expiration >> 8) & 15);
        
        KeyCipher unencryptedKey = new KeyCipher((short) (keyProduct & 255), (short) (versionLevel & 255), (short) (flagsExpiration & 255), (short) (expiration & 255));
        
        // decrypt is the counterpart of the encrypt call in decodeKey, so decodeKey applied to the
        // result gives back the masked fields.
        unencryptedKey.decrypt();
        
        short k0 = (short) unencryptedKey.part0;
        short k1 = (short) unencryptedKey.part1;
        short k2enc = (short) unencryptedKey.part2;
        short k3enc = (short) unencryptedKey.part3;
        
        key.words[0] = k0;
        key.words[1] = k1;
        key.words[2] = k2enc;
        key.words[3] = k3enc;
    }
    
    /**
     * Builds a key block out of the digits of [code]; the character at index 5
     * is the separator and is skipped
     * 
     * Returns null on failure (i.e. if [code] is not a properly formatted
     * registration code)
     */
    static public KeyBlock parseKey(String code) {
        // Exactly eleven characters: five digits, any character at index 5, then five digits, as
        // CodeEntryDialog.getKey builds them.
        if (code.length() != 6 + 5)
            return null;
        
        long key = 0;
        
        for (int f = 0; f < code.length(); f++) {
            if (f == 5)
                continue;
            
            char c = code.charAt(f);
            // Any non-digit outside index 5 rejects the code with null.
            if (c < '0' || c > '9')
                return null;
            
            int digit = code.charAt(f) - '0';
            
            // Ten decimal digits fit in a long, at most 9,999,999,999, so this never overflows.
            key = ((key * 10) + digit);
        }
        
        KeyBlock b = new KeyBlock();
        
        // Only the low 32 bits of the number are split into bytes, high byte first; for numbers
        // above 4,294,967,295 the higher bits are dropped. Example: 00000-01234 is 1234 = 0x4D2,
        // giving words 0, 0, 4 and 210.
        b.words[0] = (short) ((key >> 24) & 0xff);
        b.words[1] = (short) ((key & 0xff0000) >> 16);
        b.words[2] = (short) ((key & 0xff00) >> 8);
        b.words[3] = (short) (key & 0xff);
        
        return b;
    }
    
    /**
     * Computes a 12-bit hash of a string
     * 
     * @param s
     *            String to be hashed
     * @return The lowest 12 bits of the hash, 0 for null
     */
    static public short computeChecksum(String s) {
        // The long emulates unsigned 32-bit arithmetic. Every sum and left shift is masked with
        // 0xffffffffL, so the right shifts see no bits above 31.
        long checkSum = 0L;
        
        if (s != null) {
            for (int f = 0; f < s.length(); f++) {
                // Per-character mixing: add the character, add the value shifted left by 10, then
                // fold in the value shifted right by 6.
                long w = (checkSum + s.charAt(f)) & 0xffffffffL;
                w = (w + ((w << 10) & 0xffffffffL)) & 0xffffffffL;
                checkSum = w ^ (w >> 6);
            }
            
            long w = (checkSum + (checkSum << 3)) & 0xffffffffL;
            w = w ^ (w >> 11);
            // w << 15 has its low 15 bits clear, so the result equals w & 0xfff, a value from 0 to
            // 4095 that always fits a short as a non-negative number. Example: "A" (65) mixes to
            // 0x10050, the final steps give 0x903F0, and the checksum is 0x3F0 = 1008. An empty
            // string skips the loop and yields 0.
            checkSum = (w + (w << 15)) & 0xfff;
        }
        
        return (short) checkSum;
    }
}
