/*
 * Keeps a property table record's properties in efa. Reading passes the body and afF() to t.b and
 * replaces the list with the result. Writing passes the list size to xR, then writes every table
 * entry, then every property's complex data in the same order. The header comes last, with the
 * body length measured. The list returned by aHj and aHh is the live list.
 */
package org.apache.poi.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The shape property table (id -4085). The instance holds the number of properties.
 */
public class q extends w {

    protected final List<s> efa = new ArrayList<>();

    public q() {
        super((short) -4085);
        W((short) 0x0003);
    }

    @Override
    public int a(byte[] data, int offset, a factory) {
        int length = m(data, offset);
        List<s> properties = new t().b(data, offset + 8, afF());
        // Clears before adding, so reading into a reused record replaces its properties instead of
        // appending.
        this.efa.clear();
        this.efa.addAll(properties);
        return 8 + length;
    }

    @Override
    public int b(int offset, byte[] data) {
        xR(this.efa.size());
        int pos = offset + 8;
        for (s property : this.efa) {
            pos += property.d(data, pos);
        }
        // Complex data follows all table entries. For example, two properties, one complex with 10
        // bytes, put entries at 8 and 14 and the data at 20: a 22-byte body.
        for (s property : this.efa) {
            pos += property.e(data, pos);
        }
        // The header goes last because the body length is only known after the loops.
        a(data, offset, pos - offset - 8);
        return pos - offset;
    }

    @Override
    public int getRecordSize() {
        int size = 8;
        for (s property : this.efa) {
            size += property.getPropertySize();
        }
        return size;
    }

    public List<s> aHj() {
        return this.efa;
    }

    public List<s> aHh() {
        return this.efa;
    }

    public s yc(int index) {
        return this.efa.get(index);
    }

    public void a(s property) {
        this.efa.add(property);
        xR(this.efa.size());
    }

    /**
     * The property with this property number, or null.
     */
    public s T(short propertyNumber) {
        for (s property : this.efa) {
            if (property.aHn() == propertyNumber) {
                return property;
            }
        }
        return null;
    }

    /**
     * Removes every property with this property number.
     */
    public void S(short propertyNumber) {
        // Walks backwards so removing an entry does not shift the ones still to be checked.
        for (int i = this.efa.size() - 1; i >= 0; i--) {
            if (this.efa.get(i).aHn() == propertyNumber) {
                this.efa.remove(i);
            }
        }
        xR(this.efa.size());
    }

    /**
     * Sorts the properties by number, as the file format expects.
     */
    public void sortProperties() {
        // Collections.sort is stable, so properties with the same number keep their order.
        Collections.sort(this.efa, new Comparator<s>() {
            @Override
            public int compare(s p1, s p2) {
                return Short.compare(p1.aHn(), p2.aHn());
            }
        });
    }
}
