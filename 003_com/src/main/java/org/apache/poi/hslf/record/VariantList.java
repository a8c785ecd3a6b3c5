package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class VariantList extends bk {
    private byte[] header;

    private List<VariantAtom> variants = new ArrayList<VariantAtom>();

    public VariantList() {
        header = R(15, 1, (int)aLM());
    }

    protected VariantList(byte[] source, int start, int len) {
        header = new byte[8];
        System.arraycopy(source, start, header,0,8);
        emu = bi.x(source, start+8, len-8);
        collectVariants();
    }

    private void collectVariants() {
        for (bi child : emu) {
            if (bl.TimeVariantAtom.emy == child.aLM()) {
                variants.add((VariantAtom)child);
            }
        }
    }

    public VariantAtom getVariant(int idx) {
        return variants.get(idx);
    }

    @Override
    public long aLM() {
        return bl.TimeVariantList.emy;
    }

    public int getVariantCount() {
        return variants.size();
    }

    @Override
    public int getSize() {
        if (emu == null) {
            for (VariantAtom variant : variants) {
                g(variant);
            }
        }
        return b(emu);
    }

    @Override
    public void l(OutputStream out) throws IOException {
        a(header[0], header[1], aLM(), emu, out);
    }

    public void addVariant(VariantAtom variant) {
      variants.add(variant);
    }

    public String toString(int level) {
        String tmpString = xM(level) + "stringList[variants=";
        for (VariantAtom variant : variants) {
            tmpString += variant.getValue() + ", ";
        }
        tmpString += "]\n";
        return tmpString;
    }

}
