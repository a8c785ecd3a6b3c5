package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class TimeAnimationValueList extends RecordContainer {

    private List<ValueEntry> entries = new ArrayList<>();
    private byte[] header;

    public TimeAnimationValueList() {
        header = createContainerHeader(0x0f, 0x0, (int) getRecordType());
    }

    /**
     * Create a new <tt>TimeAnimationValueList</tt> record
     *
     * @param source the source data as a <tt>byte</tt> array
     * @param start  the start offset into the byte array
     * @param len    the length of the slice in the byte array
     */
    protected TimeAnimationValueList(byte[] source, int start, int len) {
        header = new byte[8];
        System.arraycopy(source,start,header,0,8);

        // Container - find the children
        children = Record.findChildRecords(source,start+8,len-8);

        // children come in groups of three: atom, value, formula
        for (int i=0; i<children.length; i+=3) {
            TimeAnimationValueAtom atom = (TimeAnimationValueAtom)children[i];
            VariantAtom value = (VariantAtom)children[i+1];
            VariantAtom formula = (VariantAtom)children[i+2];
            entries.add(new ValueEntry(atom, value, formula));
        }
    }

    /**
     * Returns the type of this record
     *
     * @return the type of this record
     */
    @Override
    public long getRecordType() {
        return RecordTypes.TimeAnimationValueList.typeID;
    }

    public List<ValueEntry> getEntries() {
        return entries;
    }

    public void addEntry(ValueEntry entry) {
        entries.add(entry);
        if (children != null) {
            appendChild(entry.getAtom());
            appendChild(entry.getValue());
            appendChild(entry.getFormula());
        }
    }

    /**
     * Return the record size of this record
     */
    @Override
    public int getSize() {
        if (children == null) {
            for(ValueEntry entry : entries) {
                appendChild(entry.getAtom());
                appendChild(entry.getValue());
                appendChild(entry.getFormula());
            }
        }
        return getChildrenSize(children);
    }

    /**
     * Write the contents of the record back, so it can be written
     * to disk
     *
     * @param out the stream to write to.
     */
    @Override
    public void writeOut(OutputStream out) throws IOException {
        writeOut(header[0],header[1],getRecordType(),children,out);
    }

    @Override
    public String toString() {
        String str ="{";
        for(ValueEntry entry : entries) {
            str += "[_value=" + entry.value;
            str += ", _formula=" + entry.formula;
            str += ", _atom=" + entry.atom + "]";
        }
        str += "}\n";

        return str;
    }

    public static class ValueEntry {
        private TimeAnimationValueAtom atom;
        private VariantAtom value;
        private VariantAtom formula;

        public ValueEntry() {
        }

        public ValueEntry(TimeAnimationValueAtom atom, VariantAtom value, VariantAtom formula) {
            this.atom = atom;
            this.value = value;
            this.formula = formula;
        }

        public void setAtom(TimeAnimationValueAtom atom) {
            this.atom = atom;
        }

        public TimeAnimationValueAtom getAtom() {
            return atom;
        }

        public VariantAtom getValue() {
            return value;
        }

        public VariantAtom getFormula() {
            return formula;
        }

        public void setValue(VariantAtom value) {
            this.value = value;
        }

        public void setFormula(VariantAtom formula) {
            this.formula = formula;
        }
    }
}
