package org.apache.poi.hslf.b;

import org.apache.poi.hslf.record.br;

/**
 * A title master: a master used by title slides, whose own master is a slide master.
 */
public class au extends p {

    public au(br record, int id) {
        super(record, id);
    }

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

    @Override
    public org.apache.poi.hslf.b.a.f c(int type, int level, String name, boolean isCharacter) {
        p master = aIO();
        return master == null ? null : master.c(type, level, name, isCharacter);
    }
}
