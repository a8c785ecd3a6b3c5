/*
 * Reattaches zip-backed images to an archive when a document model is reopened. reopen opens one
 * ZipFile, either a temp file from the model's temp-file store when the model has one or the given
 * file, and hands it to every DocxImage among the model's image sources. The images then share
 * this single archive, so closing it through cancel or close ends their access to it.
 */
package com.fenlerel.office.word.convert.docx;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.Converter;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.implementation.ReplaceableImageSource;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.zip.ZipFile;

class DocxImageRestorer implements Converter, Serializable {
   private static final long serialVersionUID = 6673492940225626771L;
   private transient ZipFile zipFile;

   @Override
   public void reopen(File file, DocumentModel model) throws IOException {
      Object zipSource = model.getTempFiles() != null ? model.getTempFiles().createTempFile("re653654") : file;
      this.zipFile = new ZipFile((File)zipSource);

      for(int i = 0; i < model.getImageSourceCount(); ++i) {
         // Each index is acquired and then released in the same pass; the ReplaceableImageSource
         // wrapper is unwrapped one level to reach the image beneath.
         IImageSource image = model.acquireImageSource(i);
         if(image instanceof ReplaceableImageSource) {
            image = ((ReplaceableImageSource)image).getSource();
         }

         if(image instanceof DocxImage) {
            ((DocxImage)image).setZipFile(this.zipFile);
         }

         // Released for every index, including images that are not DocxImage.
         model.releaseImageSource(i);
      }

   }

   @Override
   public void cancel() {
      // Unlike close, cancel swallows an IOException and prints it only when DebugFlags.DEBUG is
      // set.
      try {
         if(this.zipFile != null) {
            this.zipFile.close();
            this.zipFile = null;
         }
      } catch (IOException e) {
         if(DebugFlags.DEBUG) {
            e.printStackTrace();
         }
      }

   }

   @Override
   public void close() throws IOException {
      // Clearing the field after closing makes repeated close calls do nothing.
      if(this.zipFile != null) {
         this.zipFile.close();
         this.zipFile = null;
      }

   }
}
