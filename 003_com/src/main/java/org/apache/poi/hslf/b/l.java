package org.apache.poi.hslf.b;

import org.apache.poi.hslf.record.aq;

/**
 * A slide layout: a master sheet whose own master is a slide master. Slides made from it copy its
 * placeholders.
 */
public class l extends p {

    public l(aq record, int id) {
        super(record, id);
    }

    /**
     * The slide master this layout belongs to, or null.
     */
    @Override
    public p aIO() {
        int masterId = aIU().aNv().aNr();
        aj[] masters = SE().getSlideMasters();
        if (masters != null) {
            for (aj master : masters) {
                if (master.aJX() == masterId) {
                    return master;
                }
            }
        }
        return null;
    }

    /**
     * True when the layout uses its master's color scheme.
     */
    public boolean aIP() {
        return aIU().aNv().aIP();
    }

    /**
     * Text styles come from the master.
     */
    @Override
    public org.apache.poi.hslf.b.a.f c(int type, int level, String name, boolean isCharacter) {
        p master = aIO();
        return master == null ? null : master.c(type, level, name, isCharacter);
    }
}
