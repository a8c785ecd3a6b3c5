/*
 * Ordered registry of c resources whose positions serve as picture indexes; a appends and returns
 * the new position, and qP returns the first entry whose path equals the given one, with null
 * matching null.
 */
package org.apache.poi.hslf.b;

import java.util.ArrayList;

public class d {
    ArrayList<c> fhn = new ArrayList();

    public int a(c resource) {
        this.fhn.add(resource);
        return this.fhn.size() - 1;
    }

    public c[] bvg() {
        return (c[]) this.fhn.toArray(new c[this.fhn.size()]);
    }

    public c qP(String path) {
        for (int i = 0; i < this.fhn.size(); i++) {
            if (path == null ? this.fhn.get(i).getPath() == null : path.equals(this.fhn.get(i).getPath())) {
                return this.fhn.get(i);
            }
        }
        return null;
    }
}
