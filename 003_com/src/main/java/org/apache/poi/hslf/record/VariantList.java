/*
 * Container that keeps its VariantAtom children in a separate variants list alongside the
 * inherited children. Parsing copies only the TimeVariantAtom children into variants, in order, so
 * getVariant indexes skip other child types.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class VariantList extends RecordContainer {
    private byte[] header;

    private List<VariantAtom> variants = new ArrayList<VariantAtom>();

    public VariantList() {
        header = createContainerHeader(15, 1, (int)getRecordType());
    }

    protected VariantList(byte[] source, int start, int len) {
        header = new byte[8];
        System.arraycopy(source, start, header,0,8);
        children = Record.findChildRecords(source, start+8, len-8);
        collectVariants();
    }

    private void collectVariants() {
        for (Record child : children) {
            if (RecordTypes.TimeVariantAtom.typeID == child.getRecordType()) {
                variants.add((VariantAtom)child);
            }
        }
    }

    public VariantAtom getVariant(int idx) {
        return variants.get(idx);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeVariantList.typeID;
    }

    public int getVariantCount() {
        return variants.size();
    }

    @Override
    public int getSize() {
        // While children is null, every variant is appended here first; addVariant appends
        // directly only once children exists, so no variant is added twice.
        if (children == null) {
            for (VariantAtom variant : variants) {
                appendChild(variant);
            }
        }
        return getChildrenSize(children);
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        // Writes children, not variants, so on a new list the variants reach the output only after
        // getSize has appended them.
        writeOut(header[0], header[1], getRecordType(), children, out);
    }

    public void addVariant(VariantAtom variant) {
      variants.add(variant);
      if (children != null) {
          appendChild(variant);
      }
    }

    public String toString(int level) {
        // Each value is followed by ", ", including the last.
        String tmpString = xM(level) + "stringList[variants=";
        for (VariantAtom variant : variants) {
            tmpString += variant.getValue() + ", ";
        }
        tmpString += "]\n";
        return tmpString;
    }

}
