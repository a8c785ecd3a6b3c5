/*
 * Pictures backed by one entry of a ZipFile. create picks a subclass from the extension of the
 * entry name, and the subclasses read the entry's bytes and sizes through PD(), PF() and
 * getEntryCompressedSize. The entry is looked up by name on every call rather than held, and a
 * missing entry yields null or 0.
 */
package com.fenlerel.office.powerpoint.formats.pictures;

import com.fenlerel.office.io.ZipEntryStream;
import com.fenlerel.office.util.ByteUtils;
import com.fenlerel.office.util.DebugFlags;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.c.a;

public abstract class ZipEntryPicture extends a
{
   private ZipFile zipFile;

   private String entryName;

   protected ZipEntryPicture(ZipFile zipFile, String entryName, a parent)
   {
      super(parent);
      this.zipFile = zipFile;
      this.entryName = entryName;
   }

   /**
    * Returns null for a name with no dot or with an extension not listed below.
    */
   public static ZipEntryPicture create(ZipFile zipFile, String entryName, a parent)
   {
      ZipEntryPicture picture = null;
      DebugFlags.check(entryName != null);
      int sep = entryName.lastIndexOf('.');
      if (sep != -1)
      {
         // Only the text after the last dot counts, and case is ignored: "media/Image1.JPEG" gives
         // "jpeg" and so a JpegPicture.
         String ext = entryName.substring(sep+1).toLowerCase();
         if (ext.equals("wmf"))
         {
            picture = new WmfPicture(zipFile, entryName, parent);
         }
         else if (ext.equals("emf"))
         {
            picture = new EmfPicture(zipFile, entryName, parent);
         }
         else if (ext.equals("jpg") || ext.equals("jpeg"))
         {
            picture = new JpegPicture(zipFile, entryName, parent);
         }
         else if (ext.equals("png"))
         {
            picture = new PngPicture(zipFile, entryName, parent);
         }
         else if (ext.equals("pct") || ext.equals("pict"))
         {
            picture = new PictPicture(zipFile, entryName, parent);
         }
         else if (ext.equals("gif"))
         {
            picture = new GifPicture(zipFile, entryName, parent);
         }
      }
      return picture;
   }

   @Override
   protected byte[] PC() throws IOException
   {
      return ByteUtils.readAll(aQi());
   }

   @Override
   protected InputStream PD()
   {
      ZipEntry zipEntry = zipFile.getEntry(entryName);
      return zipEntry != null ? new ZipEntryStream(zipFile, zipEntry) : null;
   }
   
   @Override
   protected int PF()
   {
      ZipEntry zipEntry = zipFile.getEntry(entryName);
      // ZipEntry reports -1 when the size is unknown, and that value passes through the cast.
      return zipEntry == null ? 0 : (int)zipEntry.getSize();
   }

   protected int getEntryCompressedSize()
   {
      ZipEntry zipEntry = zipFile.getEntry(entryName);
      // CompressedPicture uses this to size its first compression buffer; ZipEntry reports -1 when
      // it does not know the value.
      return zipEntry == null ? 0 : (int)zipEntry.getCompressedSize();
   }

}
