/*
 * Fills its TL() rectangle with the fill from aJx(). aIg spans from the origin to the two sizes
 * read from Vy().SE(). a(af, boolean) stores the connector in cnn unless absolute is true.
 */
package org.apache.poi.hslf.b;

import android.graphics.RectF;

import com.fenlerel.drawing.ShapeRenderer;

public class c extends w {

    protected c(org.apache.poi.a.k merge, w parent) {
        super(merge, parent);
    }

    @Override
    public void a(ShapeRenderer canvas) {
        d fill = aJx();
        RectF anchor = TL();
        canvas.applyFill(fill);
        canvas.fillRect(anchor);
    }

    public void a(af connector, boolean absolute) {
        if (!absolute) {
            this.cnn = connector;
        } else {
            super.g(connector);
        }
    }

    @Override
    public RectF aIg() {
        org.apache.poi.hslf.c.d ss = Vy().SE();
        return new RectF(0, 0, ss.aRq(), ss.aRr());
    }


}
