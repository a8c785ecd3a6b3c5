/*
 * A ByteArrayOutputStream subclass whose two write overrides and writeBuffer have empty bodies
 * here, and whose getNoIndex returns -1.
 */
package org.apache.poi.hslf.anim;

import java.io.ByteArrayOutputStream;

public class BinaryBuffer extends ByteArrayOutputStream {

   @Override
   public void write(byte[] b) {
   }

   @Override
   public void write(int b) {
   }

   public void writeBuffer(byte[] tmpbuffer, int noIndex) {
   }

   public int getNoIndex() {
      return -1;
   }
}
