/*
 * Adapts the platform Path to PdfPath. Creating and copying return ScreenPath instances, and each
 * method that takes a PdfPath casts it to ScreenPath before calling the matching Path method.
 */
package com.fenlerel.office.pdfExport;

import android.graphics.Matrix;
import android.graphics.Path;

/**
 * The screen's PdfPath: a platform Path that the canvas draws directly.
 */
public class ScreenPath extends Path implements PdfPath {
	public ScreenPath() {
	}

	public ScreenPath(ScreenPath src) {
		super(src);
	}

	@Override
	public PdfPath createEmpty() {
		return new ScreenPath();
	}

	@Override
	public PdfPath copy() {
		return new ScreenPath(this);
	}

	@Override
	public void transformInto(Matrix matrix, PdfPath dst) {
		// A null dst or this path is transformed in place. Any other dst must be a ScreenPath, or
		// the cast throws ClassCastException.
		if (dst == null || dst == this)
			transform(matrix);
		else
			transform(matrix, (ScreenPath) dst);
	}

	@Override
	public void appendPath(PdfPath src) {
		addPath((ScreenPath) src);
	}

	@Override
	public void appendPathOffset(PdfPath src, float dx, float dy) {
		addPath((ScreenPath) src, dx, dy);
	}
}
