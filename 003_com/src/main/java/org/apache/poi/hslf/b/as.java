package org.apache.poi.hslf.b;

import com.fenlerel.drawing.ShapeRenderer;

import org.apache.poi.hslf.record.Record;
import org.apache.poi.hslf.record.bq;
import org.apache.poi.hslf.record.bu;

/**
 * A slide or notes page: a sheet that is shown, as opposed to a master.
 */
public abstract class as extends af {

    public as(bq record, int id) {
        super(record, id);
    }

    /**
     * The outline texts of the sheet in its slide list entry, which shapes of files from older
     * programs refer to by index; none by default.
     */
    protected bu.a aKy() {
        return null;
    }

    /**
     * The records of the outline text at index, or null.
     */
    public Record[] yL(int index) {
        bu.a entry = aKy();
        if (entry == null) {
            return null;
        }
        Record[] records = entry.aND();
        int found = -1;
        int start = -1;
        for (int i = 0; i < records.length; i++) {
            if (records[i] instanceof org.apache.poi.hslf.record.TextHeaderAtom) {
                if (found == index) {
                    return java.util.Arrays.copyOfRange(records, start, i);
                }
                found++;
                start = i;
            }
        }
        return found == index && start >= 0 ? java.util.Arrays.copyOfRange(records, start, records.length) : null;
    }

    /**
     * Draws the background, then the shapes.
     */
    @Override
    public void a(ShapeRenderer renderer) {
        c background = aIX();
        if (background != null) {
            background.a(renderer);
        }
        for (w shape : aJE()) {
            if (shape.isVisible()) {
                shape.d(renderer);
                shape.a(renderer);
                shape.e(renderer);
            }
        }
    }
}
