/*
 * Base for atoms kept as a raw byte header and payload: the parsing constructor copies both from
 * the source, and getSize and writeOut report and emit them unchanged.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class RawAtom extends RecordAtom {
   protected byte[] header;
   protected byte[] _data;

   /**
    * Leaves header and _data null; a subclass must set both before getSize or writeOut, which
    * dereference them.
    */
   public RawAtom() {
   }

   protected RawAtom(byte[] source, int start, int len) {
      header = new byte[8];
      System.arraycopy(source, start, header, 0, 8);

      // The payload is everything after the 8-byte header, e.g. len 24 gives 16 bytes; len below 8
      // throws NegativeArraySizeException.
      _data = new byte[len - 8];
      System.arraycopy(source, start + 8, _data, 0, len - 8);
   }

   @Override
   public int getSize() {
      return header.length + _data.length;
   }

   @Override
   public void writeOut(OutputStream out) throws IOException {
      out.write(header);
      out.write(_data);
   }

   /**
    * Lists non-static fields declared on the runtime subclass; a field whose read fails has its
    * stack trace printed and is skipped.
    */
   public String toString(int depth) {
      String tmp = xM(depth);
      StringBuilder root = new StringBuilder();
      root.append(tmp + this.getClass().getSimpleName() + " {");
      Field[] fields = this.getClass().getDeclaredFields();

      for (Field field : fields) {
         try {
            if (!Modifier.isStatic(field.getModifiers())) {
               Object obj = null;
               if (!field.isAccessible()) {
                  field.setAccessible(true);
                  obj = field.get(this);
                  field.setAccessible(false);
               } else {
                  obj = field.get(this);
               }
               root.append(field.getName() + "=" + obj + ", ");
            }
         } catch (IllegalArgumentException e) {
            e.printStackTrace();
         } catch (IllegalAccessException e) {
            e.printStackTrace();
         }
      }
      root.append("}\n");
      return root.toString();
   }

}
