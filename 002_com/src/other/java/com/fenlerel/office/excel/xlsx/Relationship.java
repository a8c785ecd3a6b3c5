/*
 * One relationship entry: its id and its target, resolved at setTarget against the declaring
 * part's directory. compareById orders by id and needs both ids to be non-null.
 */
package com.fenlerel.office.excel.xlsx;

class Relationship {
    public Relationship() {
    }
    public String id = null;
    public void setId(String val) {
        id = null;
        if (val != null)
            id = val;
    }
    public String target = null;
    public void setTarget(String val, String source) {
        target = PathUtils.resolveRelative(val, source);
    }
    public int compareById(Relationship rel) {
        int cmp = 0;
        cmp = id.compareTo(rel.id); 
        return cmp;
    }

}
