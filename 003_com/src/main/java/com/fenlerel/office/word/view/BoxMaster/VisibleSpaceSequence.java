/*
 * Wraps a character sequence and shows a middle dot for each space on every read path: single
 * characters, bulk copies, substrings and toString. The length does not change, because each space
 * is replaced by exactly one character.
 */
package com.fenlerel.office.word.view.BoxMaster;

import android.text.GetChars;

// Shows spaces of the wrapped text as middle dots.
class VisibleSpaceSequence implements GetChars, CharSequence {
   /**
    * Last character read through charAt or the per-character copy; the bulk copy path does not
    * update it.
    */
   protected char lastChar;
   protected CharSequence source;

   public VisibleSpaceSequence(CharSequence source) {
      this.source = source;
   }

   @Override
   public char charAt(int index) {
      this.lastChar = this.source.charAt(index);
      return this.lastChar == ' ' ? '\u00b7' : this.lastChar;
   }

   @Override
   public void getChars(int start, int end, char[] dest, int destOffset) {
      // When the source can copy in bulk, it first writes the range into dest, and the spaces are
      // then swapped in place; otherwise the characters are read and converted one at a time.
      if (this.source instanceof GetChars) {
         ((GetChars) this.source).getChars(start, end, dest, destOffset);
         int count = end - start;

         for (int i = 0; i < count; i++) {
            char c = dest[destOffset + i];
            int target = destOffset + i;
            if (c == ' ') {
               c = '\u00b7';
            }

            dest[target] = c;
         }
      } else {
         while (start < end) {
            this.lastChar = this.source.charAt(start);
            int next = destOffset + 1;
            dest[destOffset] = this.lastChar == ' ' ? '\u00b7' : this.lastChar;
            start++;
            destOffset = next;
         }
      }
   }

   @Override
   public int length() {
      return this.source.length();
   }

   @Override
   public CharSequence subSequence(int start, int end) {
      // Substrings are wrapped again so they keep showing dots.
      return new VisibleSpaceSequence(this.source.subSequence(start, end));
   }

   @Override
   public String toString() {
      return this.source.toString().replace(' ', '\u00b7');
   }
}
