/*
 * Base for behaviour container records. It holds an 8-byte header, a behaviour atom of type T, a
 * time-behaviour child (cp) and a Type tag chosen by the subclass. Parsing copies the header,
 * builds the children from the remaining bytes and sorts them by record type in bqn; any child it
 * does not recognise goes to the f hook. A container made with the public constructor gets its
 * atom from bqt and a new cp, and its child array is assembled in bqp on the first getSize call. m
 * writes the first two header bytes, the record type and the children.
 */
package org.apache.poi.hslf.record;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Abstract class Behavior container, from which behaviours such as Animation, Motion, should base themselves
 *
 * @param <T> The type of the behaviour atom.
 */
public abstract class AbstractBehaviorContainer<T extends a> extends bm {
    protected byte[] aAk;
    protected Type fag;

    protected cp fah;
    protected T fai;

    public enum Type {
        ANIMATE,
        COLOR,
        EFFECT,
        MOTION,
        ROTATION,
        SCALE,
        SET,
        COMMAND
    }

    public AbstractBehaviorContainer(Type type) {
        aAk = ac(15, 0, (int) bqu());
        this.fag = type;

        fah = new cp();
        fai = bqt();
    }

    /**
     * len includes the 8-byte header, so the children span len - 8 bytes from start + 8; e.g.
     * start 100 and len 40 put the children in bytes 108 to 139.
     */
    protected AbstractBehaviorContainer(byte[] source, int start, int len, Type type) {
        this.fag = type;
        // Grab the header.
        aAk = new byte[8];
        System.arraycopy(source, start, aAk, 0, 8);
        // Grab the rest
        fcB = bk.K(source, start + 8, len - 8);
        // Find our children
        bqn();
    }

    public cp bqm() {
        return fah;
    }

    private T e(bk rec) {
        return (T) rec;
    }

    /**
     * Children are matched by record type: the TimeBehaviorContainer type goes to fah and the
     * subclass's bqr type goes to fai. With duplicates the last one wins, and a missing child
     * leaves its field null.
     */
    private void bqn() {
        for (bk child : fcB) {
            if (bn.TimeBehaviorContainer.fcF == child.bqu()) {
                fah = (cp) child;
            } else if (bqr() == child.bqu()) {
                this.fai = e(child);
            } else {
                f(child);
            }
        }
    }

    /**
     * g is called in a fixed order: atom first, then each non-null entry of bqo, then the
     * time-behaviour child; null entries are skipped.
     */
    private void bqp() {
        g(fai);

        for (bk child : bqo()) {
            if (child != null) {
                g(child);
            }
        }

        g(fah);
    }

    @Override
    public void m(OutputStream os) {
        a(aAk[0], aAk[1], bqu(), fcB, os);
    }

    @Override
    public int getSize() {
        // A null child array means the children were never assembled, so this call assembles them
        // once and later calls reuse the array.
        if (fcB == null) {
            bqp();
        }

        return b(fcB);
    }

    public T bqq() {
        return fai;
    }

    /**
     * Hook for subclasses that receives each parsed child that is neither the atom nor the
     * time-behaviour container; the default ignores it.
     */
    protected void f(bk rec) {
        ;
    }

    public Type bqs() {
        return fag;
    }

    /**
     * Uses reflection to list the non-static fields declared by the concrete subclass, not the
     * inherited ones, opening private fields only while reading them. It then appends the atom and
     * the time-behaviour child one level deeper.
     */
    public String toString(int level) {
        StringBuilder sb = new StringBuilder();
        String indent = CQ(level);

        sb.append(indent + getClass().getSimpleName() + "{");
        for (Field field : getClass().getDeclaredFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }

                Object value;
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                    value = field.get(this);
                    field.setAccessible(false);
                } else {
                    value = field.get(this);
                }

                sb.append(field.getName() + "=" + value + ", ");


            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        sb.append("}\n");
        sb.append(fai.toString(level + 1));
        sb.append(fah.toString(level + 1));

        return sb.toString();
    }

    protected abstract bk[] bqo();

    public abstract long bqr();

    public abstract T bqt();

}
