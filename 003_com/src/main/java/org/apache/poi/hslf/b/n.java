/*
 * Line shape: a new instance builds its record through eP, marked as inherited only when the
 * context is a y whose aJq is true. a(RectF, ShapeRenderer) draws a single segment from the
 * top-left to the bottom-right corner of the bounds.
 */
package org.apache.poi.hslf.b;

import android.graphics.RectF;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.pdfExport.PdfPath;

public class n extends ah {
	public n() {
		this((w) null);
	}
	
	public n(w ctx) {
		super(null, ctx);
		if (ctx != null && ctx instanceof y && ctx.aJq()) {
			ehW = eP(true);
		}
		else {
			ehW = eP(false);
		}
	}

	protected n(final org.apache.poi.a.k shapeContainer, w ctx) {
		super(shapeContainer, ctx);
	}

	@Override
	public t a(final RectF rect, ShapeRenderer renderer) {
		PdfPath path = renderer.createPdfCanvas();
		path.moveTo(rect.left, rect.top);
		path.lineTo(rect.right, rect.bottom);
		// The one-path constructor of t stores this path in both of its fields.
		return new t(path);
	}

	@Override
	protected org.apache.poi.a.k eP(boolean inherited) {
		ehW = super.eP(inherited);
		ehW.Q((short) -4086).W((short) 0x142);

		org.apache.poi.a.q opt = (org.apache.poi.a.q) a(ehW, -4085);
		a(opt, (short) 324, 4);
		a(opt, (short) 383, 65536);
		a(opt, (short) 447, 1048576);
		a(opt, (short) 448, 134217729);
		a(opt, (short) 511, 655368);
		a(opt, (short) 513, 134217730);
		return ehW;
	}

}
