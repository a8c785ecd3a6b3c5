package org.apache.poi.hslf.b.a;

import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.poi.hslf.record.StyleTextPropAtom;

public final class g implements Cloneable {
    private h fab;
    private int fac;
    private volatile short fad;

    @Override
    public Object clone() {
        return bqg();
    }

    /**
     * @return Value of instance on whose basis the record was read.
     */
    public int bqe() {
        return fac;
    }

    /**
     * Creates empty container for style properties.
     *
     * @param level Level of this style in the hierarchy of indentation.
     */
    public g(int instance, short level) {
        this(instance, level, new h());
    }

    /**
     * Creates empty container for style properties.
     */
    public g(int instance) {
        this(instance, new h());
    }

    /**
     * Creates container and initializes it with specified property list.
     * @param propertyList Properties being filled to this parent record. They
     *                     should have the correct size and type.
     */
    public g(int instance, h propertyList) {
        this(instance, (short) -1, propertyList);
    }

    /**
     * Creates container and initializes it with specified property list.
     *
     * @param level        Level of this style in the hierarchy of indentation.
     * @param propertyList Properties being filled to this parent record. They
     *                     should have the correct size and type.
     */
    public g(int instance, short level, h propertyList) {
        assert (propertyList != null);
        this.fab = propertyList;

        this.fac = instance;
        if (this.fac < 0) {
            this.fac = -1;
        }
        this.fad = level;
    }

    /**
     * Sets new instance to this parent style record and calls SM() on the given record.
     *
     * @param prec     record on which SM() is called.
     * @param instance instance to set.
     */
    public void a(StyleTextPropAtom prec, int instance) {
        this.fac = instance;

        prec.SM();
        if (this.fac < 0) {
            this.fac = -1;
        }
    }

    /**
     * Sets new instance to this parent record.
     *
     * @param instance instance to set.
     */
    public void Ew(int instance) {
        this.fac = instance;

        if (this.fac < 0) {
            this.fac = -1;
        }
    }

    /**
     * Writes out the instance, the level (if set) and the properties,
     * unless the instance is 0.
     *
     * @param os Stream in which the data should be written.
     */
    public void m(OutputStream os) {
        if (fac == 0) {
            return;
        }
        StyleTextPropAtom.a(fac, os);
        if (fad > -1) {
            StyleTextPropAtom.a(fad, os);
        }
        fab.m(os);
    }

    public short bqf() {
        return fad;
    }

    public void ag(short level) {
        this.fad = level;
    }

    /**
     * Used by {@link #bqg()}. Just needs instantiation, all fields are copied from the original.
     */
    private g() {
    }

    public g bqg() {
        g cp = new g();
        cp.fac = fac;
        cp.fad = fad;
        cp.fab = fab.bql();
        return cp;
    }

    public f qH(String name) {
        return fab.qH(name);
    }

    public f a(String name, f newProperty) {
        return fab.a(name, newProperty);
    }

    public int a(int objstyleflags, f[] propSet, byte[] buffer, int offset) {
        return fab.a(objstyleflags, propSet, buffer, offset);
    }

    public void a(g st) {
        fab.a(st.fab);
    }

    public f lR(String name) {
        return fab.lR(name);
    }

    /**
     * @return a bit field specifying which rawProps are turned on
     */
    public int bqh() {
        return fab.bqh();
    }

    /**
     * @return the available properties in this list
     */
    public LinkedList<f> bqi() {
        return fab.bqi();
    }

    public h aLB() {
        return fab;
    }
}
