/*
 * Passes byte ranges through an RC4 password cipher in 1024-byte blocks, giving the cipher each
 * block's index before that block starts. reset goes back to block 0, and skip advances the
 * keystream by feeding bytes one at a time through write.
 */
package com.fenlerel.office.crypto;

public class EncryptedStream {
   public EncryptedStream(String password, CryptoSettings salt, boolean e) {
      cipher = new Rc4PasswordEncryptor(password, salt, !e);
      reset();
   }

   public void startBlock() {
      cipher.setBlockIndex(blockIndex);
      remainingInBlock = 1024;
   }

   public void write(byte[] buffer, int aPos, int size) {
      while (size > 0) {
         // Stops at the block end, so 1500 bytes from a fresh block run as 1024 bytes, then a
         // switch to block 1, then 476 bytes.
         int toKrypt = (size < remainingInBlock) ? size : remainingInBlock;
         cipher.crypt(buffer, aPos, toKrypt);

         aPos += toKrypt;
         size -= toKrypt;
         remainingInBlock -= toKrypt;

         if (remainingInBlock <= 0) {
            blockIndex++;
            startBlock();
         }
      }
   }

   /** Returns stream to initial state. */
   public void reset() {
      blockIndex = 0;
      startBlock();
   }

   /**
    * Skips desired amount of cipher bytes by running them through the cipher.
    */
   public void skip(int amount) {
      while (amount > 0) {
         amount--;
         write(skipBuffer, 0, 1);
      }
   }

   private Rc4PasswordEncryptor cipher;

   private int blockIndex;

   private short remainingInBlock;

   private byte[] skipBuffer = new byte[1];
}
