/*
 * An image whose bytes live in an entry of a zip archive, found by entry path and tagged with a
 * MIME type. Each openStream call looks the entry up again and wraps its stream. The ZipFile field
 * is transient, so after deserialization it is null and openStream returns null until setZipFile
 * supplies an archive again. The copy constructor shares the same ZipFile object rather than
 * opening another.
 */
package com.fenlerel.office.word.convert.docx;

import com.fenlerel.office.OOXML.shape.ImageData;
import com.fenlerel.office.image.IImageSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DocxImage extends ImageData implements IImageSource {
   private static final long serialVersionUID = -1819407824381005257L;
   protected String _path;
   protected String _mimeType;
   protected transient ZipFile zipFile;

   public DocxImage() {
   }

   public DocxImage(DocxImage image) {
      this._path = image._path;
      this._mimeType = image._mimeType;
      this.zipFile = image.zipFile;
   }

   public DocxImage(ZipFile zipFile, String path, String mimeType) {
      this._path = path;
      this.zipFile = zipFile;
      this._mimeType = mimeType;
   }

   public void setZipFile(ZipFile zipFile) {
      this.zipFile = zipFile;
   }

   @Override
   public String getMimeType() {
      return this._mimeType;
   }

   public String getPath() {
      return this._path;
   }

   @Override
   public InputStream openStream() throws IOException {
      // Returns null rather than throwing when no archive is attached or the archive has no entry
      // at this path, so callers must check the result.
      if(this.zipFile != null) {
         ZipEntry entry = this.zipFile.getEntry(this._path);
         if(entry != null) {
            return new DocxImage.EntryInputStream(this.zipFile.getInputStream(entry));
         }
      }

      return null;
   }

   /**
    * Passes every call straight to the entry stream; its own buffer is used only by skip.
    */
   class EntryInputStream extends InputStream {
      InputStream source;
      byte[] buffer;

      public EntryInputStream(InputStream source) {
         this.source = source;
         this.buffer = new byte[4096];
      }

      @Override
      public int available() throws IOException {
         return this.source.available();
      }

      @Override
      public void close() throws IOException {
         // Closes the entry stream first, then the base InputStream.
         this.source.close();
         super.close();
      }

      @Override
      public void mark(int readLimit) {
         this.source.mark(readLimit);
      }

      @Override
      public boolean markSupported() {
         return this.source.markSupported();
      }

      @Override
      public int read() throws IOException {
         return this.source.read();
      }

      @Override
      public int read(byte[] bytes) throws IOException {
         return this.source.read(bytes);
      }

      @Override
      public int read(byte[] bytes, int offset, int length) throws IOException {
         return this.source.read(bytes, offset, length);
      }

      @Override
      public synchronized void reset() throws IOException {
         this.source.reset();
      }

      // Skips by reading into the buffer in chunks until the count is reached or the stream ends.
      @Override
      public long skip(long count) throws IOException {
         // Negative counts are rejected; a count of zero skips the loop and returns 0.
         if(count < 0L) {
            throw new IllegalArgumentException();
         } else {
            long skipped = 0L;

            while(skipped < count) {
               long remaining = count - skipped;
               // Reads at most one buffer per pass; skipping 10000 bytes reads 4096, 4096, then
               // 1808, fewer if a read returns a short count, and stops early at end of stream.
               int read = this.read(this.buffer, 0, remaining > (long)this.buffer.length?this.buffer.length:(int)remaining);
               if(read == -1) {
                  break;
               }

               skipped += (long)read;
            }

            return skipped;
         }
      }
   }
}
