/*
 * Reads and writes picture records whose body is a 16-byte prefix, a 34-byte PictureHeader, then
 * zlib-compressed data. PD inflates the bytes after those 50 bytes, PF reports the uncompressed
 * size stored in the header, and g writes the header back followed by the compressed bytes as they
 * are. The header is parsed once and cached, so later PF and g calls reuse it.
 */
package org.apache.poi.hslf.picture;

import com.fenlerel.office.crypto.DecryptingInputStream;
import com.fenlerel.office.crypto.EncryptingOutputStream;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.c.a;

abstract class CompressedPictureData extends PictureData
{
  /**
   * Set on the first parseCompressedHeader call and returned unchanged afterwards.
   */
  private PictureHeader header;
  
  protected CompressedPictureData(HSLFSlideShow document, int offset, int length, a parent)
  {
    super(document, offset, length, parent);
  }
  
  @Override
  protected InputStream PD() throws IOException
  {
    InputStream stream = openCompressedStream();
    return new InflaterInputStream(stream);
  }
  
  @Override
  protected int PF() throws IOException
  {
    return parseCompressedHeader().dataSize;
  }
  
  protected InputStream openCompressedStream() throws IOException
  {
    InputStream stream = openRecordStream();
    // 50 = the 16 bytes returned by PC plus the 34-byte header, so the stream is left at the first
    // compressed byte.
    if (50 != stream.skip(50)) throw new FileCorruptedException();   
    stream.mark(Integer.MAX_VALUE);
    // Decrypting streams are reinitialised with 0 at this point, as in parseCompressedHeader and
    // g.
    if (stream instanceof DecryptingInputStream) ((DecryptingInputStream)stream).init(0);    
    return stream;
  }
  
  protected PictureHeader parseCompressedHeader() throws IOException
  {
    if (this.header != null) return this.header;

    InputStream stream = openRecordStream();
    // Skips only the 16-byte prefix, so the next 34 bytes are the header.
    if (16 != stream.skip(16)) throw new FileCorruptedException();    
    if (stream instanceof DecryptingInputStream) ((DecryptingInputStream)stream).init(0);
    byte[] data = new byte[34];
    // A single read must return all 34 bytes; a short read is treated as corruption.
    if (34 != stream.read(data)) throw new FileCorruptedException();
    this.header = new PictureHeader();
    // The key is null because any decryption has already been done by the stream.
    this.header.read(data, 0, null);
    return this.header;
  }
  
  @Override
  protected int g(OutputStream stream) throws IOException
  {
    if (stream instanceof EncryptingOutputStream) ((EncryptingOutputStream)stream).init(0);
    parseCompressedHeader().write(stream, null);
    if (stream instanceof EncryptingOutputStream) ((EncryptingOutputStream)stream).init(0);
    // The result counts the compressed bytes copied plus the 34 header bytes written above.
    return (int)StreamUtils.copy(openCompressedStream(), stream) + 34;
  }  
}
