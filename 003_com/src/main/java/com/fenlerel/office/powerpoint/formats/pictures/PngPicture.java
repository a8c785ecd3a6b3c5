/*
 * Made by ZipEntryPicture.create for .png entries and written unchanged by UncompressedPicture;
 * PB() returns 0x6e00, as in GifPicture, and PA() returns 0x6.
 */
package com.fenlerel.office.powerpoint.formats.pictures;

import java.util.zip.ZipFile;

import org.apache.poi.hslf.c.a;

class PngPicture extends UncompressedPicture
{   
   public PngPicture(ZipFile zipFile, String entryName, a parent)
   {
      super(zipFile, entryName, parent);
   }

   @Override
   public short PA()
   {
      return 0x6;
   }

   @Override
   protected short PB()
   {
      return 0x6e00;
   }
}
