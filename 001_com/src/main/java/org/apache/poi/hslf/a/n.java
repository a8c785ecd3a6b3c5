/*
 * Picture record whose type is 3 and whose record id is 8544; its data stream is the inherited
 * stream with a 22-byte bounds header in front, and its reported length grows by the same 22
 * bytes.
 */
package org.apache.poi.hslf.a;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.apache.poi.hslf.b_2;

class n extends g {

    public n(b_2 factory, int offset, int sourceSize, org.apache.poi.hslf.b.g parent) {
        super(factory, offset, sourceSize, parent);
    }

    @Override
    public short aom() {
        return 3;
    }

    @Override
    protected int aor() {
        int offset = super.aor();
        // Must match the header written in aop, since g.getData sizes its buffer from this value;
        // an inherited size of 1000 becomes 1022.
        return 22 + offset;
    }

    @Override
    protected InputStream aop() {
        try {
            // 22-byte bounds header followed by the picture data
            org.apache.poi.hslf.b.g.a boundsHeader = new org.apache.poi.hslf.b.g.a();
            // Only the four edges come from bmt(); aPi keeps the constructor's 72 and aPk is
            // computed by write.
            h bounds = bmt();
            boundsHeader.left = bounds.aDs.left;
            boundsHeader.top = bounds.aDs.top;
            boundsHeader.right = bounds.aDs.right;
            boundsHeader.bottom = bounds.aDs.bottom;
            ByteArrayOutputStream stream = new ByteArrayOutputStream(22);
            boundsHeader.write(stream);
            stream.close();
            byte[] data = stream.toByteArray();
            return new SequenceInputStream(new ByteArrayInputStream(data), super.aop());
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public short aon() {
        return 8544;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
