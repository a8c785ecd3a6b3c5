package org.apache.poi.hslf.b.a;

import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.poi.hslf.record.StyleTextPropAtom;

/**
 * An ordered list of text properties together with a mask.
 */

public final class h implements Cloneable {
    private int faf;
    private LinkedList<f> fae;

    public h() {
        faf = 0;
        fae = new LinkedList<>();
    }

    @Override
    public Object clone() {
        return bql();
    }

    /**
     * @return a bit field specifying which rawProps are turned on
     */
    public int bqh() {
        return faf;
    }

    /**
     * @return the available properties in this list
     */
    public LinkedList<f> bqi() {
        return fae;
    }

    /**
     * Find a property of a certain name
     */
    public f lR(String name) {
        for (f prop : fae) {
            if (prop.getName().equals(name)) {
                return prop;
            }
        }

        return null;
    }

    public void a(h st) {
        for (f prop : fae) {
            st.qH(prop.getName()).setValue(prop.getValue());
        }
    }

    /**
     * Find a property of a certain name, or if it's not yet in
     *  the list, add a copy of the default one
     */
    public f qH(String name) {
        f prop = lR(name);
        if (prop == null) {
            prop = qJ(name);
            if (prop == null) {
                throw new IllegalArgumentException("No TextProp with name " + name + " is defined to add from");
            }
            prop = a(prop);
        }
        return (prop);
    }

    public f a(String name, f rawValue) {
        f prop = lR(name);
        if (prop == null) {
            prop = rawValue;
            if (prop == null) {
                prop = qJ(name);
            }
            if (prop == null) {
                throw new IllegalArgumentException("No TextProp with name " + name + " is defined to add from");
            }
            prop = a(prop);
        }
        return (prop);
    }

    private f qJ(String name) {
        // Try the StyleTextPropAtom.fdq properties first
        f prop = null;
        for (int i = 0; i < StyleTextPropAtom.fdq.length; i++) {
            if (StyleTextPropAtom.fdq[i].getName().equals(name)) {
                prop = StyleTextPropAtom.fdq[i];
            }
        }

        // then the StyleTextPropAtom.fdp properties; a match there wins
        for (int i = 0; i < StyleTextPropAtom.fdp.length; i++) {
            if (StyleTextPropAtom.fdp[i].getName().equals(name)) {
                prop = StyleTextPropAtom.fdp[i];
            }
        }

        return prop;
    }

    private f a(f toAdd) {
        toAdd = (f) toAdd.clone();

        int newAt = 0;
        int myPos = b(toAdd);
        for (int i = 0; i < fae.size(); i++) {
            if (myPos > b(fae.get(i))) {
                newAt++;
            }
        }

        // Keep the list ordered by default index
        fae.add(newAt, toAdd);

        return toAdd;
    }

    private int b(f p) {
        String name = p.getName();
        for (int i = 0; i < StyleTextPropAtom.fdp.length; i++) {
            if (name.equals(StyleTextPropAtom.fdp[i].getName())) {
                return i;
            }
        }
        for (int i = 0; i < StyleTextPropAtom.fdq.length; i++) {
            if (name.equals(StyleTextPropAtom.fdq[i].getName())) {
                return i;
            }
        }

        assert (false);
        return Integer.MAX_VALUE;
    }

    /**
     * @return The number of bytes consumed
     */
    public int a(int objstyleflags, f[] rawProps, byte[] buffer, int offset) {
        int bytesUsed = 0;
        for (int i = 0; i < rawProps.length; i++) {
            // Is this property turned on for us?
            if ((rawProps[i].getMask() & objstyleflags) == 0) {
                continue;
            }
            // Do we have enough data left for it?
            if (bytesUsed + offset >= buffer.length) {
                faf |= rawProps[i].getMask();
                break;
            }

            // If we're going to be present, we need
            //  to clone ourselves as a property instance
            f p = (f) rawProps[i].clone();
            if (p.getSize() == 0) {
                faf |= rawProps[i].getMask();
            } else {
                bytesUsed += p.e(buffer, offset + bytesUsed);
                fae.add(p);
            }
        }
        return bytesUsed;
    }

    public int bqk() {
        int sz = 4;

        int ps = fae.size();
        for (int i = 0; i < ps; i++) {
            f p = fae.get(i);
            sz += p.getSize();
        }

        return sz;
    }

    /**
     * Writes out the combined mask followed by every property.
     *
     * @param os stream in which the data should be written.
     */
    public void m(OutputStream os) {
        int newMask = faf;

        for (int i = 0; i < fae.size(); i++) {
            f p = fae.get(i);
            newMask |= p.getMask();
        }

        StyleTextPropAtom.a(newMask, os);

        for (int i = 0; i < fae.size(); i++) {
            f p = fae.get(i);
            p.write(os);
        }
    }

    public h bql() {
        h cp = new h();
        cp.faf = faf;
        a(cp);
        return cp;
    }
}
