/*
 * Abstract base for picture records: subclasses supply the type (aom), the record id (aon), the
 * bytes from aoo, a data stream (aop), two sizes and the trailing writer h. getData holds its
 * bytes only through a weak reference, while aoo's result stays in fhs. Drawing looks up a
 * renderer by aom() in a static table filled once in the static block. bIt is a counter that h
 * raises in b and lowers in FU.
 */
package org.apache.poi.hslf.b;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.OOXML.geometry.PictureBase;
import com.fenlerel.office.crypto.EncryptingOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import org.apache.poi.hslf.model.u;
import org.apache.poi.util.LittleEndian;
import org.apache.poi.util.POILogFactory;
import org.apache.poi.util.POILogger;

public abstract class g extends PictureBase {
    /**
     * Has nine slots, so aom() must return 0 to 8 for the lookup in a(ShapeRenderer, u); slots 0
     * and 1 stay empty after the static block.
     */
    protected static org.apache.poi.hslf.a.e[] fhu = new org.apache.poi.hslf.a.e[9];
    protected POILogger eUK;
    private int bIt;
    private WeakReference<byte[]> fht;
    private byte[] fhs;

    public class a {
        public int bottom;
        public int aPk;
        public int aPi;
        public int left;
        public int right;
        public int top;

        public a() {
            this.aPi = 72;
        }

        /**
         * XORs a fixed constant with the four edges and aPi, so a change to any of those fields
         * changes the value.
         */
        public int bvo() {
            return 0xffff5711 ^ this.left ^ this.top ^ this.right ^ this.bottom ^ this.aPi;
        }

        public void write(OutputStream stream) {
            byte[] data = new byte[22];
            // Layout: a 4-byte value at 0, 2 zero bytes at 4, five 2-byte fields from 6 to 15, 4
            // zero bytes at 16 and the check value at 20, 22 bytes in all.
            LittleEndian.E(data, 0, -1698247209);
            LittleEndian.R(data, 4, 0);
            LittleEndian.R(data, 6, this.left);
            LittleEndian.R(data, 8, this.top);
            LittleEndian.R(data, 10, this.right);
            LittleEndian.R(data, 12, this.bottom);
            LittleEndian.R(data, 14, this.aPi);
            LittleEndian.E(data, 16, 0);
            this.aPk = bvo();
            LittleEndian.R(data, 20, this.aPk);
            try {
                stream.write(data);
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
    }

    static {
        org.apache.poi.hslf.a.m.a(6, new org.apache.poi.hslf.a.b());
        org.apache.poi.hslf.a.m.a(5, new org.apache.poi.hslf.a.b());
        org.apache.poi.hslf.a.m.a(7, new org.apache.poi.hslf.a.b());
        org.apache.poi.hslf.a.m.a(2, new org.apache.poi.hslf.a.i());
        org.apache.poi.hslf.a.m.a(3, new org.apache.poi.hslf.a.i());
        org.apache.poi.hslf.a.m.a(4, new org.apache.poi.hslf.a.l());
        org.apache.poi.hslf.a.m.a(8, new org.apache.poi.hslf.a.b());
    }

    /**
     * With a null source the counter starts at 0 and nothing is cached.
     */
    protected g(g other) {
        this.eUK = POILogFactory.getLogger(getClass());
        this.bIt = 0;
        if (other != null) {
            this.bIt = other.bIt;
            this.fht = other.fht;
            this.fhs = other.fhs;
        }
    }

    public static void a(int type, org.apache.poi.hslf.a.e renderer) {
        fhu[type] = renderer;
    }

    public byte[] bvi() {
        if (this.fhs == null) {
            this.fhs = aoo();
        }
        return this.fhs;
    }

    public final InputStream bvj() {
        byte[] buffer = bvk();
        return buffer == null ? aop() : new ByteArrayInputStream(buffer);
    }

    public byte[] getData() {
        byte[] result = bvk();
        if (result == null) {
            result = new byte[aor()];
            try {
                InputStream input = bvj();
                int read = 0;
                // Stops early when the stream ends, leaving the rest of the buffer zero, so a
                // short stream still yields aor() bytes.
                while (read < result.length) {
                    int count = input.read(result, read, result.length - read);
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
                // Held weakly so the garbage collector may drop it, after which bvj falls back to
                // aop() and the next call reads again.
                this.fht = new WeakReference(result);
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
        return result;
    }

    private byte[] bvk() {
        return this.fht == null ? null : (byte[]) this.fht.get();
    }

    public int i(OutputStream stream) {
        try {
            // 8-byte record header followed by the payload
            byte[] header = new byte[8];
            LittleEndian.a(header, aon());
            // The type field stores aom() plus 61464, e.g. 61467 for type 3; h.bvq reads this
            // field back as the record type.
            LittleEndian.a(header, 2, (short) (aom() + 61464));
            LittleEndian.E(header, 4, aoq());
            // The encrypting stream is reset with init(0) before the header and again before the
            // body, matching h.bvq, which seeks its decryptor to 0 before each header.
            if (stream instanceof EncryptingOutputStream) {
                ((EncryptingOutputStream) stream).init(0);
            }
            stream.write(header);
            byte[] body = bvi();
            if (stream instanceof EncryptingOutputStream) {
                ((EncryptingOutputStream) stream).init(0);
            }
            stream.write(body);
            // The length covers header, body and whatever h writes after them; h.n subtracts the 8
            // header bytes from it.
            return header.length + body.length + h(stream);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public abstract short aom();

    protected abstract short aon();

    protected abstract byte[] aoo();

    protected abstract InputStream aop();

    public int bvl() {
        // Total record length including the 8-byte header, e.g. 108 when aoq() is 100.
        return aoq() + 8;
    }

    protected abstract int aoq();

    protected abstract int aor();

    public int US() {
        return this.bIt;
    }

    public void FS(int value) {
        this.bIt = value;
    }

    public void bvm() {
        this.bIt++;
    }

    public void bvn() {
        this.bIt--;
    }

    public void a(ShapeRenderer renderer, u shape) {
        // A type with no registered renderer is logged at level 5 and not drawn.
        org.apache.poi.hslf.a.e rend = fhu[aom()];
        if (rend != null) {
            rend.a(renderer, this, shape);
        } else {
            this.eUK.log(5, "Rendering is not supported: " + getClass().getName());
        }
    }

    protected abstract int h(OutputStream outputStream);

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
