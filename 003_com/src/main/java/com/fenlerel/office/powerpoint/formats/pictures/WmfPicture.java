/*
 * Deflates WMF entries through CompressedPicture but drops the first 22 bytes of each raw stream,
 * so only the rest is compressed.
 */
package com.fenlerel.office.powerpoint.formats.pictures;

import com.fenlerel.office.exceptions.FileCorruptedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.c.a;

class WmfPicture extends CompressedPicture
{   
   @Override
   protected short PB()
   {
      return 0x2160;
   }
   
   public WmfPicture(ZipFile zipfile, String entryName, a parent)
   {
      super(zipfile, entryName, parent);
   }

   @Override
   public short PA()
   {
      return 0x3;
   }

   @Override
   protected InputStream openRawStream() throws IOException
   {
      InputStream rawStream = super.openRawStream();
      final int WMF_HEADER_SIZE = 22;
      // A skip that returns less than 22 closes the stream and fails with FileCorruptedException
      // instead of compressing a partial header.
      if (WMF_HEADER_SIZE != rawStream.skip(WMF_HEADER_SIZE))
      {
         rawStream.close();
         throw new FileCorruptedException();
      }
      // Marks the first byte after the skipped header, with no practical read limit.
      rawStream.mark(Integer.MAX_VALUE);
      return rawStream;
   }
}
