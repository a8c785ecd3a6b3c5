/*
 * Element name kept on the parser's open-element stack; matchesName compares exactly and
 * case-sensitively and needs a non-null name.
 */
package com.fenlerel.office.excel.xlsx;

class ElementName {
    public ElementName() {
        name = null;
    }
    public ElementName(String val) {
        name = null;
        if (val != null)
            name = val;
    }
    public String name = null;
    public boolean matchesName(String other) {
        return name.compareTo(other) == 0;
    }
}
