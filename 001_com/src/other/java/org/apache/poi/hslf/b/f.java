/*
 * Wraps an ac record so its data stream can be read for conversion; bvh returns the record itself.
 */
package org.apache.poi.hslf.b;

import java.io.InputStream;

import org.apache.poi.hslf.record.ac;

public class f {
    private ac fhr;

    public f(ac record) {
        this.fhr = record;
    }

    public InputStream getData() {
        return this.fhr.getData();
    }

    public ac bvh() {
        return this.fhr;
    }
}
