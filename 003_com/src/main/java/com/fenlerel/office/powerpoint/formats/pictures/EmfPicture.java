/*
 * Made by ZipEntryPicture.create for .emf entries and deflated by CompressedPicture; PB() returns
 * 0x3d40 and PA() returns 0x2.
 */
package com.fenlerel.office.powerpoint.formats.pictures;

import java.util.zip.ZipFile;

import org.apache.poi.hslf.c.a;

class EmfPicture extends CompressedPicture
{   
   @Override
   protected short PB()
   {
      return 0x3d40;
   }
   
   public EmfPicture(ZipFile zipfile, String name, a parent)
   {
      super(zipfile, name, parent);
   }

   @Override
   public short PA()
   {
      return 0x2;
   }

}
