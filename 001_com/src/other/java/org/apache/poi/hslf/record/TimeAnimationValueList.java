package org.apache.poi.hslf.record;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A TimeAnimationValueList, which contains a list of animation values.
 * the time stamps when a value in the list should be reached is stored within the {@link TimeAnimationValueAtom}.
 */
public class TimeAnimationValueList extends bm {
    private byte[] header;
    private List<Entry> entries = new ArrayList<Entry>();

    public TimeAnimationValueList() {
        header = ac(15, 0, (int)bqu());
    }
    
    protected TimeAnimationValueList(byte[] source, int start, int len) {
        // Grab the header
        header = new byte[8];
        System.arraycopy(source,start,header,0,8);

        // Grab the children
        fcB = bk.K(source, start+8, len-8);
        // get the entry list out of the list of subrecords
        for (int i=0; i<fcB.length; ) {
            // little sanity check: atom must be a TimeAnimationValueAtom
            TimeAnimationValueAtom tvat = (TimeAnimationValueAtom)fcB[i];
            // next: _value and _formula
            TimeVariantAtom tvar = (TimeVariantAtom)fcB[i+1];
            TimeVariantAtom tfor = (TimeVariantAtom)fcB[i+2];
            
            entries.add(new Entry(tvat, tvar, tfor));
            i += 3;
        }
    }

    @Override
    public long bqu() {
        return bn.TimeAnimationValueList.fcF;
    }

    @Override
    public void m(OutputStream out) {
        a(header[0], header[1], bqu(), fcB, out);
    }

    @Override
    public int getSize() {
        if (fcB == null) {
            for (Entry e : entries) {
                g(e.getTimeAtom());
                g(e.getValue());
                g(e.getFormula());
            }
        }
        return b(fcB);
    }
    
    public static class Entry {
        /**
         * a {@link TimeAnimationValueAtom}: intermediate animation position
         */
        private TimeAnimationValueAtom timeAtom;

        /**
         * A variant which contains the intermediate animation value
         */
        private TimeVariantAtom value;

        /**
         * Holds a full animation information
         */
        private TimeVariantAtom formula;

        public Entry() {
            
        }
        
        public Entry(TimeAnimationValueAtom timeAtom, TimeVariantAtom value, TimeVariantAtom formula) {
            this.timeAtom = timeAtom;
            this.value = value;
            this.formula = formula;
        }

        /**
         * @return the timeAtom
         */
        public TimeAnimationValueAtom getTimeAtom() {
            return timeAtom;
        }

        /**
         * @return the value
         */
        public TimeVariantAtom getValue() {
            return value;
        }

        /**
         * @return the formula
         */
        public TimeVariantAtom getFormula() {
            return formula;
        }
        
        /**
         * @param timeAtom the timeAtom to set
         */
        public void setTimeAtom(TimeAnimationValueAtom timeAtom) {
            this.timeAtom = timeAtom;
        }

        /**
         * @param value the value to set
         */
        public void setValue(TimeVariantAtom value) {
            this.value = value;
        }

        /**
         * @param formula the formula to set
         */
        public void setFormula(TimeVariantAtom formula) {
            this.formula = formula;
        }
    }

    /**
     * @return the entries
     */
    public List<Entry> getEntries() {
        return entries;
    }
    
    @Override
    public String toString() {
        String ret = "{";
        for (Entry e : entries) {
            ret += "[_value=" + e.value;
            ret += ", _formula=" + e.formula;
            ret += ", _atom=" + e.timeAtom + "]";
        }
        
        return ret + "}\n";
    }
    
    public void addEntry(Entry entry) {
        entries.add(entry);
        if (fcB != null) {
            g(entry.getTimeAtom());
            g(entry.getValue());
            g(entry.getFormula());
        }
    }
}
