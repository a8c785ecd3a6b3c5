/*
 * Writes a GIF entry uncompressed like its base class, but overrides h() to emit its own 8-byte
 * record header, then the bytes from aQh(), a zero options byte and the image.
 */
package com.fenlerel.office.powerpoint.formats.pictures;

import com.fenlerel.office.crypto.EncryptingOutputStream;
import com.fenlerel.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.c.a;
import org.apache.poi.util.LittleEndian;

class GifPicture extends UncompressedPicture
{
   public GifPicture(ZipFile zipFile, String entryName, a parent)
   {
      super(zipFile, entryName, parent); 
   }

   @Override
   public short PA()
   {
      return 0x8;
   }

   @Override
   protected short PB()
   {
      return 0x6e00;
   }
   
   @Override
   public int h(OutputStream os) throws IOException
   {
      byte[] pictureHeader = new byte[8];
      // The whole image is buffered first so its length is known before writing the header that
      // carries it.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int gifSize = FileUtils.copy(aQi(), baos);
      // 17 matches the 16 + 1 for metafile header and options in UncompressedPicture.PE; a
      // 1000-byte GIF gives outSize 1017 and a return value of 8 + 1017 = 1025.
      int outSize = gifSize + 17;
      
      LittleEndian.a(pictureHeader, PB()); // options
      LittleEndian.a(pictureHeader, 2, (short)0xf01e); // type
      LittleEndian.r(pictureHeader, 4, outSize);
      if (os instanceof EncryptingOutputStream)
         ((EncryptingOutputStream)os).init(0);
      os.write(pictureHeader);
      
      byte[] metafileHeader = aQh();
      if (os instanceof EncryptingOutputStream)
         ((EncryptingOutputStream)os).init(0);
      os.write(metafileHeader);
      
      // options
      os.write(0);
      
      if (os instanceof EncryptingOutputStream)
         ((EncryptingOutputStream)os).init(0);
      os.write(baos.toByteArray());
      
      return pictureHeader.length + outSize;
   }
}
