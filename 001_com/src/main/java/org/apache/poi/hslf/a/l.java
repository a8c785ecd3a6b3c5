/*
 * Draws one picture record into a shape's bounds: it asks the inherited helper for a result,
 * passing 4 as the last argument, and draws only when that result carries an eXa point.
 */
package org.apache.poi.hslf.a;

import android.graphics.RectF;

import java.io.IOException;

import com.fenlerel.drawing.ShapeRenderer;
import org.apache.poi.hslf.model.u;

public class l extends e {

    @Override
    public void a(ShapeRenderer renderer, org.apache.poi.hslf.b.g record, u shape) {
        RectF bounds = shape.asn();
        e.a res = null;
        try {
            // Lets the compiler accept the IOException handler below
            if (false) {
                throw (IOException) null;
            }
            res = a(renderer, record, bounds, 4);
            if (res.eXa != null) {
                a(renderer, record, shape, bounds, res, a(shape, res.eXa.x, res.eXa.y));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs even when drawing throws, so exj is recycled whenever a result was produced.
            if (res != null && res.exj != null) {
                res.exj.recycle();
            }
        }
    }
}
