package org.apache.poi.a;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.a_2;

/**
 * A container record: its body is a sequence of child records.
 */
public class k extends w {

    private final List<a_2> eeN = new ArrayList<>();

    public k() {
        W((short) 0x000F);
    }

    @Override
    public int a(byte[] data, int offset, a factory) {
        int length = m(data, offset);
        int end = Math.min(data.length, offset + 8 + length);
        int pos = offset + 8;
        // Stops when less than a header is left, so a short trailing fragment is dropped.
        while (pos + 8 <= end) {
            w child = factory.n(data, pos);
            int read = child.a(data, pos, factory);
            this.eeN.add(child);
            pos += read;
        }
        return 8 + length;
    }

    @Override
    public int b(int offset, byte[] data) {
        int bodyLength = getRecordSize() - 8;
        a(data, offset, bodyLength);
        int pos = offset + 8;
        for (a_2 child : this.eeN) {
            pos += ((w) child).b(pos, data);
        }
        return pos - offset;
    }

    @Override
    public int getRecordSize() {
        int size = 8;
        for (a_2 child : this.eeN) {
            size += ((w) child).getRecordSize();
        }
        return size;
    }

    /**
     * The live list of children: changes to it change the container.
     */
    @Override
    public List<a_2> getChildren() {
        return this.eeN;
    }

    public void b(a_2 child) {
        this.eeN.add(child);
    }

    /**
     * Inserts the child at index; an index past the end appends it.
     */
    public void a(a_2 child, int index) {
        if (index < 0 || index > this.eeN.size()) {
            this.eeN.add(child);
        } else {
            this.eeN.add(index, child);
        }
    }

    public boolean c(a_2 child) {
        return this.eeN.remove(child);
    }

    public w xL(int index) {
        return (w) this.eeN.get(index);
    }

    /**
     * The shape record among the children (asked for by its id), or null.
     */
    public ab Q(short recordId) {
        return getChildById(recordId);
    }

    /**
     * The first direct child with the id, or null.
     */
    @SuppressWarnings("unchecked")
    public <T extends w> T getChildById(short recordId) {
        for (a_2 child : this.eeN) {
            if (child.getRecordId() == recordId) {
                return (T) child;
            }
        }
        return null;
    }

    /**
     * Like Q, but also searches the children of child containers, depth first.
     */
    @SuppressWarnings("unchecked")
    public <T extends w> T R(short recordId) {
        for (a_2 child : this.eeN) {
            if (child.getRecordId() == recordId) {
                return (T) child;
            }
            if (child instanceof k) {
                w found = ((k) child).R(recordId);
                if (found != null) {
                    return (T) found;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the first child with the id by record, or appends record when there is none.
     */
    public void a(short recordId, w record) {
        for (int i = 0; i < this.eeN.size(); i++) {
            if (this.eeN.get(i).getRecordId() == recordId) {
                this.eeN.set(i, record);
                return;
            }
        }
        this.eeN.add(record);
    }

    /**
     * The child containers with the id, for example the shape containers of a group.
     */
    public List<k> S(short recordId) {
        List<k> result = new ArrayList<>();
        for (a_2 child : this.eeN) {
            if (child instanceof k && child.getRecordId() == recordId) {
                result.add((k) child);
            }
        }
        return result;
    }
}
