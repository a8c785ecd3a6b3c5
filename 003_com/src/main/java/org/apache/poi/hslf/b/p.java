/*
 * Sheet base that draws its background path first, then the visible master shapes when aIW is set,
 * then its own children, so its own shapes paint on top. The two master flags are read from the
 * aNv atom of the sheet record, and eQ and eR write them there. q filters master content that is
 * drawn on this sheet.
 */
package org.apache.poi.hslf.b;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.OOXML.drawingml.theme.ThemeElement;

import org.apache.poi.hslf.record.bq;
import org.apache.poi.hslf.record.bt;

public abstract class p extends af implements ThemeElement {
	public p(bq record, int groupId) {
		super(record, groupId);
	}

	/**
	 * A shape counts as a placeholder only when it is an at with a non-null aLs.
	 */
	public static boolean p(w shape) {
		return (shape instanceof at && ((at) shape)
				.aLs() != null);
	}

	// Placeholder types 7 to 10 depend on the matching document flag; other
	// shapes are always visible.
	public static boolean q(w shape) {
		boolean result = true;
		if (p(shape)) {
			int placeholderType = ((at) shape).aLs()
					.aMW();
			f info = shape.Vy().SE()
					.aRv();

			// A placeholder passes only when its type is 7 to 10 and the matching flag is set; any
			// other placeholder type gives false and is never drawn from the master.
			result = (placeholderType == 7 && info
					.aIv())
					|| (placeholderType == 8 && info
							.aIw())
					|| (placeholderType == 9 && info
							.aIt())
					|| (placeholderType == 10 && info
							.aIu());
		}
		return result;
	}

	@Override
	public void a(ShapeRenderer renderer) {
		c path = aIX();
		if (path != null) {
			path.a(renderer);
		}

		if (aIW()) {
			p master = aIO();
			if (master != null) {
				a(renderer, master);
			}
		}
		for (w child : aJE()) {
			child.a(renderer);
		}
	}

	protected void a(ShapeRenderer renderer,
			p master) {
		for (w child : master.aJE()) {
			if (q(child)) {
				child.a(renderer);
			}
		}
	}

	public bt aIU() {
		return (bt) aJZ();
	}

	@Override
	public boolean aIV() {
		return aIU().aNv().aIV();
	}

	@Override
	public boolean aIW() {
		return aIU().aNv().aIW();
	}

	@Override
	public c aIX() {
		// When aIV is set and a master exists, the master's background path is used in place of
		// this sheet's own.
		if (aIV()) {
			af master = aIO();
			if (master != null) {
				return master.aIX();
			}
		}
		return super.aIX();
	}

	public abstract org.apache.poi.hslf.b.a.f c(int ptId, int sndId, String name,
			boolean addPath);

	@Override
	protected void c(at shape) {
	}

	public void d(p master) {
		if (master != null) {
			aIU().aNv().zS(master.aJX());
		}
	}

	@Override
	public void eQ(boolean on) {
		aIU().aNv().eQ(on);
	}

	@Override
	public void eR(boolean on) {
		aIU().aNv().eR(on);
	}

	/**
	 * Returns null when the sheet record is not an as.
	 */
	public org.apache.poi.hslf.record.ah ew(
			int officeArtShapeType, int dataAtomValue) {
		bq base = aJZ();
		if (base instanceof org.apache.poi.hslf.record.as) {
			return ((org.apache.poi.hslf.record.as) base).ew(officeArtShapeType, dataAtomValue);
		}
		return null;
	}
}
