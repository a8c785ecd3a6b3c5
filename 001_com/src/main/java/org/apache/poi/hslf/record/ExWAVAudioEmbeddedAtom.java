package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * Atom holding the data of an embedded WAV audio object.
 */
public class ExWAVAudioEmbeddedAtom extends bl
{

    private byte[] header;
    /** The associated data, that we just pass through */
    private byte[] body;

    /**
     * For the Pass-through
     *
     * @param source the byte array to read from
     * @param start  the start offset
     * @param len    the length of the serialized data
     */
    protected ExWAVAudioEmbeddedAtom( byte[] source, int start, int len )
    {
      // Get the header
      header = new byte[8];
      System.arraycopy(source,start,header,0,8);

      // Grab the body
      body = new byte[len-8];
      System.arraycopy(source,start+8,body,0,len-8);
    }

    public ExWAVAudioEmbeddedAtom(){
      body = new byte[8];
      header = D(1,1,(int)bqu(),body.length);
    }

    /**
     * Fetch the RecordType for this Record
     *
     * @return the RecordType for this Record
     */
    @Override
    public long bqu() { return bn.ExWAVAudioEmbeddedAtom.fcF; }

    /**
     * Write the contents of the record back, so it can be written
     *  to disk
     */
    @Override
    public void m(OutputStream out) {
      try {
        out.write(header);
        out.write(body);
      } catch (IOException e) {
        throw sneakyThrow(e);
      }
    }

    /**
     * Gets the format id, stored as the first int of the body
     *
     * @return int for the format id
     */
    public int getFormatId() {
      return LittleEndian.S(body,0);
    }

    /**
     * Returns the record size
     *
     * @return the record size
     */
    @Override
    public int getSize()
    {
      return header.length + body.length;
    }

    /**
     * Rethrows the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
    }
}
