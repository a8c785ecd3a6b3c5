/*
 * Handles picture records whose body is stored uncompressed after a 16-byte prefix and one extra
 * header byte. PD returns the body as it is, PF derives its size from the record length, and g
 * writes a single zero byte followed by a copy of the body.
 */
package org.apache.poi.hslf.picture;

import com.fenlerel.office.crypto.DecryptingInputStream;
import com.fenlerel.office.crypto.EncryptingOutputStream;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.c.a;

abstract class HeaderedPictureData extends PictureData
{
  protected HeaderedPictureData(HSLFSlideShow document, int offset, int length, a parent)
  {
    super(document, offset, length, parent);
  }

  private final InputStream openBody() throws IOException
  {
    InputStream stream = openRecordStream();
    // 17 = the 16 bytes returned by PC plus the one extra byte.
    if (17 != stream.skip(17)) throw new FileCorruptedException();
    stream.mark(Integer.MAX_VALUE);
    if (stream instanceof DecryptingInputStream) ((DecryptingInputStream)stream).init(0);
    return stream;
  }

  @Override
  protected InputStream PD() throws IOException
  {
    return openBody();
  }

  @Override
  protected int PF()
  {
    // Example: a record length of 1000 gives a body size of 983.
    return PE() - 16 - 1/*skip an unknown header byte*/;
  }

  @Override
  protected int g(OutputStream stream) throws IOException
  {
    // A zero byte is written where the skipped byte was, and the return value counts it along with
    // the copied body.
    stream.write(0);
    if (stream instanceof EncryptingOutputStream) ((EncryptingOutputStream)stream).init(0);
    return (int)StreamUtils.copy(openBody(), stream) + 1;
  }
}
