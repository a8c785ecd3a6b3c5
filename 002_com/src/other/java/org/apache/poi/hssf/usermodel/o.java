/*
 * Holds an index that starts at -1, a flag, a name and a double; a copies all four from another
 * instance, and gV stores the given name or null.
 */
package org.apache.poi.hssf.usermodel;

class o {
    public int index;
    public boolean fzr = false;
    public String name = null;
    public double fzq = 0.0d;

    public o() {
        this.index = -1;
    }

    public void a(o source) {
        this.fzr = source.fzr;
        this.name = source.name;
        this.fzq = source.fzq;
        this.index = source.index;
    }

    public void gV(String newName) {
        this.name = null;
        if (newName != null) {
            this.name = newName;
        }
    }

    public void KM(int newIndex) {
        this.index = newIndex;
    }
}
