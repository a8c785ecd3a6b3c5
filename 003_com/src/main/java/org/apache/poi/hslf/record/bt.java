/*
 * Extends the sheet record with the slide atom, an optional transition atom and access to the
 * animation timing root. The parsing constructor lets bq pick out the drawing and scheme, then
 * scans the same children again for the slide atom and the transition. Timing access goes through
 * aNy, which walks from ProgTags to the ___PPT10 ProgBinaryTag and then to its data container.
 * Reads pass false, so they never add records, while c(cy) passes true and builds whatever pieces
 * are missing.
 */
package org.apache.poi.hslf.record;

/**
 * The record of a slide or master: its slide atom, its transition and its animation timing. The
 * timing lives in the ___PPT10 tag: ProgTags, ProgBinaryTag, BinaryTagData, then the root time
 * node.
 */
public abstract class bt extends bq {

    protected bs eqr;
    private bn eqs;

    protected bt() {
    }

    protected bt(byte[] source, int start, int len) {
        super(source, start, len);
        for (Record child : this.children) {
            if (child instanceof bs) {
                this.eqr = (bs) child;
            } else if (child instanceof bn) {
                this.eqs = (bn) child;
            }
        }
    }

    public bs aNv() {
        return this.eqr;
    }

    /**
     * The transition, or null.
     */
    public bn aNw() {
        return this.eqs;
    }

    public void aNx() {
        if (this.eqs != null) {
            removeChild(this.eqs);
            this.eqs = null;
        }
    }

    public void b(bn transition) {
        // The current transition is removed first so the old child is not left behind. The new one
        // is then placed directly after the slide atom.
        aNx();
        this.eqs = transition;
        addChildAfter(transition, this.eqr);
    }

    private RecordContainer aNy(boolean create) {
        Record tags = findFirstOfType(RecordTypes.ProgTags.typeID);
        if (tags == null) {
            if (!create) {
                return null;
            }
            tags = new DummyRecordWithChildren(RecordTypes.ProgTags.typeID, 0);
            appendChild(tags);
        }
        RecordContainer tagList = (RecordContainer) tags;
        for (Record tag : tagList.getChildRecords()) {
            if (tag.getRecordType() == RecordTypes.ProgBinaryTag.typeID) {
                Record[] parts = tag.getChildRecords();
                // A tag matches only when it has at least two parts, a CString with the text
                // ___PPT10 first and a container second; other binary tags are skipped.
                if (parts != null && parts.length > 1 && parts[0] instanceof CString
                    && "___PPT10".equals(((CString) parts[0]).getText())
                    && parts[1] instanceof RecordContainer) {
                    return (RecordContainer) parts[1];
                }
            }
        }
        if (!create) {
            return null;
        }
        // Builds the chain a reader expects: a ProgBinaryTag holding the ___PPT10 name and an
        // empty BinaryTagData, appended to ProgTags. The data container is returned for the caller
        // to fill.
        DummyRecordWithChildren tag = new DummyRecordWithChildren(RecordTypes.ProgBinaryTag.typeID, 0);
        CString name = new CString();
        name.setText("___PPT10");
        tag.appendChild(name);
        DummyRecordWithChildren data = new DummyRecordWithChildren(RecordTypes.BinaryTagData.typeID, 0);
        tag.appendChild(data);
        tagList.appendChild(tag);
        return data;
    }

    /**
     * The root time node of the slide's animations, or null.
     */
    public cy aNz() {
        RecordContainer data = aNy(false);
        if (data != null) {
            Record timing = data.findFirstOfType(RecordTypes.ExtTimeNodeContainer.typeID);
            if (timing instanceof cy) {
                return (cy) timing;
            }
        }
        return null;
    }

    public void c(cy timing) {
        RecordContainer data = aNy(true);
        Record old = data.findFirstOfType(RecordTypes.ExtTimeNodeContainer.typeID);
        // Inserting after the old root before removing it keeps the timing at the same position
        // among the tag data's children.
        if (old != null) {
            data.addChildAfter(timing, old);
            data.removeChild(old);
        } else {
            data.appendChild(timing);
        }
    }
}
