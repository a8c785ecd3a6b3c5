/*
 * Deflates a picture's zip entry bytes and writes them after a PictureHeader. compressData reads
 * openRawStream(), which subclasses may override, through a DeflaterOutputStream. It keeps the
 * result behind a WeakReference and records both sizes in fields. getCompressedSize, PE() and g()
 * all go through compressData, so the data is compressed again only when the cached array has been
 * reclaimed. g() must learn the compressed size before it reads uncompressedSize, because the same
 * compressData run sets both.
 */
package com.fenlerel.office.powerpoint.formats.pictures;

import android.graphics.Point;
import android.graphics.Rect;

import com.fenlerel.office.crypto.EncryptingOutputStream;
import com.fenlerel.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.picture.PictureHeader;
import org.apache.poi.hslf.c.a;

/**
 * Picture whose data is stored deflate-compressed.
 */
abstract class CompressedPicture extends ZipEntryPicture
{
   /**
    * Held weakly so the collector may free the deflated bytes; a later call then compresses the
    * entry again.
    */
   private WeakReference<byte[]> cachedBytes;
   /**
    * Stays -1 until the first compression; after that it sizes the buffer of any later
    * recompression.
    */
   private int compressedSize = -1;
   /**
    * The length of the bytes compressed, after openRawStream has altered them; set with
    * compressedSize.
    */
   private int uncompressedSize = -1;

   public CompressedPicture(ZipFile zipFile, String entryName, a parent)
   {
      super(zipFile, entryName, parent);
   }
   
   private InputStream openCompressedStream() throws IOException
   {
      return new ByteArrayInputStream(compressData());
   }

   private byte[] getCachedBytes()
   {
      return cachedBytes == null ? null : cachedBytes.get();
   }

   private byte[] compressData() throws IOException
   {
      byte[] bytes = getCachedBytes();
      if (bytes == null)
      {
         int size;
         if (compressedSize > 0)
         {
            size = compressedSize;
         }
         else
         {
            // Example: an entry stored as 800 compressed bytes starts the buffer at 800 + 100 =
            // 900.
            size = getEntryCompressedSize();
            size += size>>3; // initial buffer capacity estimate
         }
         final ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
         DeflaterOutputStream deflateout = new DeflaterOutputStream(baos);

         uncompressedSize = (int)StreamUtils.copy(openRawStream(), deflateout);
         deflateout.close();
         baos.flush();
         baos.close();
         bytes = baos.toByteArray();
         compressedSize = bytes.length;
         cachedBytes = new WeakReference<byte[]>(bytes);
      }
      return bytes;
   }
   
   private int getCompressedSize() throws IOException
   {
      if (compressedSize <= 0)
         compressData();
      return compressedSize;
   }

   @Override
   protected int PE() throws IOException
   {
      return 34 + 16 + getCompressedSize();
   }
   
   protected InputStream openRawStream() throws IOException
   {
      return aQi();
   }

   @Override
   protected int g(OutputStream os) throws IOException
   {
      int writeSize = 34;
      PictureHeader pictureh = new PictureHeader();
      // Calling this first runs compressData if needed, which also sets the uncompressedSize read
      // on the next line.
      pictureh.flags = getCompressedSize();
      // The length of the bytes compressed, without a header that openRawStream drops.
      pictureh.dataSize = uncompressedSize;
      pictureh.bounds = new Rect(0, 0, 200, 200);
      // EMU per point
      pictureh.extent = new Point(pictureh.bounds.width()*12700, pictureh.bounds.height()*12700);
      if (os instanceof EncryptingOutputStream)
      {
         ((EncryptingOutputStream)os).init(0);      
      }
      pictureh.write(os, null);
      if (os instanceof EncryptingOutputStream)
      {
         ((EncryptingOutputStream)os).init(0);      
      }
      // Returns the fixed 34 counted for the header plus the bytes copied, which come from the
      // cache or from a fresh compression.
      writeSize += StreamUtils.copy(openCompressedStream(), os);
      return writeSize;
   }
}
