/*
 * Reads a relationships part, collecting each Relationship element's Id and Target, with the
 * target resolved against baseDirectory through PathUtils. Entries are kept sorted by id during
 * the parse. At document end they are copied into the parallel ids and targets lists and the
 * temporary list is dropped. findTarget then looks up a target by id with a binary search, so
 * setBaseDirectory has to come before parsing for targets to be resolved.
 */
package com.fenlerel.office.excel.xlsx;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class RelationshipsParser extends BaseXmlParser {
    /**
     * Number of entries in ids and targets, set by buildIndex.
     */
    protected int relationCount;
    protected ArrayList<String> ids = null;
    protected ArrayList<String> targets = null;
    protected ArrayList<Relationship> relations = null;
    protected String baseDirectory;

    /**
     * Insertion sort: the new relation goes before the first existing one with a larger id, so
     * equal ids keep their arrival order.
     */
    protected void addRelation(Relationship rel) {
        int i, n;
        if (relations == null)
            relations = new ArrayList<Relationship>();
        n = relations.size();
        for (i=0; i<n; ++i) {
            Relationship re = relations.get(i);
            if (rel.compareById(re) < 0)
                break;
        }
        relations.add(i, rel);
    }
    protected void clearRelations() {
        if (relations != null) { 
            relations.clear();
            relations = null;
        }
    }
    /**
     * Does nothing when no relations were read, leaving any earlier ids, targets and count in
     * place.
     */
    protected void buildIndex() {
        if (relations != null && relations.size() != 0) {
            ids = new ArrayList<String>();
            targets = new ArrayList<String>();
            int n = relations.size();
            for (int i=0; i<n; ++i) {
                Relationship re = relations.get(i);
                ids.add(re.id);
                targets.add(re.target);
            }
            relationCount = n;
            clearRelations();
        }
    }

    protected boolean handleStartTag(String uri, String localName,
            Attributes atts) {
        // startElement pushes before calling this, so peekElement is the element now opening.
        // Entries lacking Id or Target are skipped.
        if (atts != null && peekElement().name.compareTo("Relationship") == 0) {
            String id = null;
            String target = null;
            int idx = atts.getIndex("Id");
            if (-1 != idx) {
                id = atts.getValue(idx);
                idx = atts.getIndex("Target");
                if (-1 != idx)
                    target = atts.getValue(idx);
                if (id != null && target != null) {
                    Relationship re = new Relationship();
                    re.setId(id);
                    re.setTarget(target, this.baseDirectory);
                    addRelation(re);
                }
            }
        }
        return true;
    }
    protected boolean handleEndTag(String uri, String localName) {
        return true;
    }
    public void endDocument() {
        super.endDocument();
        buildIndex(); //invalidates relations
    }
    
    /**
     * Ids are ordered by String.compareTo in both addRelation and here, so "rId10" sorts before
     * "rId2". The search halves the lo..hi span until the step reaches zero, then checks both
     * ends. For ids [rId1, rId2, rId3], looking up rId3 moves lo to 1 twice, stops with hi at 2,
     * and finds it at index 2. Returns null for a null id, an empty index or no match.
     */
    String findTarget(String id) {
        int n;
        if (id == null)
            return null;
        n = this.relationCount;
        if (n > 0) {
            String cur = null;
            int li = -1;
            int cat = 0;
            int cur1 = 0;
            int lo = 0;
            boolean found = false;
            int hi = n-1;
            do {
                li = hi - lo;
                cur1 = li/2;
                cur = ids.get(lo+cur1);
                cat = cur.compareTo(id);
                if (cat < 0)
                    lo = lo + cur1;
                else if (cat > 0)
                    hi = lo + cur1;
                else {
                    found = true; 
                    lo = lo + cur1;
                    break;
                }
            } while (cur1 > 0);
            if (!found && (hi - lo) <= 1) {
                if (ids.get(lo).compareTo(id) == 0)
                    found = true;
                else if (ids.get(hi).compareTo(id) == 0) {
                    found = true;
                    lo = hi;
                }
            }
            return found ? targets.get(lo) : null;
        }
        return null;            
        
    }
    void setBaseDirectory(String val) {
        baseDirectory = null;
        if (val != null)
            baseDirectory = val;
    }

}
