/*
 * Writes a picture's zip entry bytes unchanged: g() emits one zero options byte, then copies aQi()
 * to the stream and returns 1 plus the bytes copied.
 */
package com.fenlerel.office.powerpoint.formats.pictures;

import com.fenlerel.office.crypto.EncryptingOutputStream;
import com.fenlerel.util.StreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.c.a;

abstract class UncompressedPicture extends ZipEntryPicture
{

   public UncompressedPicture(ZipFile zipFile, String entryName, a parent)
   {
      super(zipFile, entryName, parent);
   }

   @Override
   protected int PE()
   {
      // PF() is the entry's uncompressed size, so a 5000-byte entry reports 5017.
      return 16 + 1 + PF(); // metafileheader + options + data
   }
   
   @Override
   protected int g(OutputStream os) throws IOException
   {
      int writeSize = 1; // options
      // options
      os.write(0);
      if (os instanceof EncryptingOutputStream)
      {
         ((EncryptingOutputStream)os).init(0);
      }
      writeSize += StreamUtils.copy(aQi(), os);
      return writeSize;
   }

}
