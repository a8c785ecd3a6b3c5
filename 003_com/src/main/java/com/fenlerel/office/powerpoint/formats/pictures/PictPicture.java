/*
 * Made by ZipEntryPicture.create for .pct and .pict entries and deflated by CompressedPicture;
 * PB() returns 0x5430 and PA() returns 0x4.
 */
package com.fenlerel.office.powerpoint.formats.pictures;

import java.util.zip.ZipFile;

import org.apache.poi.hslf.c.a;

class PictPicture extends CompressedPicture
{   
   @Override
   protected short PB()
   {
      return 0x5430;
   }
   
   public PictPicture(ZipFile zipFile, String entryName, a parent)
   {
      super(zipFile, entryName, parent);
   }

   @Override
   public short PA()
   {
      return 0x4;
   }

}
